/*
 * Handles two messages on the activity's handler. One stops the progress ticker by setting
 * progressStopped; the other copies the activity's progress counter to its progress bar.
 */
package com.open.sdk.platform;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
    final LoadingTextAnimator activity;

    ProgressHandler(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            // 65536 stops the progress ticker.
            case 65536:
                activity.progressStopped = true;
                return;
            case 65537:
                // Values past 100 are not pushed, so the bar holds its last value while the ticker
                // keeps counting.
                if (!Thread.currentThread().isInterrupted() && activity.progress <= 100) {
                    activity.progressBar.setProgress(activity.progress);
                }

                return;
            default:
        }
    }
}
