/*
 * Receives broadcasts whose action is the host package name plus ".action.bindreq" or
 * ".action.unbindreq" and forwards them to the owning activity's bindBG or unbindBG. Any other
 * action is ignored.
 */
package com.open.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BindRequestReceiver extends BroadcastReceiver {
    final CoActivity activity;

    BindRequestReceiver(CoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(activity.getPackageName() + ".action.bindreq"))
        {
            activity.bindBG();
        } else if (action.equals(activity.getPackageName() + ".action.unbindreq"))
        {
            activity.unbindBG();
        }
    }
}
