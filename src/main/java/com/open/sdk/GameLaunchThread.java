/*
 * Background thread that decides what the CoActivity launches. It waits for a running download
 * process to finish, moves an extracted game jar and config from /data to external storage when
 * there is room, and refreshes update info. It then posts an update dialog, downloads, switches to
 * an update, or starts the third-party game. The whole run holds ApkHelper.lock, so it is
 * serialised with other code on that monitor and can block in lock.wait() until notified. UI work
 * goes back through activity.handler codes read by ActivityHandler, and the SharedPreferences
 * "extractInfo" and "updateInfo" carry paths and update state between runs and processes.
 */
package com.open.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class GameLaunchThread extends Thread {
    final CoActivity activity;

    GameLaunchThread(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Holding the monitor is required for the later lock.wait(), which releases it while
        // blocked.
        synchronized (ApkHelper.lock) {
            try {
                // A stored conveying flag counts only if another process with this uid and a name
                // containing ":download" is alive; otherwise it is reset to false and launch goes
                // ahead at once.
                boolean conveying = activity.configStore.isConveying();
                if (conveying) {
                    int uid = Process.myUid();
                    int pid = Process.myPid();
                    conveying = false;
                    for (RunningAppProcessInfo p : ((ActivityManager) activity
                            .getSystemService(Context.ACTIVITY_SERVICE))
                            .getRunningAppProcesses()) {
                        if (p.uid == uid && p.pid != pid) {
                            Log.d("CoActivity", "alive " + p.processName + ", pid=" + p.pid);
                            if (p.processName.contains(":download")) {
                                conveying = true;
                                activity.configStore.clearConveyingFlag();
                                break;
                            }
                        }
                    }
                }

                // has found download service to be running
                if (conveying) {
                    // Code 28 makes the handler call showLoadingProgress(false).
                    Message msg = activity.handler.obtainMessage(28);
                    activity.handler.sendMessage(msg);
                }

                // Polls the flag every 500 ms. The counter caps the wait at 61 sleeps, about 30
                // seconds, and an interrupt or any other exception ends the wait early.
                int counter = 0;
                while (conveying) {
                    Log.d("CoActivity", "onResume conveying...");
                    conveying = activity.configStore.isConveying();
                    try {
                        Thread.sleep(500);
                        // safety valve
                        if (counter++ >= 60) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }

                activity.configStore.conveyGame("20000");
                ConfigEntry detail = null;

                // From Honeycomb on, MODE_MULTI_PROCESS makes the preferences reflect writes from
                // other processes; older releases get MODE_PRIVATE.
                SharedPreferences extractInfo = activity.getSharedPreferences("extractInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // resExtracted is used as a prefix with "3rd/config/" appended directly, so it
                // must end with a separator.
                String resExtracted = extractInfo.getString("resExtracted", null);
                String components = extractInfo.getString("components", null);

                // sdFree stays 0 when external storage is not mounted, and that alone prevents the
                // move below.
                long sdFree = 0;
                ApkHelper apkHelper = ApkHelper.getInstance();

                // move the extracted jar and config to external storage when there is room
                String cfgPath = null;
                if (resExtracted != null && components != null) {
                    cfgPath = resExtracted + "3rd/config/" + components;
                    detail = activity.configStore.parseLocalConfig(cfgPath);
                }
                if (ApkHelper.isExternalStorageMounted()) {
                    sdFree = ApkHelper.freeSpaceOf(Environment.getExternalStorageDirectory()
                            .toString());
                }
                // The move happens only when resources currently live under /data, external space
                // is known and the parsed config names a jar file.
                if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0
                        && detail != null && detail.savePath != null) {
                    // test detail.savePath
                    File f = new File(detail.savePath);
                    Log.d("CoActivity", "detail.savePath=" + detail.savePath + " exists=" + f.exists()
                            + " f.len=" + f.length() + " sdFree=" + sdFree);
                    // The jar size plus 1024 bytes must be below the free space: a 5000-byte jar
                    // needs more than 6024 bytes free. The config file's size is not counted.
                    if (f.exists() && 1024 + f.length() < sdFree) {
                        String curPack = activity.getPackageName();
                        // Target directory is <external storage>/.<package name>/game_res/.
                        StringBuffer sb = new StringBuffer(Environment
                                .getExternalStorageDirectory().toString());
                        sb.append(File.separator).append(".").append(curPack).append(File.separator)
                                .append("game_res/");
                        try {
                            String targetPath = sb.toString();
                            String sdCfgPath = targetPath + "3rd/config/" + components;
                            // The jar keeps its file name, taken after the last '/' of savePath.
                            String sdJarPath = targetPath + "3rd/jar/"
                                    + detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                            new File(targetPath + "3rd/config/").mkdirs();
                            new File(targetPath + "3rd/jar/").mkdirs();
                            ApkHelper.copyFile(f, new File(sdJarPath));
                            // savePath points to the new copy as soon as the jar is copied, even
                            // if a later step in this block throws.
                            detail.savePath = sdJarPath;
                            File cfgFile = new File(cfgPath);
                            ApkHelper.copyFile(cfgFile, new File(sdCfgPath));
                            // Each original is deleted only if its path differs from the copy's,
                            // so a copy onto the same path is not removed.
                            if (!f.getPath().equals(new File(sdJarPath).getPath())) {
                                f.delete();
                            }
                            if (!cfgFile.getPath().equals(new File(sdCfgPath).getPath())) {
                                cfgFile.delete();
                            }
                            // Only resExtracted changes, since the config keeps its file name
                            // under the new root. commit writes synchronously.
                            SharedPreferences.Editor editor = extractInfo.edit();
                            editor.putString("resExtracted", targetPath);
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                NetworkChecker.check();

                // A stored apk update whose version equals the installed version code has already
                // been applied, so "updateInfoOpen" is removed and updateInfo cleared. Otherwise
                // the list is fetched again.
                if (activity.updateInfo != null) { // check first
                    if (activity.updateInfo.type.equals("apk")
                            && activity.updateInfo.version.equals(ApkHelper.getVersionCode(activity))) {
                        Log.d("CoActivity", "already updated");
                        SharedPreferences settings = activity.getSharedPreferences("updateInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor edit = settings.edit();
                        edit.remove("updateInfoOpen");
                        edit.commit();
                        activity.updateInfo = null;
                    } else {
                        Log.d("CoActivity", "check update info");
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 3000);
                        List<UpdateInfo> updateInfoList = activity.configStore
                                .newResourceList();
                        if (0 != updateInfoList.size()) {
                            boolean hasFound = false;
                            for (UpdateInfo info : updateInfoList) {
                                // Keeps the first non-null apk entry whose level is not "0"; a
                                // null level here throws and ends the run through the outer catch.
                                if (info != null && !info.level.equals("0") && info.type != null
                                        && info.type.equals("apk")) {
                                    activity.updateInfo = info;
                                    hasFound = true;
                                    break;
                                }
                            }
                            if (!hasFound) {
                                activity.updateInfo = null;
                            }
                        } else {
                            Log.d("CoActivity", "nothing to update");
                            SharedPreferences settings = activity.getSharedPreferences("updateInfo",
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor edit = settings.edit();
                            edit.remove("updateInfoOpen");
                            edit.commit();
                            activity.updateInfo = null;
                        }
                    }
                }

                // hold here until notified, unless the in-apk entry has flag 0x2000 set
                if (activity.inapk != null
                        && (activity.inapk.flag & 0x2000) == 0
                        && apkHelper.isStarted()) {
                    ApkHelper.lock.wait();
                }

                // Re-read because another thread or process may have rewritten these values while
                // this thread was waiting.
                resExtracted = extractInfo.getString("resExtracted", null);
                components = extractInfo.getString("components", null);
                extractInfo.getString("gid", "20000");
                Log.d("CoActivity", "detail1=" + detail + ", updateInfo="
                        + activity.updateInfo);
                // Re-parse only if the earlier attempt gave no jar path.
                if ((detail == null || detail.savePath == null) && resExtracted != null && components != null) {
                    cfgPath = resExtracted + "3rd/config/" + components;
                    detail = activity.configStore.parseLocalConfig(cfgPath);
                    Log.d("CoActivity", "detail2=" + detail);
                }

                Map<String, ConfigEntry> entryMap = activity.configStore.collectGameConfigs();
                // Three outcomes. A pending update with non-zero level posts the code-5 dialog.
                // Otherwise, with no local entry and either installed game configs or no in-apk
                // entry, the network path runs. Otherwise the local or in-apk game starts,
                // possibly switching to an update first.
                if (activity.updateInfo != null && !activity.updateInfo.level.equals("0")) {
                    String type = activity.updateInfo.type;
                    String version = activity.updateInfo.version;
                    String url = activity.updateInfo.url;
                    String lvl = activity.updateInfo.level;
                    boolean isForce = activity.updateInfo.force;
                    String md5 = activity.updateInfo.md5;
                    Log.d("GameLocal", url + isForce);
                    Message msg = new Message();
                    msg.what = 5;
                    msg.arg1 = isForce ? 1 : 0;
                    // A non-numeric level throws NumberFormatException, which ends the run in the
                    // outer catch before any message is sent.
                    msg.arg2 = Integer.parseInt(lvl);
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    b.putString("md5", md5);
                    b.putString("type", type);
                    b.putString("version", version);
                    msg.setData(b);
                    activity.handler.sendMessage(msg);
                    ApkHelper.getInstance().releaseActivity();
                } else if (detail == null
                        && (entryMap.size() > 0 || activity.inapk == null)) {
                    // Offline, the in-apk entry is started if present. Otherwise code 23 hides the
                    // first-run progress and code 24 shows the no-network dialog, in that order.
                    if (!ApkHelper.isNetworkConnected(activity)) {
                        Log.d("CoActivity", "network not available");
                        if (activity.inapk != null) {
                            detail = activity.inapk;
                            activity.startThirdPartyGame(detail);
                        } else {
                            Message msg = activity.handler
                                    .obtainMessage(23);
                            activity.handler.sendMessage(msg);
                            msg = activity.handler.obtainMessage(24);
                            activity.handler.sendMessage(msg);
                        }
                    } else {
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                        HttpConnectionParams.setSoTimeout(httpParams, 30000);
                        List<ConfigEntry> gameList = activity.configStore
                                .newPackageList();
                        // Only exactly one online entry is handled here; zero or several entries
                        // start the in-apk game or post error code 25.
                        if (gameList.size() == 1) {
                            ConfigEntry entry = gameList.get(0);
                            if (entryMap.containsKey(entry.gameId)) {
                                detail = entryMap.get(entry.gameId);
                                // The local copy is discarded if its game lib differs, or if
                                // version and level match but the jar size on disk differs from
                                // entry.size. For example, version 3 and level 1 on both sides
                                // with 1000 bytes on disk against 1200 listed deletes both files,
                                // and the game is then downloaded.
                                if (!detail.gameLib.equals(entry.gameLib)
                                        || (detail.version.equals(entry.version)
                                                && detail.level.equals(entry.level) && new File(
                                                detail.savePath).length() != entry.size)) {
                                    new File(detail.configPath).delete();
                                    new File(detail.savePath).delete();
                                    detail = null;
                                } else { // store configPath of downloaded game
                                    // Records where the found game lives so later runs find it
                                    // through extractInfo. A savePath of
                                    // "/x/game_res/3rd/jar/g.jar" yields "/x/game_res/". If
                                    // savePath lacks "3rd/", indexOf returns -1 and substring
                                    // throws.
                                    SharedPreferences.Editor edit = extractInfo.edit();
                                    String path = detail.savePath.substring(0,
                                            detail.savePath.indexOf("3rd" + File.separator));
                                    String componentStr = detail.configPath.substring(
                                            detail.configPath.lastIndexOf('/') + 1, detail.configPath.length());
                                    String gameId = detail.gameId;
                                    Log.d("CoActivity", "data cleared, found cfg="
                                            + detail.configPath);
                                    edit.putString("resExtracted", path);
                                    edit.putString("components", componentStr);
                                    edit.putString("gid", gameId);
                                    edit.commit();
                                }
                            }
                            if (detail == null && activity.inapk != null) {
                                detail = activity.inapk;
                            }
                            boolean startUpUpdating = false;
                            // Versions are compared as integers, so local "3" against online "5"
                            // takes the update path. The list is fetched again and an update
                            // starts only for the same gameId, and only when isMobileConnected()
                            // is true or the entry's mobileFlag is "1".
                            if (detail == null) {
                                Log.d("CoActivity", "empty apk, download required");
                                activity.switchToDload(entry);
                            } else if (Integer.parseInt(detail.version) < Integer
                                    .parseInt(entry.version)) {
                                Log.d("CoActivity", "empty apk, have update");
                                gameList = activity.configStore.newPackageList();
                                for (ConfigEntry onlineEntry : gameList) {
                                    Log.d("CoActivity", "switchToUpdate 1");
                                    if (onlineEntry.gameId.equals(detail.gameId)
                                            && (apkHelper.isMobileConnected() || onlineEntry.mobileFlag
                                                    .equals("1"))) {
                                        Log.d("CoActivity", "switchToUpdate 2");
                                        activity.switchToUpdate(detail, onlineEntry);
                                        startUpUpdating = true;
                                        break;
                                    }
                                }
                            }
                            // When no update was started, the local game launches even if it is
                            // older than the online one.
                            if (!startUpUpdating && detail != null) {
                                activity.startThirdPartyGame(detail.savePath);
                            }
                        } else {
                            Log.d("CoActivity", "detail=null, gameList.size="
                                    + gameList.size());
                            if (activity.inapk != null) {
                                detail = activity.inapk;
                                activity.startThirdPartyGame(detail);
                            } else {
                                Message msg = activity.handler
                                        .obtainMessage(25);
                                activity.handler.sendMessage(msg);
                            }
                        }
                    }
                } else { // start the latest game configured
                    // Reaching here with detail null means entryMap was empty and inapk was
                    // non-null, so this fallback never leaves detail null.
                    if (detail == null) {
                        Log.d("CoActivity", "start inapk");
                        detail = activity.inapk;
                    }
                    SharedPreferences settings = activity.getSharedPreferences("updateInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    // Both stored values default to -1. The list is fetched only when online, a
                    // version is stored, the local version is lower and the level is equal: local
                    // 3 at level 1 with stored 4 at level 1 fetches it.
                    int updateVerCode = settings.getInt("version", -1);
                    int updateLevel = settings.getInt("level", -1);
                    List<ConfigEntry> gameList = null;
                    if (ApkHelper.isNetworkConnected(activity) && updateVerCode != -1
                            && Integer.parseInt(detail.version) < updateVerCode
                            && Integer.parseInt(detail.level) == updateLevel) {
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 3000);
                        gameList = activity.configStore.newPackageList();
                    }
                    boolean switchToUpdate = false;
                    if (gameList != null) {
                        Log.d("CoActivity", "switchToUpdate 3");
                        for (ConfigEntry onlineEntry : gameList) {
                            if (onlineEntry.gameId.equals(detail.gameId)) {
                                // Switches only to an entry with the same gameId and level, under
                                // the same mobile-connection rule as above.
                                if (detail.level.equals(onlineEntry.level)
                                        && (apkHelper.isMobileConnected() || onlineEntry.mobileFlag
                                                .equals("1"))) {
                                    Log.d("CoActivity", "switchToUpdate 4");
                                    activity.switchToUpdate(detail, onlineEntry);
                                    switchToUpdate = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!switchToUpdate) {
                        activity.startThirdPartyGame(detail.savePath);
                    }
                }

                // Removing before sending keeps at most one pending message each for codes 26 and
                // 29, so a repeated launch restarts the 10-second delay.
                activity.handler.removeMessages(26);
                Message msg = activity.handler.obtainMessage(26);
                activity.handler.sendMessageDelayed(msg, 10000);

                activity.handler.removeMessages(29);
                msg = activity.handler.obtainMessage(29);
                activity.handler.sendMessageDelayed(msg, 10000);

                // The observers are static, created once per process and restarted on every run.
                // The jar observer is built from the first run's gameLib and keeps that file name
                // on later runs.
                if (CoActivity.gameResObserver == null) {
                    CoActivity.gameResObserver = new TargetFileObserver(ConfigStore.getInstance()
                            .getGameDir(), "game_res", 2);
                }
                CoActivity.gameResObserver.stopWatching();
                CoActivity.gameResObserver.startWatching();

                if (detail != null) {
                    if (CoActivity.gameJarObserver == null) {
                        CoActivity.gameJarObserver = new TargetFileObserver(ConfigStore.getInstance()
                                .getGameDir()
                                + "game_res/3rd/jar/", detail.gameLib + ".jar", 1);
                    }
                    CoActivity.gameJarObserver.stopWatching();
                    CoActivity.gameJarObserver.startWatching();
                }

            } catch (Exception e) {
                // Any failure ends the run here; leaving the synchronized block releases
                // ApkHelper.lock.
                e.printStackTrace();
            }
        }
    }
}
