/*
 * Thread run for CoreService that holds its busy tracker for the whole pass and releases it in
 * finally. It reads the online list and compares each auto-download entry with the local config of
 * the same gameId. Newer entries go into the shared pendingMap before it is processed.
 */
package com.open.sdk;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Applies the updates that wait in ready/, queues the online entries that are newer than the
 * local ones, starts the first pending download and sets the next check.
 */
final class UpdateChecker extends Thread {
    final CoreService service;
    final ConfigStore store;
    final boolean alarmCheck;
    final int alarmId;
    final boolean check;
    final boolean checkPeriod;

    UpdateChecker(CoreService service, ConfigStore store, boolean alarmCheck, int alarmId, boolean check,
                  boolean checkPeriod) {
        this.service = service;
        this.store = store;
        this.alarmCheck = alarmCheck;
        this.alarmId = alarmId;
        this.check = check;
        this.checkPeriod = checkPeriod;
    }

    @Override
    public final void run() {
        service.busyTracker.acquire(this);
        try {
            Log.d("CoreService", "UpdateChecker check=" + check + ", alarm=" + alarmCheck + "/" + alarmId
                    + ", period=" + checkPeriod);
            if (check) {
                store.conveyAllReady();
            }
            List<ConfigEntry> online = ConfigStore.newPackageList();
            if (!online.isEmpty()) {
                Map<String, ConfigEntry> local = store.collectGameConfigs();
                // Entries are added under the pendingMap lock, and one whose gameId is already
                // pending replaces it; games with no local config are never queued.
                synchronized (CoreService.pendingMap) {
                    for (ConfigEntry entry : online) {
                        ConfigEntry old = local.get(entry.gameId);
                        if (entry.autoDownload && old != null && isNewer(entry, old)) {
                            CoreService.pendingMap.put(entry.gameId, entry);
                        }
                    }
                }
            }
            CoreService.processPendingDownloads(service);
            // Work still pending after processing sets the short alarm 5; an empty map sets the
            // long alarm.
            if (!CoreService.pendingMap.isEmpty()) {
                service.startAlarm(5);
            } else {
                CoreService.startLongAlarm(service);
            }
        } finally {
            service.busyTracker.release(this);
        }
    }

    /**
     * version is compared as an integer, and level only breaks ties: version 3 level 1 beats
     * version 2 level 9, and 3 level 2 beats 3 level 1. Both fields must hold decimal numbers, or
     * parseInt throws.
     */
    private static boolean isNewer(ConfigEntry entry, ConfigEntry old) {
        int version = Integer.parseInt(entry.version);
        int oldVersion = Integer.parseInt(old.version);
        return version > oldVersion
                || (version == oldVersion && Integer.parseInt(entry.level) > Integer.parseInt(old.level));
    }
}
