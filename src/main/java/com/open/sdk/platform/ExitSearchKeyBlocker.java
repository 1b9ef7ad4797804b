/*
 * Dialog key listener that swallows KEYCODE_SEARCH by returning true, while returning false for
 * every other key so back and others keep their default behaviour.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitSearchKeyBlocker implements DialogInterface.OnKeyListener {
    final LoadingTextAnimator activity;

    ExitSearchKeyBlocker(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
