/*
 * Key handler for the update dialog. It consumes every Back event, so the platform's default
 * cancel never runs.
 */
package com.open.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back quits a forced update; otherwise it closes the dialog and starts the game.
 */
final class ForceUpdateKeyListener implements DialogInterface.OnKeyListener {
    final CoActivity activity;
    final boolean force;

    ForceUpdateKeyListener(CoActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Only the press acts, but the matching key-up is still consumed. Message 21 is the same
        // one the cancel and skip buttons send.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (force) {
                activity.finish();
            } else {
                dialog.dismiss();
                activity.handler.sendEmptyMessage(21);
            }
        }
        return true;
    }
}
