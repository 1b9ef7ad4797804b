package com.open.sdk;

import android.content.DialogInterface;

/**
 * Declines the update and starts the game.
 */
final class InstallCancelListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    InstallCancelListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.handler.sendEmptyMessage(21);
    }
}
