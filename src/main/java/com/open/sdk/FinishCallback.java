/*
 * Runnable that logs and finishes the wrapped CoActivity when it is run.
 */
package com.open.sdk;

import android.util.Log;

final class FinishCallback implements Runnable {
    final CoActivity activity;

    FinishCallback(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("CoActivity", "FinishCallBack: finish activity");
        activity.finish();
    }
}
