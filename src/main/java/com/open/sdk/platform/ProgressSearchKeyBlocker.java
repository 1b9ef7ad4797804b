/*
 * Blocks the search key on the progress dialog by returning true for KEYCODE_SEARCH. Other keys
 * return false and are handled as usual.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ProgressSearchKeyBlocker implements DialogInterface.OnKeyListener {
    final LoadingTextAnimator activity;

    ProgressSearchKeyBlocker(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
