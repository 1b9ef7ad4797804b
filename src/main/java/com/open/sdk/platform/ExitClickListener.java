/*
 * Dismisses the dialog, then finishes the activity and clears its dialog-showing state. It makes
 * no call to cancelDownloading, unlike ExitCancelListener.
 */
package com.open.sdk.platform;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    ExitClickListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
        activity.clearDialogShowing();
    }
}
