/*
 * Dismisses the dialog and clears the activity's dialog-showing state, then either finishes the
 * activity or starts the game entry captured at construction.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

import com.open.sdk.ConfigEntry;

/**
 * Declines the game update: a forced one quits, otherwise the current game starts.
 */
final class UpdateCancelListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;
    final boolean force;
    final ConfigEntry currentInfo;

    UpdateCancelListener(LoadingTextAnimator activity, boolean force, ConfigEntry currentInfo) {
        this.activity = activity;
        this.force = force;
        this.currentInfo = currentInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // This is cleared before finish or startGame, so the activity no longer counts the dialog
        // as showing.
        activity.clearDialogShowing();
        if (force) {
            activity.finish();
        } else {
            activity.startGame(currentInfo);
        }
    }
}
