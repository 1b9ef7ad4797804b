package com.open.sdk;

import android.content.DialogInterface;

final class NetworkQuitListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    NetworkQuitListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
