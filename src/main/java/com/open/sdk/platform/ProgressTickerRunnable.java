/*
 * Ticker that raises the activity's progress by one, waits, then posts message 65537 so
 * ProgressHandler redraws the bar. It runs until progressStopped is set or the thread is
 * interrupted.
 */
package com.open.sdk.platform;

import android.os.Message;

final class ProgressTickerRunnable implements Runnable {
    final ComponentDownloadReceiver receiver;

    ProgressTickerRunnable(ComponentDownloadReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        while(!receiver.activity.progressStopped) {
            try {
                receiver.activity.progress = receiver.activity.progress + 1;
                // At one step per 1.2 s, going from 0 to 100 takes about 120 seconds.
                Thread.sleep(1200L);
                Message msg = receiver.activity.uiHandler.obtainMessage(65537);
                receiver.activity.uiHandler.sendMessage(msg);
            } catch (InterruptedException interruptedException) {
                // An interrupt ends the ticker, as progressStopped does.
                Thread.currentThread().interrupt();
                return;
            }
        }

    }
}
