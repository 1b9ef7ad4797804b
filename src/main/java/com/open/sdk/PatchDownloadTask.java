/*
 * Downloads one game plugin jar, or a diff patch for one, and installs it, reporting progress and
 * errors through the CoreService it was given. The download is tried up to five times, then
 * checked against an MD5. For a patch, the installed original jar is found, the patch is applied
 * into a game directory chosen by free space, and the result is checked against newMd5. The jar is
 * then put in place, or staged under 3rd/ready/ while the game runs, and its config file and
 * preferences are updated. Static CoreService state (downloadMap, errorSentIds, cancelRequested)
 * is shared with other tasks and cleaned up in finally.
 */
package com.open.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zt.sdk.GameApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载补丁任务线程类
 */
final class PatchDownloadTask implements Runnable {

    final CoreService service;
    final ApkHelper apkHelper;
    final ConfigStore configStore;
    /**
     * Must contain "jar/", since the temporary config path is cut at that text; without it
     * substring throws and the outer catch reports Download_Error.
     */
    final String downloadPath;
    final String libName;
    final boolean wifiOnly;
    final String downloadUrl;
    final String gameId;
    final String version;
    final String level;
    final boolean autoDownload;
    /**
     * When null the MD5 check of the downloaded file is skipped entirely.
     */
    final String expectedMd5;
    /**
     * When true, the downloaded file is a diff applied to an existing jar whose MD5 is oldMd5, and
     * the patched output must hash to newMd5.
     */
    final boolean isPatch;
    final String oldMd5;
    final String newMd5;

    PatchDownloadTask(CoreService service, String downloadPath, String libName,
                      boolean wifiOnly, String downloadUrl,
                      String gameId, String version, String level, boolean autoDownload,
                      String expectedMd5, boolean isPatch, ApkHelper apkHelper,
                      String oldMd5, String newMd5, ConfigStore configStore) {
        this.service = service;
        this.downloadPath = downloadPath;
        this.libName = libName;
        this.wifiOnly = wifiOnly;
        this.downloadUrl = downloadUrl;
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.autoDownload = autoDownload;
        this.expectedMd5 = expectedMd5;
        this.isPatch = isPatch;
        this.apkHelper = apkHelper;
        this.oldMd5 = oldMd5;
        this.newMd5 = newMd5;
        this.configStore = configStore;
    }

    @Override
    public final void run() {
        try {
            // Paired with release(this) in the finally block, so every exit path, including early
            // returns, lets go of the tracker.
            service.busyTracker.acquire(this);

            String tempPath = null;
            int count = 0;
            Exception lastError = null;
            // Config file kept while downloading, e.g. ".../game_res/3rd/jar/lib.jar" gives
            // ".../game_res/3rd/downloading/lib.cfg"; later moved to the config folder.
            tempPath = downloadPath.substring(0, downloadPath.indexOf("jar/"))
                    + "downloading/" + libName + ".cfg";
            // Retry loop: tries is the 1-based attempt number, and a failure sets count to tries
            // and loops. After the fifth failure count is 5, the attempt block is skipped, tries
            // is 6, and lastError is thrown. A successful attempt leaves tries at 5 or less and
            // breaks out.
            while (true) {
                int tries = count + 1;
                if (count < 5) {
                    try {
                        Log.e("CoreService", "try download " + libName + " ("
                                + tries + ")");

                        // Setting tries to 6 without an exception makes the check below throw a
                        // fresh Exception and save the network type, so no further attempts are
                        // made.
                        if (wifiOnly
                                && service.isOnMobileNetwork()) {
                            // 当前网络下不下载，结束重试
                            tries = 6;
                        } else {
                            // 下载文件
                            CoreService.downloadFile(service, downloadUrl, downloadPath, gameId, version, level, libName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        lastError = ex;
                        count = tries;
                        continue;
                    }
                }
                // Reached either after a successful attempt (tries at most 5) or when retries ran
                // out or the network was refused (tries 6).
                if (tries > 5) {
                    if (lastError == null) {
                        lastError = new Exception();
                        // Status is saved for the network-refused case only; exhausted retries
                        // already carry lastError and skip this.
                        service.saveDownloadStatus(CoreService.networkType);
                    }
                    throw lastError;
                }
                break;
            }
            // Cancellation is checked after the transfer and before any verification or move, so
            // the downloaded files stay where they are; finally still runs and removes the entry
            // again.
            if (CoreService.cancelRequested) {
                synchronized (CoreService.downloadMap) {
                    CoreService.downloadMap.remove(gameId);
                    if (CoreService.downloadMap.size() == 0) {
                        service.clearDownloadStatus();
                    }
                }
                Log.d("CoreService", "mCancelled  " + gameId);
                return;
            }

            String pkgName = service.context.getPackageName();
            // Starts as the downloaded file. It is replaced by the patched "_new.jar" path and
            // finally by the renamed jar, and it is what later steps dex-opt, record and read the
            // version from.
            String targetPath = downloadPath;
            // Progress 95 marks download done and verification starting; 99 marks patching and 100
            // completion.
            service.publishProgress(gameId, 95, version, level, libName);
            String tmpMd5 = apkHelper.fileMd5(downloadPath);
            // A null hash (file unreadable) counts as a mismatch; both the download and its
            // temporary config are deleted so the next attempt starts clean.
            if (expectedMd5 != null
                    && (tmpMd5 == null || !expectedMd5.equals(tmpMd5))) {
                Log.d("CoreService", "downloaded file md5 mismatch: real="
                        + tmpMd5 + " expected=" + expectedMd5);
                new File(downloadPath).delete();
                new File(tempPath).delete();
                int resId = service.context.getResources()
                        .getIdentifier("MD5_mismatch", "string", pkgName);
                service.publishError(gameId,
                        service.context.getResources().getString(resId));
                return;
            }

            if (isPatch) {
                // Candidate locations of the installed original jar, internal storage first, then
                // the hidden external folder when storage is mounted.
                List<String> dirList = new ArrayList<String>();
                String internalPath = "/data/data/"
                        + service.context.getPackageName()
                        + "/game_res/3rd/jar/";
                dirList.add(internalPath);
                if (apkHelper.isExternalStorageMounted()) {
                    String externalPath = Environment
                            .getExternalStorageDirectory().toString()
                            + "/."
                            + service.context.getPackageName()
                            + "/game_res/3rd/jar/";
                    dirList.add(externalPath);
                }
                String apkPath = null;
                boolean hasFound = false;
                for (String path : dirList) {
                    String pathTmp = path + libName + ".jar";
                    // Directories without the jar are skipped; the first directory that has it
                    // decides the outcome, because the loop breaks after checking it.
                    if (!new File(pathTmp).exists())
                        continue;
                    String apkMd5 = apkHelper.fileMd5(pathTmp);
                    Log.d("CoreService", "apk=" + pathTmp + ", apkMd5=" + apkMd5 + ", omd5=" + oldMd5 + ", nmd5=" + newMd5);
                    // Original matches the patch source, so it becomes the input for patching.
                    if (apkMd5 != null && apkMd5.equals(oldMd5)) {
                        hasFound = true;
                        apkPath = pathTmp;
                    } else if (apkMd5 != null && apkMd5.equals(newMd5)) {
                        Log.d("CoreService", "already downloaded");
                        new File(downloadPath).delete();
                        new File(tempPath).delete();
                        PackageInfo info = apkHelper.getArchivePackageInfo(pathTmp);
                        if (info != null && info.versionName != null) {
                            SharedPreferences prefs = service.getPrefs(
                                    "gameInfo",
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS
                                            : Context.MODE_PRIVATE);
                            prefs.edit().putString("newvername", info.versionName).commit();
                        }
                        service.publishProgress(gameId, 100, version, level, libName);
                        return;
                    }
                    // 只检查第一个存在的原文件
                    break;
                }
                if (hasFound) {
                    // Space estimate is original size plus patch size, e.g. 40 MB jar plus 3 MB
                    // patch asks for 43 MB.
                    long filesize = new File(apkPath).length()
                            + new File(downloadPath).length();
                    String targetDir = configStore.getAvailableGameDir(filesize);
                    Log.d("CoreService", "targetDir=" + targetDir);
                    if (targetDir == null) {// 没存储空间则提示
                        Log.d("CoreService",
                                "space not enough for generating new apk file");
                        int resId = service.context.getResources()
                                .getIdentifier("space_not_enough_for_generating_new_apk_file", "string", pkgName);
                        service.publishError(gameId,
                                service.context.getResources().getString(resId));
                        return;
                    }
                    service.publishProgress(gameId, 99, version, level, libName);
                    Log.d("CoreService", "applying patch gameId=" + gameId);
                    // Marks this game as being patched; the finally block removes the id again for
                    // patch tasks.
                    synchronized (CoreService.errorSentIds) {
                        if (!CoreService.errorSentIds.contains(gameId)) {
                            CoreService.errorSentIds.add(gameId);
                        }
                    }
                    // Patched output is written beside other game files as libName_new.jar and
                    // renamed to its final name later.
                    targetPath = targetDir + "game_res/3rd/jar/" + libName
                            + "_new.jar";
                    File targetFile = new File(targetPath);
                    targetFile.getParentFile().mkdirs();
                    // Removes any leftover output from an earlier run before patching writes a new
                    // one.
                    targetFile.delete();
                    if (!service.upgradeByPatch(apkPath, targetPath, downloadPath, oldMd5, newMd5, 0)) {
                        // 执行差分失败，返回错误
                        Log.d("CoreService", "apply patch failed");
                        int resId = service.context
                                .getResources()
                                .getIdentifier(
                                        "apply_patch_failed", "string",
                                        pkgName);
                        service.publishError(gameId,
                                service.context.getResources()
                                        .getString(resId));
                        return;
                    }
                    // Patched output must hash to newMd5; otherwise the output, the patch and the
                    // temporary config are all deleted.
                    tmpMd5 = apkHelper.fileMd5(targetPath);
                    if (tmpMd5 == null || !tmpMd5.equals(newMd5)) {
                        Log.d("CoreService", "new file md5 mismatch");
                        targetFile.delete();
                        new File(downloadPath).delete();
                        new File(tempPath).delete();
                        int resId = service.context
                                .getResources()
                                .getIdentifier(
                                        "new_file_md5_mismatch",
                                        "string", pkgName);
                        service.publishError(gameId,
                                service.context.getResources()
                                        .getString(resId));
                        return;
                    }
                } else {
                    // Reached when no candidate jar exists or the first one found matches neither
                    // MD5.
                    Log.d("CoreService", "orig file for patch "
                            + downloadPath + " missing or md5 mismatch");
                    int resId = service.context
                            .getResources()
                            .getIdentifier(
                                    "MD5_of_original_file_mismatch",
                                    "string", pkgName);
                    service.publishError(gameId,
                            service.context.getResources()
                                    .getString(resId));
                    new File(downloadPath).delete();
                    new File(tempPath).delete();
                    return;
                }
            }

            // With the game not running, the new jar is dex-opted right away into
            // /data/data/<package>/gameplugins/<libName>, with a lib subfolder created first.
            if (!configStore.isGameRunning(gameId)) {
                Log.d("CoreService", "dexopting...");
                String optimizedDir = "/data/data/"
                        + service.context
                        .getPackageName()
                        + "/gameplugins/" + libName;
                String libDir = optimizedDir
                        + "/lib";
                new File(libDir).mkdirs();
                GameApi.getInstance().doDexOpt(targetPath, optimizedDir, libDir);
            } else {
                // Game is running: the install is staged and the periodic task is rescheduled
                // 300000 ms (five minutes) ahead, counting how often this happened while the app
                // was in the background.
                if (!configStore.isPackageForeground(service.context.getPackageName())) {
                    service.retryCount++;
                }
                Log.d("CoreService", "bgCheck="
                        + service.retryCount);
                // Removing pending callbacks first keeps only one delayed periodic task queued.
                service.handler.removeCallbacks(service.periodicTask);
                service.busyTracker.acquireForMessage(service, 1);
                service.handler.postDelayed(service.periodicTask, 300000);
            }
            // Default destination for the config: the same file name under config/ instead of
            // downloading/.
            String toLocationPath = tempPath.replace(
                    "/downloading/", "/config/");// 更新临时配置文件
            if (isPatch) {
                new File(downloadPath).delete();
                // Drops the "_new" suffix, e.g. ".../jar/lib_new.jar" becomes ".../jar/lib.jar".
                String jarNewPath = targetPath.substring(0,
                        targetPath.lastIndexOf("_"))
                        + ".jar";
                // Config destination follows the patched jar's directory, e.g.
                // ".../3rd/jar/lib_new.jar" gives ".../3rd/config/lib.cfg", which may differ from
                // where the download was.
                toLocationPath = new String(targetPath.substring(0,
                        targetPath.lastIndexOf("_"))
                        + ".cfg")
                        .replace("/jar/", "/config/");
                // Running game keeps its current files; the jar and config go under 3rd/ready/
                // instead, with parent folders created.
                if (configStore.isGameRunning(gameId)) {
                    jarNewPath = jarNewPath.replace(
                            "/3rd/", "/3rd/ready/");
                    toLocationPath = toLocationPath
                            .replace("/3rd/", "/3rd/ready/");
                    new File(jarNewPath).getParentFile()
                            .mkdirs();
                    new File(toLocationPath).getParentFile()
                            .mkdirs();
                } else {

                    // Game processes are stopped before their plugin files are replaced.
                    apkHelper.killGameProcesses();
                    String pluginDir = "/data/data/"
                            + service.context
                            .getPackageName()
                            + "/gameplugins/"
                            + libName;
                    // Dex output named after the "_new" jar is renamed to the final jar's name,
                    // e.g. on ICS and later "lib_new.jar.dex" becomes "lib.dex" inside the plugin
                    // folder.
                    String oldJar = targetPath
                            .substring(
                                    targetPath
                                            .lastIndexOf("/"),
                                    targetPath
                                            .lastIndexOf(".jar") + 4);
                    String oldOdex = pluginDir
                            + oldJar
                            + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ".odex"
                            : ".dex");
                    String newJar = jarNewPath
                            .substring(
                                    jarNewPath
                                            .lastIndexOf("/"),
                                    jarNewPath
                                            .lastIndexOf(".jar"))
                            + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ".odex"
                            : ".dex");
                    String newOdex = pluginDir + newJar;
                    File oldFile = new File(oldOdex);
                    if (oldFile.exists()
                            && jarNewPath.endsWith(".jar")) {
                        oldFile.renameTo(new File(newOdex));
                    }
                }
                // Success is judged by the destination existing afterwards, not by renameTo's
                // return value.
                new File(targetPath).renameTo(
                        new File(jarNewPath));
                Log.d("CoreService", "rename from "
                        + targetPath + " to " + jarNewPath);
                if (!new File(jarNewPath).exists()) {
                    Log.d("CoreService", "rename from "
                            + jarNewPath + " to "
                            + jarNewPath + "failed");
                    int resId = service.context.getResources()
                            .getIdentifier("rename_file_failed", "string", pkgName);
                    service.publishError(gameId,
                            service.context.getResources().getString(resId));
                    return;
                }
                targetPath = jarNewPath;
            } else {
                // Strips the last extension of the download name, e.g. a download ending
                // "lib.jar.tmp" gives "lib.jar".
                String jar = downloadPath.substring(0,
                        downloadPath.lastIndexOf("."));
                if (configStore.isGameRunning(gameId)) {
                    jar = jar.replace("/3rd/",
                            "/3rd/ready/");
                    toLocationPath = toLocationPath
                            .replace("/3rd/", "/3rd/ready/");
                    new File(jar).getParentFile()
                            .mkdirs();
                    new File(toLocationPath)
                            .getParentFile().mkdirs();
                } else {

                    apkHelper.killGameProcesses();
                    String pluginDir = "/data/data/"
                            + service.context.getPackageName()
                            + "/gameplugins/" + libName;
                    // Same dex renaming as the patch branch, e.g. on ICS and later "lib.jar.dex"
                    // becomes "lib.dex"; before ICS the suffix is ".odex".
                    String odex = pluginDir
                            + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? jar
                            .substring(jar.lastIndexOf("/"))
                            + ".odex"
                            : jar.substring(jar
                            .lastIndexOf("/"))
                            + ".dex");
                    String odexNew = pluginDir
                            + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? jar
                            .substring(
                                    jar.lastIndexOf("/"),
                                    jar.lastIndexOf(".jar"))
                            + ".odex"
                            : jar.substring(
                            jar.lastIndexOf("/"),
                            jar.lastIndexOf(".jar"))
                            + ".dex");
                    File oldFile = new File(odex);
                    if (oldFile.exists()
                            && jar.endsWith(".jar")) {
                        oldFile.renameTo(new File(odexNew));

                    }
                }
                Log.d("CoreService", "rename jar from "
                        + downloadPath + " to " + jar);
                new File(downloadPath).renameTo(
                        new File(jar));
                // Existence check again stands in for renameTo's result; failure leaves the
                // download in place and reports rename_file_failed.
                if (!new File(jar).exists()) {
                    Log.d("CoreService", "rename from "
                            + downloadPath + " to " + jar
                            + " failed");
                    int resId = service.context.getResources()
                            .getIdentifier("rename_file_failed", "string", pkgName);
                    service.publishError(gameId,
                            service.context.getResources().getString(resId));
                    return;
                }
                targetPath = jar;
            }
            if (isPatch) {
                String oldPath = downloadPath;
                // Compares top-level path segments, e.g. "/data" for "/data/data/pkg/...", to see
                // whether patching moved the game to another storage root.
                String desPath = targetPath.substring(0,
                        targetPath.indexOf('/', 1));
                if (!oldPath.startsWith(desPath)) {
                    Log.d("CoreService", "target changed");
                    ConfigEntry entry = configStore.parseLocalConfig(tempPath);
                    // The temporary config's savePath is pointed at the target directory plus the
                    // downloaded file's name before the config is moved.
                    entry.savePath = targetPath.substring(0, targetPath.lastIndexOf('/'))
                            + downloadPath.substring(downloadPath.lastIndexOf('/'));
                    configStore.writeConfig(tempPath, entry, true);
                }
            }
            // Passes both the temporary and the destination config paths to CoreService, after the
            // jar is in place.
            CoreService.updateCfgFile(tempPath,
                    toLocationPath);
            Log.d("CoreService", "targetPath="
                    + targetPath);
            if (!configStore.isGameRunning(gameId)) {
                SharedPreferences preferences = service.getPrefs(
                        "extractInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                Log.d("CoreService", "gameId=" + gameId + ", gid="
                        + preferences.getString("gid", null)
                        + ", gameLib=" + libName + ", targetPath=" + targetPath);
                String gid = preferences.getString("gid", null);
                // Written when no game is recorded yet or the same game is recorded, so another
                // game's entry is left alone; resExtracted keeps the path up to "3rd/", e.g.
                // "/data/data/pkg/game_res/".
                if (gid == null || gameId.equals(gid)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("components", libName + ".cfg");
                    editor.putString("resExtracted",
                            targetPath.substring(0, targetPath.indexOf("3rd/")));
                    editor.putString("gid", gameId);
                    editor.commit();
                }
            }
            if (!configStore.isGameRunning(gameId)) {
                String rootPath = Environment
                        .getExternalStorageDirectory()
                        .toString()
                        + "/."
                        + service.context.getPackageName();
                String toPath = "/data/data/"
                        + service.context.getPackageName();
                // Cleans the storage root the new jar is not on: a target under /data/ cleans the
                // external folder, otherwise the internal one.
                configStore.removeOldVersion(
                        targetPath.startsWith("/data/") ? rootPath
                                + "/game_res/3rd/" : toPath
                                + "/game_res/3rd/", libName);// 删除老版本文件
            }
            // Version name is read from the final jar, which for a running game is the staged copy
            // under ready/.
            PackageInfo info = apkHelper.getArchivePackageInfo(targetPath);
            if (info != null && info.versionName != null) {
                SharedPreferences prefs = service
                        .getPrefs(
                                "gameInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                prefs.edit()
                        .putString("newvername", info.versionName)
                        .commit();
            }
            service.publishProgress(gameId, 100, version, level, libName);
            service.onDownloadSucceeded();
        } catch (Exception ex) {
            int resId = service.context
                    .getResources()
                    .getIdentifier("Download_Error", "string",
                            service.context.getPackageName());
            service.publishError(gameId,
                    service.context.getResources().getString(resId));
            ex.printStackTrace();
        } finally {
            // Undoes the errorSentIds mark set while patching; harmless when the mark was never
            // added.
            if (isPatch) {
                synchronized (CoreService.errorSentIds) {
                    if (CoreService.errorSentIds.contains(gameId))
                        CoreService.errorSentIds.remove(gameId);
                }
            }
            // The last task to finish clears the saved download status, under the same lock used
            // by the cancel path.
            synchronized (CoreService.downloadMap) {
                CoreService.downloadMap.remove(gameId);
                if (CoreService.downloadMap.size() == 0) {
                    service.clearDownloadStatus();
                }
            }
            service.onTaskFinished();
            // Released last, after the service has been told the task finished.
            service.busyTracker.release(this);
        }
    }

}
