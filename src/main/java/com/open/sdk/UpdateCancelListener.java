/*
 * Cancel button that closes the dialog and posts message 21 to the activity's handler, the same
 * message Back sends for an optional update.
 */
package com.open.sdk;

import android.content.DialogInterface;

/**
 * Declines the update and starts the game.
 */
final class UpdateCancelListener implements DialogInterface.OnClickListener {
    final CoActivity activity;

    UpdateCancelListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.handler.sendEmptyMessage(21);
    }
}
