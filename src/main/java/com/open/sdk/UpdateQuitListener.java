package com.open.sdk;

import android.content.DialogInterface;

class UpdateQuitListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    UpdateQuitListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
