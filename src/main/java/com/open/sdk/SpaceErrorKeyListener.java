/*
 * Back on the space error dialog finishes the activity on the press and consumes both press and
 * release, so Back alone cannot just close the dialog; other keys pass through.
 */
package com.open.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SpaceErrorKeyListener implements DialogInterface.OnKeyListener {
    final CoActivity activity;

    SpaceErrorKeyListener(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.finish();
        }
        return true;
    }
}
