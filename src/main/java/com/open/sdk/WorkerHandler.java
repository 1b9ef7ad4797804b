/*
 * Runs each message on the looper given to the constructor, chosen by its what code. Codes 1 and 2
 * hand the carried Intent to coreService or apkDownloader. Codes 3 and 4 stop the service or
 * broadcast an unbind request, but only when ZTService.isBusy() is false. Code 5 calls
 * startServiceThread only when coreBusy is false.
 */
package com.open.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs ZTService's commands on its worker looper, then gives back the busy hold each one took.
 */
final class WorkerHandler extends Handler {
    final ZTService service;

    WorkerHandler(ZTService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                service.coreService.handleCommand((Intent) msg.obj);
                break;
            case 2:
                service.apkDownloader.download((Intent) msg.obj);
                break;
            case 3:
                if (!ZTService.isBusy()) {
                    service.stopSelf();
                }
                break;
            case 4:
                if (!ZTService.isBusy()) {
                    service.sendBroadcast(new Intent(service.getPackageName() + ".action.unbindreq"));
                }
                break;
            case 5:
                if (!service.coreBusy) {
                    ZTService.startServiceThread(service);
                }
                break;
        }
        // An arg2 of 0 releases the general hold. Any other arg2 releases the hold tied to this
        // what code, except for 3 and 4, which release nothing.
        if (msg.arg2 == 0) {
            service.release(service);
        } else if (msg.what != 3 && msg.what != 4) {
            service.releaseForMessage(service, msg.what);
        }
    }
}
