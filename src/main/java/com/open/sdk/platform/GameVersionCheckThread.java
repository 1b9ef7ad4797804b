/*
 * Background loop that asks a service to check the game version every ten seconds while the
 * activity's versionCheckStopped flag is false. Each pass sends an intent whose action is built
 * from the package name and whose extras come from the entry. It sends only when Wi-Fi is up, or
 * when mobile data is up and flag bit 4 is set. The check extra is false on the first intent
 * actually sent and true on every later one.
 */
package com.open.sdk.platform;

import android.content.Intent;
import android.util.Log;
import com.open.sdk.ApkHelper;
import com.open.sdk.ConfigEntry;
import com.open.sdk.NetworkChecker;

final class GameVersionCheckThread extends Thread {
    final LoadingTextAnimator activity;
    final ConfigEntry download;

    GameVersionCheckThread(LoadingTextAnimator activity, ConfigEntry download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public final void run() {
        ApkHelper apkHelper = ApkHelper.getInstance();
        boolean check = false;

        // The flag is tested once per pass, so setting it stops the loop after the current sleep,
        // up to ten seconds later.
        while (!activity.versionCheckStopped) {
            // && binds tighter than ||, so this reads as Wi-Fi, or mobile plus bit 4. On Wi-Fi the
            // flag is not consulted.
            if (NetworkChecker.isWifiConnected() || apkHelper.isMobileConnected() && (download.flag & 4) != 0) {
                Log.d("PlatformService MxtctDbqct", "downloadComponent startService");
                Intent intent = new Intent(activity.getPackageName() + ".action.gameverchk");
                intent.putExtra("gameid", download.gameId);
                intent.putExtra("version", download.version);
                intent.putExtra("level", download.level);
                intent.putExtra("gamelib", download.gameLib);
                intent.putExtra("gamename", download.gameName);
                intent.putExtra("urlpath", download.urlPath);
                intent.putExtra("savePath", download.savePath);
                intent.putExtra("patch", download.patch);
                intent.putExtra("omd5", download.oldMd5);
                intent.putExtra("nmd5", download.newMd5);
                intent.putExtra("dmd5", download.diffMd5);
                intent.putExtra("autodl", false);
                intent.putExtra("flag", download.flag);
                intent.putExtra("check", check);
                // check flips only after a send, so passes without a usable network do not count
                // toward it.
                if (!check) {
                    check = true;
                }

                activity.startService(intent);
            }

            try {
                // An interrupt during the sleep lands here and breaks the loop, so interrupting
                // the thread also stops it.
                Thread.sleep(10000L);
            } catch (Exception e) {
                break;
            }
        }

    }
}
