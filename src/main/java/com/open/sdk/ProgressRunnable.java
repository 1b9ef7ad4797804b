/*
 * Loop for its own thread that raises the shared iCount and posts each value as message 22. It
 * stops at 100, when stopProgress is set, or on interrupt.
 */
package com.open.sdk;

import android.os.Message;

/**
 * Counts the first-start progress up to 100, one step every FIRST_READY_TIME * 10 ms.
 */
final class ProgressRunnable implements Runnable {
    final CoActivity activity;

    ProgressRunnable(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        while (!activity.stopProgress && activity.iCount < 100) {
            activity.iCount++;
            Message msg = activity.handler.obtainMessage(22);
            msg.arg1 = activity.iCount;
            activity.handler.sendMessage(msg);
            try {
                // For example, with FIRST_READY_TIME 30 each step waits 300 ms, so 100 steps take
                // about 30 seconds.
                Thread.sleep(activity.FIRST_READY_TIME * 10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
