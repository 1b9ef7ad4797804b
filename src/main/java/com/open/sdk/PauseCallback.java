/*
 * Runnable that marks the activity paused, hides the first-run label and progress bar when they
 * exist, and makes the window background transparent.
 */
package com.open.sdk;

import android.util.Log;
import android.view.View;

final class PauseCallback implements Runnable {
    final CoActivity activity;

    PauseCallback(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("CoActivity", "PauseCallback");
        activity.mStatePaused = true;
        if (activity.firstText != null) {
            activity.firstText.setVisibility(View.GONE);
        }
        if (activity.firstProgressBar != null) {
            activity.firstProgressBar.setVisibility(View.GONE);
        }
        activity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
