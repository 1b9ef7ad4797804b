package com.open.sdk;

import android.content.DialogInterface;

final class SpaceOkListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    SpaceOkListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
