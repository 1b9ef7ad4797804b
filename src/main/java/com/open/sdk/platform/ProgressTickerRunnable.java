package com.open.sdk.platform;

import android.os.Message;

/**
 * Ticks progress by 1 every 1.2 s, so 0 to 100 takes about 120 s, until progressStopped is set.
 */
final class ProgressTickerRunnable implements Runnable {
    final ProgressHolder progressHolder;

    ProgressTickerRunnable(ProgressHolder progressHolder) {
        this.progressHolder = progressHolder;
    }

    @Override
    public final void run() {
        while(!progressHolder.activity.progressStopped) {
            try {
                progressHolder.activity.progress = progressHolder.activity.progress + 1;
                Thread.sleep(1200L);
                Message msg = progressHolder.activity.uiHandler.obtainMessage(65537);
                progressHolder.activity.uiHandler.sendMessage(msg);
            } catch (InterruptedException interruptedException) {
                // An interrupt ends the ticker, as progressStopped does.
                Thread.currentThread().interrupt();
                return;
            }
        }

    }
}
