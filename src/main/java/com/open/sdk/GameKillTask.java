package com.open.sdk;

/**
 * Applies an update that arrived while the game ran, once the app is no longer in front.
 */
final class GameKillTask implements Runnable {
    final CoreService service;

    GameKillTask(CoreService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        ConfigStore store = ConfigStore.getInstance();
        // While the game is in front, the task tries again after 300000 ms (5 minutes).
        if (!store.isPackageForeground(service.context.getPackageName())) {
            // Processes end before the ready updates are applied, so no running game holds files
            // that are being replaced.
            ApkHelper.getInstance().killGameProcesses();
            store.conveyAllReady();
            service.busyTracker.releaseForMessage(service, 1);
        } else {
            service.handler.postDelayed(this, 300000);
        }
    }
}
