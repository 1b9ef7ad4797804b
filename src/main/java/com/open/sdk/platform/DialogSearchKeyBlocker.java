/*
 * Key listener that consumes the search key by returning true for KEYCODE_SEARCH. Every other key
 * returns false, so default handling such as back still applies.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogSearchKeyBlocker implements DialogInterface.OnKeyListener {
    final LoadingTextAnimator activity;

    DialogSearchKeyBlocker(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
