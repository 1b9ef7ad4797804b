/*
 * On the update dialog, returning true for KEYCODE_SEARCH consumes that key, and returning false
 * for all others leaves them to default dialog handling.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class UpdateSearchKeyBlocker implements DialogInterface.OnKeyListener {
    final LoadingTextAnimator activity;

    UpdateSearchKeyBlocker(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
