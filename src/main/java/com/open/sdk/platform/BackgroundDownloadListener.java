package com.open.sdk.platform;

import android.content.DialogInterface;

/**
 * Leaves the screen; the service goes on downloading.
 */
final class BackgroundDownloadListener implements DialogInterface.OnClickListener {
    final LoadingTextAnimator activity;

    BackgroundDownloadListener(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
