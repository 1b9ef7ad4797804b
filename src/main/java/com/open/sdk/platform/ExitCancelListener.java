/*
 * Cancels the download through the activity, clears its dialog-showing state, dismisses the dialog
 * and finishes the activity. Cancelling comes first, while the activity is still alive.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    ExitCancelListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.cancelDownloading();
        activity.clearDialogShowing();
        dialog.dismiss();
        activity.finish();
    }
}
