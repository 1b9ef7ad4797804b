/*
 * Starts a ZTService worker whenever a connectivity broadcast arrives and ApkHelper reports a
 * connection. It does nothing while coreBusy shows a run is already going.
 */
package com.open.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A network that connects again runs the pending downloads.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final ZTService service;

    ConnectivityReceiver(ZTService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ApkHelper.isNetworkConnected(context) && !service.coreBusy) {
            ZTService.startServiceThread(service);
        }
    }
}
