/*
 * Stores the launcher's binding to the download service in the static CoActivity.downloadService
 * and calls runComponent as soon as the binding is made. The field is cleared again when the
 * connection is lost.
 */
package com.open.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

final class DownloadServiceConnection implements ServiceConnection {
    final CoActivity activity;

    DownloadServiceConnection(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        CoActivity.downloadService = ComponentStub.asInterface(binder);
        try {
            CoActivity.downloadService.runComponent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        CoActivity.downloadService = null;
    }
}
