/*
 * Background thread that picks a game config and passes its savePath to startThirdPartyGame, or
 * posts message 25 when no config is found.
 */
package com.open.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.Map;

/**
 * Finds the game to start: the extracted one, else a configured one, else the one in the APK.
 */
final class ThirdPartyStarter extends Thread {
    final CoActivity activity;
    final ConfigStore store;

    ThirdPartyStarter(CoActivity activity, ConfigStore store) {
        this.activity = activity;
        this.store = store;
    }

    @Override
    public final void run() {
        SharedPreferences extractInfo = activity.getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String resExtracted = extractInfo.getString("resExtracted", null);
        String components = extractInfo.getString("components", null);
        ConfigEntry detail = null;
        // Both keys must be set; the path is plain concatenation, e.g. /data/x/ and a.cfg give
        // /data/x/3rd/config/a.cfg.
        if (resExtracted != null && components != null) {
            detail = ConfigStore.parseLocalConfig(resExtracted + "3rd/config/" + components);
        }
        // The fallback is taken when there is no extracted entry, it has no savePath, or that path
        // is gone. It uses the first collected config in the map's order, else the in-APK entry,
        // which may be null.
        if (detail == null || detail.savePath == null || !new File(detail.savePath).exists()) {
            Map<String, ConfigEntry> configs = store.collectGameConfigs();
            detail = configs.isEmpty() ? activity.inapk : configs.values().iterator().next();
        }
        if (detail != null) {
            activity.startThirdPartyGame(detail.savePath);
        } else {
            activity.handler.sendEmptyMessage(25);
        }
    }
}
