/*
 * Clears the activity's dialog-showing state, dismisses the dialog and finishes the activity, in
 * that order, for a button that only closes the screen.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    FinishOnClickListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {
        activity.clearDialogShowing();
        dlg.dismiss();
        activity.finish();
    }
}
