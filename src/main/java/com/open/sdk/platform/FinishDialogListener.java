/*
 * Dismisses the dialog, finishes the activity, clears its dialog-showing state and then calls
 * cleanUp, after finish has been requested.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class FinishDialogListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    FinishDialogListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
        activity.clearDialogShowing();
        activity.cleanUp();
    }
}
