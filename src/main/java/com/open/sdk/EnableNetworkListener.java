/*
 * Dialog button that opens the system wireless settings and then finishes the launcher activity,
 * instead of waiting for the network to come back.
 */
package com.open.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class EnableNetworkListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    EnableNetworkListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        activity.finish();
    }
}
