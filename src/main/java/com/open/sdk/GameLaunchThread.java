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
        synchronized (ApkHelper.lock) {
            try {
                boolean conveying = activity.vm.isConveying();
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
                                activity.vm.clearConveyingFlag();
                                break;
                            }
                        }
                    }
                }

                // has found download service to be running
                if (conveying) {
                    Message msg = activity.handler.obtainMessage(28);
                    activity.handler.sendMessage(msg);
                }

                int counter = 0;
                while (conveying) {
                    Log.d("CoActivity", "onResume conveying...");
                    conveying = activity.vm.isConveying();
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

                activity.vm.conveyGame("20000");
                ConfigEntry detail = null;

                SharedPreferences settings2 = activity.getSharedPreferences("extractInfo",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : 4);
                String resExtracted = settings2.getString("resExtracted", null);
                String components = settings2.getString("components", null);

                long sdFree = 0;
                ApkHelper apkHelper = ApkHelper.getInstance();

                // move the extracted jar and config to external storage when there is room
                String cfgPath = null;
                if (resExtracted != null && components != null) {
                    cfgPath = resExtracted + "3rd/config/" + components;
                    detail = activity.vm.parseLocalConfig(cfgPath);
                }
                if (ApkHelper.isExternalStorageMounted()) {
                    sdFree = ApkHelper.freeSpaceOf(Environment.getExternalStorageDirectory()
                            .toString());
                }
                if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0
                        && detail != null && detail.savePath != null) {
                    // test detail.savePath
                    File f = new File(detail.savePath);
                    Log.d("CoActivity", "detail.savePath=" + detail.savePath + " exists=" + f.exists()
                            + " f.len=" + f.length() + " sdFree=" + sdFree);
                    if (f.exists() && 1024 + f.length() < sdFree) {
                        String curPack = activity.getPackageName();
                        StringBuffer sb = new StringBuffer(Environment
                                .getExternalStorageDirectory().toString());
                        sb.append(File.separator).append(".").append(curPack).append(File.separator)
                                .append("game_res/");
                        try {
                            String targetPath = sb.toString();
                            String cfgPath2 = targetPath + "3rd/config/" + components;
                            String jarPath2 = targetPath + "3rd/jar/"
                                    + detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                            new File(targetPath + "3rd/config/").mkdirs();
                            new File(targetPath + "3rd/jar/").mkdirs();
                            ApkHelper.copyFile(f, new File(jarPath2));
                            detail.savePath = jarPath2;
                            File f2 = new File(cfgPath);
                            ApkHelper.copyFile(f2, new File(cfgPath2));
                            if (!f.getPath().equals(new File(jarPath2).getPath())) {
                                f.delete();
                            }
                            if (!f2.getPath().equals(new File(cfgPath2).getPath())) {
                                f2.delete();
                            }
                            SharedPreferences.Editor e2 = settings2.edit();
                            e2.putString("resExtracted", targetPath);
                            e2.commit();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                NetworkChecker.check();

                if (activity.updateInfo != null) { // check first
                    if (activity.updateInfo.type.equals("apk")
                            && activity.updateInfo.version.equals(ApkHelper.getVersionCode(activity))) {
                        Log.d("CoActivity", "already updated");
                        SharedPreferences settings = activity.getSharedPreferences("updateInfo",
                                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : 4);
                        SharedPreferences.Editor edit = settings.edit();
                        edit.remove("updateInfoOpen");
                        edit.commit();
                        activity.updateInfo = null;
                    } else {
                        Log.d("CoActivity", "check update info");
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 3000);
                        List<UpdateInfo> updateInfoList = activity.vm
                                .newResourceList();
                        if (0 != updateInfoList.size()) {
                            boolean hasFound = false;
                            for (UpdateInfo info : updateInfoList) {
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
                                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : 4);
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

                resExtracted = settings2.getString("resExtracted", null);
                components = settings2.getString("components", null);
                settings2.getString("gid", "20000");
                Log.d("CoActivity", "detail1=" + detail + ", updateInfo="
                        + activity.updateInfo);
                if ((detail == null || detail.savePath == null) && resExtracted != null && components != null) {
                    cfgPath = resExtracted + "3rd/config/" + components;
                    detail = activity.vm.parseLocalConfig(cfgPath);
                    Log.d("CoActivity", "detail2=" + detail);
                }

                Map<String, ConfigEntry> entryMap = activity.vm.collectGameConfigs();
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
                        List<ConfigEntry> gameList = activity.vm
                                .newPackageList();
                        if (gameList.size() == 1) {
                            ConfigEntry entry = gameList.get(0);
                            if (entryMap.containsKey(entry.gameId)) {
                                detail = entryMap.get(entry.gameId);
                                if (!detail.gameLib.equals(entry.gameLib)
                                        || (detail.version.equals(entry.version)
                                                && detail.level.equals(entry.level) && new File(
                                                detail.savePath).length() != entry.size)) {
                                    new File(detail.configPath).delete();
                                    new File(detail.savePath).delete();
                                    detail = null;
                                } else { // store configPath of downloaded game
                                    SharedPreferences.Editor edit = settings2.edit();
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
                            boolean startUpUpadating = false;
                            if (detail == null) {
                                Log.d("CoActivity", "empty apk, download required");
                                activity.switchToDload(entry);
                            } else if (Integer.parseInt(detail.version) < Integer
                                    .parseInt(entry.version)) {
                                Log.d("CoActivity", "empty apk, have update");
                                gameList = activity.vm.newPackageList();
                                for (ConfigEntry onlineEntry : gameList) {
                                    Log.d("CoActivity", "switchToUpdate 1");
                                    if (onlineEntry.gameId.equals(detail.gameId)
                                            && (apkHelper.isMobileConnected() || onlineEntry.mobileFlag
                                                    .equals("1"))) {
                                        Log.d("CoActivity", "switchToUpdate 2");
                                        activity.switchToUpdate(detail, onlineEntry);
                                        startUpUpadating = true;
                                        break;
                                    }
                                }
                            }
                            if (!startUpUpadating && detail != null) {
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
                    if (detail == null) {
                        Log.d("CoActivity", "start inapk");
                        detail = activity.inapk;
                    }
                    SharedPreferences settings = activity.getSharedPreferences("updateInfo",
                            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : 4);
                    int updateVerCode = settings.getInt("version", -1);
                    int updateLevel = settings.getInt("level", -1);
                    List<ConfigEntry> gameList = null;
                    if (ApkHelper.isNetworkConnected(activity) && updateVerCode != -1
                            && Integer.parseInt(detail.version) < updateVerCode
                            && Integer.parseInt(detail.level) == updateLevel) {
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 3000);
                        gameList = activity.vm.newPackageList();
                    }
                    boolean switchToUpdate = false;
                    if (gameList != null) {
                        Log.d("CoActivity", "switchToUpdate 3");
                        for (ConfigEntry onlineEntry : gameList) {
                            if (onlineEntry.gameId.equals(detail.gameId)) {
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

                activity.handler.removeMessages(26);
                Message msg = activity.handler.obtainMessage(26);
                activity.handler.sendMessageDelayed(msg, 10000);

                activity.handler.removeMessages(29);
                msg = activity.handler.obtainMessage(29);
                activity.handler.sendMessageDelayed(msg, 10000);

                if (CoActivity.fileListener1 == null) {
                    CoActivity.fileListener1 = new TargetFileObserver(ConfigStore.getInstance()
                            .getGameDir(), "game_res", 2);
                }
                CoActivity.fileListener1.stopWatching();
                CoActivity.fileListener1.startWatching();

                if (detail != null) {
                    if (CoActivity.fileListener2 == null) {
                        CoActivity.fileListener2 = new TargetFileObserver(ConfigStore.getInstance()
                                .getGameDir()
                                + "game_res/3rd/jar/", detail.gameLib + ".jar", 1);
                    }
                    CoActivity.fileListener2.stopWatching();
                    CoActivity.fileListener2.startWatching();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
