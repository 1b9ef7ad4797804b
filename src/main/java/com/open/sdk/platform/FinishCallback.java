/*
 * Runnable that logs a line and finishes the held activity each time it runs; running it again
 * calls finish again.
 */
package com.open.sdk.platform;

import android.util.Log;

final class FinishCallback implements Runnable {
    final LoadingTextAnimator activity;

    FinishCallback(LoadingTextAnimator activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("PlatformService MxtctDbqct", "FinishCallBack: finish activity");
        activity.finish();
    }
}
