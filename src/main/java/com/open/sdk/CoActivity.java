/*
 * Acts as the launcher activity of a game shell that unpacks game resources bundled in its own
 * package, offers and downloads updates, and hands the game over to the GameApi SDK. onCreate
 * reads two display switches by reflection and initializes the SDK. It then cleans old apks and
 * resource folders, registers three receivers, and compares the config inside the installed
 * package with the last extracted config, starting an ExtractThread when they differ. The first
 * onResume starts a GameLaunchThread, and later resumes schedule a finish callback on the shared
 * handler. onDestroy either prestarts the last game through the SDK or starts a check service and
 * kills its own process.
 */
package com.open.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.open.sdk.platform.DialogBuilder;
import com.open.sdk.platform.LoadingTextAnimator;
import com.zt.sdk.GameApi;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Most fields are package-private, and every listener, receiver, runnable and thread helper below
 * is built with this activity, so these fields are the state they share. Static fields outlive any
 * single instance within the process.
 */
public class CoActivity extends Activity {

    /**
     * Only a suffix: onCreate prefixes the package name to form the action the state receiver
     * listens for.
     */
    private static final String ACTION_APP_STATE = ".action.appstate";

    private static final boolean DEBUG = false;
    /**
     * Static, so a non-null value means bindBG has already asked to bind in this process. unbindBG
     * clears it only when downloadService is also set.
     */
    private static ServiceConnection mDownloadSrvConn = null;
    /**
     * unbindBG unbinds and resets both this and the connection only when both are non-null.
     */
    static IComponent downloadService = null;
    public static final Object querySync = new Object();
    static TargetFileObserver gameResObserver = null;
    static TargetFileObserver gameJarObserver = null;
    /**
     * The default is overwritten in onCreate from DoActivity.SHOW_LAUNCH_BG. If that reflective
     * read fails, the value from the previous instance, or true, remains.
     */
    private static boolean SHOW_BACKGROUND = true;// 是否显示游戏背景
    /**
     * Also copied from DoActivity in onCreate. showLoadingProgress does nothing while this is
     * false.
     */
    private static boolean SHOW_PROGRESS_BAR = false;//是否显示进度条

    /**
     * Assigned in onCreate, and notifyState dereferences it, so state notifications need onCreate
     * to have run first.
     */
    private GameApi gameSdk;
    private ProgressDialog progressDlg = null;
    private AlertDialog networkWarning = null;

    private final String TAG = "CoActivity";

    /**
     * Filled from preferences by getUpdateInfo in onCreate and again on the first onResume.
     * onCreate drops it when its type is "apk" and extraction is needed.
     */
    UpdateInfo updateInfo;
    /**
     * Stored by showDownLoadDialog; true means the update is forced, so dialogs offer quitting
     * instead of cancelling.
     */
    boolean isNeedUpdate = false;
    ProgressDialog downloadProgress = null;
    Dialog downloadDialog = null;
    Dialog exitDialog = null;
    private Dialog downLoadResDialog = null;
    private Toast toast = null;
    private Dialog notEnoughSpaceDialog = null;
    private Dialog notEnoughSpaceErrorDialog = null;
    private Dialog errorQuitDialog = null;

    /**
     * Restored from the saved bundle. While it is false, the next onResume performs the one-time
     * launch path and then sets it.
     */
    private boolean started;
    /**
     * Set when state is restored in onCreate or saved in onSaveInstanceState. It makes onResume
     * notify state 2 and finish after only 200 ms.
     */
    private boolean mStateSaved = false;
    /**
     * Read by onResume together with mStateSaved to choose the short finish delay.
     */
    boolean mStatePaused = false;
    final ConfigStore configStore = ConfigStore.getInstance();
    /**
     * Config parsed from the installed package itself. onDestroy falls back to its savePath when
     * the extracted config cannot be used for prestart.
     */
    ConfigEntry inapk = null;

    /**
     * 后台服务绑定请求接收器
     */
    private BroadcastReceiver bgReceiver = new BindRequestReceiver(this);

    /**
     * APP状态接收器
     */
    private BroadcastReceiver stateReceiver = new StateReceiver(this);

    /**
     * 广播接收器
     */
    private BroadcastReceiver receiver = new ApkDownloadReceiver(this);

    Thread mProgressThread = null;
    boolean stopProgress = false;
    TextView firstText = null;
    ProgressBar firstProgressBar = null;
    /**
     * Placeholder until showLoadingProgress replaces it with the progress bar's maximum.
     */
    int totalFirstProgress = 300;

    int iCount;

    /**
     * showLoadingProgress sets this to 8 on a first start and 4 otherwise, before it starts the
     * progress thread.
     */
    int FIRST_READY_TIME = 30;


    /**
     * Separates key=value pairs in the stored update string parsed by getUpdateInfo.
     */
    private final String INFO_SEPERATOR = ";";

    /**
     * Receives what 4 from the back key and what 21 from showDownLoadDialog, and runs the pause
     * and finish callbacks.
     */
    Handler handler = new ActivityHandler(this);

    /**
     * Posted 3 s after onPause and 100 ms after onSaveInstanceState. It is always removed before
     * reposting, so at most one copy is pending.
     */
    private final Runnable mPauseCallback = new PauseCallback(this);

    /**
     * Posted by onResume after 200 ms or 10 s. It is removed in onPause and onDestroy, so it only
     * runs if the activity stays in front that long.
     */
    private final Runnable mFinishCallBack = new FinishCallback(this);


    /**
     * Binds at most once per process, because the connection is static and unbindBG is the only
     * place that resets it. It uses the application context, so the binding is not tied to this
     * activity instance. The action is the same one downLoadNewApk uses to start the service.
     */
    final void bindBG() {
        if (mDownloadSrvConn == null) {
            mDownloadSrvConn = new DownloadServiceConnection(this);

            final Intent intent = new Intent(getPackageName() + ".action.apkverchk");
            getApplicationContext().bindService(intent, mDownloadSrvConn, BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns true only when the file's MD5 matches the expected one (if one is given) and the
     * version, for type "apk" or a null type, parses to a code greater than the installed version
     * code. Example: version "120" with installed code 118 gives true, while "118" gives false.
     * Any other type, a null version, or any exception (such as a non-numeric version) gives
     * false.
     */
    final boolean checkApkIsOk(final String type, final String apkFile, final String md5,
                               final String version) {
        boolean isAvailable = false;
        try {

            String fileMd5 = ApkHelper.fileMd5(apkFile);
            Log.d(TAG, "file:" + apkFile + "md5=" + md5 + ", filemd5=" + fileMd5);

            // A null or empty expected MD5 skips the hash comparison entirely.
            if ((md5 != null && md5.length() > 0)) {
                if (!md5.equals(fileMd5)) {
                    Log.d(TAG, "md5 mismatch " + apkFile);
                    return false;
                }
            }

            // isAvailable can only become true in this branch, so types such as "zip" never count
            // as available here.
            if (version != null && (type == null || type.equals("apk"))) {
                int versionCode = Integer.parseInt(version);
                isAvailable = versionCode > Integer.parseInt(ApkHelper.getVersionCode(this));
            }
        } catch (Exception e) {
        }

        return isAvailable;
    }

    /**
     * 检查老版本
     */
    private void checkOldApkAndDelete() {
        // The version name is passed where a numeric code is parsed, so apks are removed only when
        // the name is a plain integer. Otherwise the NumberFormatException is swallowed for each
        // file.
        String versionName = ApkHelper.getVersionName(this);
        //删除小于等于当前版本的apk文件
        checkOldApkAndDeleteByName(versionName);

        // Clears the same set of resource folders under the package's data directory and under the
        // hidden ".<package>" folder on external storage.
        String sysPath = "data/data/" + getPackageName() + File.separator;
        cleanOldDirectory(sysPath);
        StringBuffer sd = new StringBuffer(Environment.getExternalStorageDirectory()
                .toString()).append(File.separator).append(".").append(getPackageName())
                .append(File.separator);
        cleanOldDirectory(sd.toString());
    }


    /**
     * 检查老版本
     *
     * @param previousVersionCodeStr 老版本名字
     */
    private void checkOldApkAndDeleteByName(String previousVersionCodeStr) {
        // Deletes each apk in the current download directory whose base name, read as an integer,
        // is at or below the given code. Example: with 105.apk and 106.apk present and code "105",
        // only 105.apk is removed. Files with non-numeric names are left alone.
        String apkPath = getDownLoadApkPath();
        File mDownLoadDir = new File(apkPath);
        // Nothing to clean when the directory is missing or is a plain file.
        if (mDownLoadDir.exists() == false || mDownLoadDir.isDirectory() == false)
            return;

        File[] apkFiles = mDownLoadDir.listFiles(new OldApkFilter(this));
        // 清楚老版本apk
        if (apkFiles.length > 0) {
            for (File f : apkFiles) {
                String versionStr = f.getName().replace(".apk", "");
                try {
                    // Parsed per file, so one badly named file does not stop the others from being
                    // checked.
                    int id = Integer.parseInt(versionStr);
                    int previousVersionCode = Integer.parseInt(previousVersionCodeStr);
                    if (id <= previousVersionCode) {
                        f.delete();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }


    /**
     * 清除老的游戏资源目录
     */
    private void cleanOldDirectory(String pathPre) {
        // Each listed folder name is removed recursively under pathPre.
        String[] dirs = new String[]{
                "config",
                "downloading",
                "head",
                "icons",
                "lobby",
                "resource",
                "shared",
                "sound",
                "store"
        };

        // Each deletion has its own try block, so one failure does not stop the remaining folders
        // from being cleared.
        for (int i = 0; i < dirs.length; i++) {
            String strPath = pathPre + dirs[i];
            try {
                delFile(strPath);
            } catch (Exception e) {

            }
        }
        // The "zh" folder is removed, but game_res itself is kept.
        String strPath = pathPre + "game_res" + File.separator + "zh";
        try {
            delFile(strPath);
        } catch (Exception e) {

        }

    }


    /**
     * Shows a non-cancelable progress dialog, then hands the download to the service through an
     * intent carrying name, target folder, URL, MD5, type and version. It then removes older apks.
     */
    final void downLoadNewApk(final String url, final String md5, final String type,
                              final String version) {
        String sPackageName = getPackageName();

        // String resources are looked up by name at run time, so these names must exist in the
        // host package's resources.
        int id_downloading_new_ver = getResources().getIdentifier("downloading_new_ver", "string",
                sPackageName);
        int id_please_wait = getResources()
                .getIdentifier("please_wait", "string", sPackageName);

        downloadProgress = ProgressDialog.show(this, getResources().getString(id_downloading_new_ver),
                getResources().getString(id_please_wait), false, false);
        Intent intent = new Intent(getPackageName() + ".action.apkverchk");

        // The apk file name is taken from the last URL segment, and the same name is later read
        // back as a version code.
        String apkName = getApkName(url);

        intent.putExtra("filename", apkName);
        intent.putExtra("filepath", getDownLoadApkPath());
        intent.putExtra("urlpath", url);
        intent.putExtra("md5", md5);
        intent.putExtra("type", type);
        intent.putExtra("version", version);

        // Started, not bound; the same action is used by bindBG for binding.
        startService(intent);

        String newApkVersion = apkName.replace(".apk", "");


        try {
            int newApkCodeVersion = Integer.parseInt(newApkVersion);
            // Decremented so that only strictly older files are deleted. Example: ".../107.apk"
            // gives 106, so 107.apk, the file being downloaded, survives. A non-numeric file name
            // skips the cleanup.
            newApkCodeVersion--;
            checkOldApkAndDeleteByName(String.valueOf(newApkCodeVersion));
        } catch (NumberFormatException e) {

        }

    }

    /**
     * Returns the text after the last '/'. Example: "a/b/107.apk" gives "107.apk". Without any
     * '/', lastIndexOf is -1 and the whole string is returned.
     */
    final String getApkName(String urlApkFile) {
        return urlApkFile.substring(urlApkFile.lastIndexOf("/") + 1);
    }

    /**
     * Walks every installed package's content providers and returns the authority of the first one
     * whose read or write permission equals the given permission. Returns null for a null
     * permission or when nothing matches. The result depends on the order PackageManager lists
     * packages.
     */
    private String getAuthorityFromPermission(final Context context,
                                              String permission) {

        if (permission == null)
            return null;

        List<PackageInfo> packInfos = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission))
                            return provider.authority;
                        if (permission.equals(provider.writePermission))
                            return provider.authority;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chooses where downloaded apks go, based on the current free space, so two calls can return
     * different folders if space changes in between.
     */
    final String getDownLoadApkPath() {
        String storageDir = Environment.getExternalStorageDirectory().toString();
        // Shifting right by 20 divides by 1,048,576, turning the byte count into whole megabytes.
        final long sdFreeSpace = ApkHelper.freeSpaceOf(storageDir) >> 20;

        String path = null;

        // More than 20 MB free uses the hidden external folder; 20 MB or less falls back to the
        // app's data directory. Example: 25 MB free gives "<sd>/.<package>/apk".
        if (sdFreeSpace > 20) {
            path = (new StringBuffer(storageDir)).append(File.separator).append(".")
                    .append(getPackageName()).append(File.separator).append("apk").toString();
        } else {
            final String rootDir = (new StringBuffer("/data/data/")).append(getPackageName())
                    .append(File.separator).append("apk").toString();
            path = rootDir;
        }

        return path;
    }

    /**
     * Parses the stored update string into an UpdateInfo, or returns null when nothing is stored.
     * The format is key=value pairs separated by ';'. Example:
     * "type=apk;force=true;version=107;size=2048" gives type "apk", force true, version "107",
     * size "2048", and null url and md5.
     */
    private UpdateInfo getUpdateInfo() {
        UpdateInfo updateInfo = null;

        SharedPreferences updateInfoP;

        // MODE_MULTI_PROCESS from Honeycomb onward makes the file re-read on access, so values
        // written by another process are seen.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            updateInfoP = getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
        } else {
            updateInfoP = getSharedPreferences("updateInfo",
                    Context.MODE_MULTI_PROCESS);
        }

        String updateStr = updateInfoP.getString("updateInfoOpen", "");

        Log.d(TAG, "getUpdateInfo():updateStr = " + updateStr);

        if (updateStr != null && updateStr.length() > 0) {
            String type = null;
            boolean force = false;
            String url = null;
            String version = null;
            String size = null;
            String md5 = null;

            // 解析type字段
            int index = updateStr.indexOf("type=");
            if (index < 0) {
                type = null;
            } else {
                // The separator is searched from the key's position, so a value runs to the next
                // ';' or to the end when it is the last pair.
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    type = updateStr.substring(index + 5);
                } else {
                    type = updateStr.substring(index + 5, index2);
                }
            }

            // 解析force字段
            index = updateStr.indexOf("force=");
            if (index < 0) {
                force = false;
            } else {
                // force becomes true only for the exact text "true"; any other value, or a missing
                // key, leaves it false.
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    String forceContent = updateStr.substring(index + 6);
                    if (forceContent.equals("true")) {
                        force = true;
                    }
                } else {
                    String forceContent = updateStr.substring(index + 6, index2);
                    force = forceContent.equals("true");
                }
            }

            // 解析url字段
            index = updateStr.indexOf("url=");
            if (index < 0) {
                url = null;
            } else {
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    url = updateStr.substring(index + 4);
                } else {
                    url = updateStr.substring(index + 4, index2);
                }
            }

            // 解析version字段
            index = updateStr.indexOf("version=");
            if (index < 0) {
                version = null;
            } else {
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    version = updateStr.substring(index + 8);
                } else {
                    version = updateStr.substring(index + 8, index2);
                }
            }

            // 解析size字段
            index = updateStr.indexOf("size=");
            if (index < 0) {
                size = null;
            } else {
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    size = updateStr.substring(index + 5);
                } else {
                    size = updateStr.substring(index + 5, index2);
                }
            }

            // 解析md5字段
            index = updateStr.indexOf("md5=");
            if (index < 0) {
                md5 = null;
            } else {
                int index2 = updateStr.indexOf(INFO_SEPERATOR, index);
                if (index2 == -1) {
                    md5 = updateStr.substring(index + 4);
                } else {
                    md5 = updateStr.substring(index + 4, index2);
                }
            }

            // Every field except force may be null here, and callers such as onCreate dereference
            // type.
            updateInfo = new UpdateInfo(type, force, url, version, size, md5);
        }

        return updateInfo;
    }

    /**
     * On a crash report for a running game, reads the game id from the "runningGameId" extra and
     * looks up its config. If the saved file's MD5 matches none of the known MD5s, it deletes both
     * the config and the saved file.
     */
    void handleThirdCrash(Intent intent) {
        String currentGameId = null;

        if (intent != null) {
            currentGameId = intent.getStringExtra("runningGameId");
        }

        Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId);

        final ConfigStore store = ConfigStore.getInstance();
        final Map<String, ConfigEntry> cfgs = store.collectGameConfigs();

        if (currentGameId != null && cfgs.containsKey(currentGameId)) {
            final ConfigEntry detail = cfgs.get(currentGameId);

            if (detail != null && detail.savePath != null) {
                String fileMd5 = ApkHelper.fileMd5(detail.savePath);

                // Requires at least one reference MD5. A null reference never equals the file
                // hash, so only the non-null ones can keep the files.
                if (fileMd5 != null && (detail.newMd5 != null || detail.diffMd5 != null || detail.oldMd5 != null) && !fileMd5.equals(detail.newMd5)
                        && !fileMd5.equals(detail.diffMd5) && !fileMd5.equals(detail.oldMd5)) {
                    Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId + ", detail.newMd5=" + detail.newMd5
                            + ", detail.diffMd5=" + detail.diffMd5 + ", fileMd5=" + fileMd5);
                    new File(detail.configPath).delete();
                    new File(detail.savePath).delete();
                }
            }
        }

        Log.d(TAG, "handleThirdCrash end");
    }

    /**
     * Codes sent from this class: 1 on a fresh launch, 2 on resume after saved or paused state, 3
     * on pause, and 4 on destroy.
     */
    private void notifyState(int state) {
        gameSdk.notifyState(state);
    }

    /**
     * Decides what to do with an offered update. An existing valid finished download leads to the
     * install dialog. A running download is restarted and its progress shown. Otherwise the
     * download state is cleared and a new download starts, directly or after a prompt.
     */
    final void showDownLoadDialog(final String type, final String version,
                                  final String url, final int intSize, final boolean isNeedUpdate, final String md5) {
        this.isNeedUpdate = isNeedUpdate;
        SharedPreferences downLoadInfoP = getSharedPreferences("kxqp",
                Context.MODE_MULTI_PROCESS);
        // Download progress recorded in shared preferences: "finished", "downloading", or absent.
        String status = downLoadInfoP.getString("apkDownloadStatus", "");

        String sPackageName = getPackageName();
        // Both the path and the File call getDownLoadApkPath separately, which re-measures free
        // space each time.
        String apkPath = getDownLoadApkPath() + File.separator
                + getApkName(url);
        File apk = new File(getDownLoadApkPath() + File.separator
                + getApkName(url));
        if (apk.exists()) {
            if (status.equals("finished")) {
                // The install dialog appears only for type "apk". Other valid finished downloads
                // return without any dialog.
                if (checkApkIsOk(type, apkPath, md5, version)) {
                    if (type.equals("apk")) {
                        showInstallDialog(type, version, url, intSize, isNeedUpdate, md5);
                    }
                    return;
                } else {
                    // A finished file that fails the MD5 or version check is deleted, and a fresh
                    // download follows below.
                    apk.delete();
                }
            } else if (status.equals("downloading")) {
                // downLoadNewApk already shows its own progress dialog. The check below re-shows
                // one for forced updates only if none is showing.
                downLoadNewApk(url, md5, type, version);
                if (isNeedUpdate) {
                    if (downloadProgress == null || !downloadProgress.isShowing()) {
                        int id_downloading_new_ver = getResources().getIdentifier(
                                "downloading_new_ver", "string", sPackageName);
                        int id_please_wait = getResources().getIdentifier("please_wait",
                                "string", sPackageName);

                        downloadProgress = ProgressDialog.show(this, getResources()
                                        .getString(id_downloading_new_ver),
                                getResources().getString(id_please_wait), false, false);

                    }
                }
                return;
            }
        }

        downLoadInfoP = getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS);
        // clear() wipes every key in this file, including the download status, before a new
        // download begins.
        downLoadInfoP.edit().clear().commit();

        // Zip and "main" types, and anything under 1 MiB, download without asking. Example:
        // intSize 500000 goes straight to downLoadNewApk.
        if (type.equals("zip") || type.equals("main") || intSize < (1024 * 1024)) {
            downLoadNewApk(url, md5, type, version);
        } else {
            SharedPreferences promptP = getSharedPreferences("prompt",
                    Context.MODE_PRIVATE);
            boolean sdkUpdate = promptP.getBoolean("sdkUpdate", false);
            // Once the user chose not to be prompted, message 21 is posted after 50 ms instead of
            // showing the dialog.
            if (sdkUpdate) {
                Message msg = handler.obtainMessage();
                msg.what = 21;
                handler.sendMessageDelayed(msg, 50);
                return;
            }

            DialogBuilder builder = new DialogBuilder(this);


            final String packageName = getPackageName();
            final int forceSizeId = getResources().getIdentifier(
                    "update_available_force_update_hint_size", "string", packageName);
            final int normalSizeId = getResources().getIdentifier(
                    "update_available_update_hint_size", "string", packageName);

            // Byte size shown in MiB: 3145728 bytes formats as 3.0.
            String forceSize = String.format(getResources().getString(forceSizeId),
                    ((float) intSize) / 1024.0 / 1024.0);
            String normalSize = String.format(getResources().getString(normalSizeId),
                    ((float) intSize) / 1024.0 / 1024.0);

            builder.message = isNeedUpdate ? forceSize : normalSize;

            int id_update_available = getResources().getIdentifier(
                    "update_available", "string", packageName);
            builder.title = getResources().getString(id_update_available);

            // Only non-forced updates get the "next_no_prompt" button, added before the OK button.
            if (!isNeedUpdate) {
                int id_button_next = getResources().getIdentifier("next_no_prompt",
                        "string", packageName);
                builder.setPositiveButton(getResources().getString(id_button_next),
                        new SkipPromptListener(this));
            }

            int id_button_ok = getResources().getIdentifier("button_ok", "string",
                    packageName);
            builder.setPositiveButton(getResources().getString(id_button_ok),
                    new UpdateConfirmListener(this, url, md5, type,
                            version));

            // Forced updates offer quitting the game; optional ones offer cancel.
            if (isNeedUpdate) {
                int id_quit_game = getResources().getIdentifier("quit_game",
                        "string", packageName);
                builder.setNegativeButton(getResources().getString(id_quit_game),
                        new ExitDialogListener(this));
            } else {
                int id_button_cancel = getResources().getIdentifier(
                        "button_cancel", "string", packageName);
                builder.setNegativeButton(getResources().getString(id_button_cancel),
                        new UpdateCancelListener(this));
            }

            final Dialog dialogs = builder.create();


            // The key listener receives the forced flag so it can treat keys differently for
            // forced updates.
            dialogs.setOnKeyListener(new ForceUpdateKeyListener(this, isNeedUpdate));
            dialogs.show();

        }

    }

    final void showErrorQuitDialog(String title, String msg) {
        // Built once and cached, so the title and message from the first call are kept for every
        // later call.
        if (errorQuitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);

            final String packageName = getPackageName();
            final int idYes = getResources().getIdentifier(
                    "exit_dialog_yes", "string", packageName);

            builder.setPositiveButton(getResources().getString(idYes), new ExitDialogListener(this));

            errorQuitDialog = builder.create();
        }

        // Not shown twice, and not shown while the activity is finishing.
        if (errorQuitDialog.isShowing() == false && !isFinishing()) {
            errorQuitDialog.show();
        }
    }


    final void showExitDialog() {
        // Cached like the error dialog. The positive button exits and the negative one cancels.
        if (exitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int id_message = getResources().getIdentifier("exit_dialog_titile", "string",
                    getPackageName());
            builder.setMessage(getResources().getString(id_message));

            int id_hint = getResources().getIdentifier("hint", "string",
                    getPackageName());
            builder.setTitle(getResources().getString(id_hint));

            int id_button_yes = getResources().getIdentifier("exit_dialog_yes",
                    "string", getPackageName());
            builder.setPositiveButton(getResources().getString(id_button_yes),
                    new ExitDialogListener(this));

            int id_button_no = getResources().getIdentifier("exit_dialog_no",
                    "string", getPackageName());
            builder.setNegativeButton(getResources().getString(id_button_no),
                    new ExitCancelListener(this));

            exitDialog = builder.create();
        }

        if (exitDialog.isShowing() == false && !isFinishing()) {
            exitDialog.show();
        }
    }

    /**
     * Built fresh on every call. The confirm listener receives the URL, from which the apk name is
     * derived.
     */
    final void showInstallDialog(final String type, final String version, final String url,
                                 final int intSize, final boolean isNeedUpdate, final String md5) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String packageName = getPackageName();
        final int forceInstallId = getResources().getIdentifier(
                "update_available_force_update_hint", "string", packageName);
        final int normalInstallId = getResources().getIdentifier(
                "update_available_update_hint", "string", packageName);

        builder.setMessage(isNeedUpdate ? getResources().getString(forceInstallId)
                : getResources().getString(normalInstallId));

        int id_update_available = getResources().getIdentifier(
                "update_available", "string", packageName);
        builder.setTitle(getResources().getString(id_update_available));

        builder.setOnKeyListener(new ForceUpdateKeyListener(this, isNeedUpdate));

        int id_button_ok = getResources().getIdentifier("button_ok", "string", packageName);
        builder.setPositiveButton(getResources().getString(id_button_ok),
                new InstallConfirmListener(this, url));

        if (isNeedUpdate) {
            int id_quit_game = getResources().getIdentifier("quit_game",
                    "string", packageName);
            builder.setNegativeButton(getResources().getString(id_quit_game),
                    new ExitDialogListener(this));
        } else {
            int id_button_cancel = getResources().getIdentifier(
                    "button_cancel", "string", packageName);
            builder.setNegativeButton(getResources().getString(id_button_cancel),
                    new UpdateCancelListener(this));
        }

        // The builder is prepared, but nothing is shown when the activity is already finishing.
        if (isFinishing()) {
            return;
        }

        Dialog dlg = builder.create();
        // A touch outside the dialog does not dismiss it; keys go through the forced-update
        // listener set above.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    final void showLoadingProgress(final boolean isFirstStart) {
        // Runs at most once per instance, because the thread field stays set, and only when the
        // reflected progress-bar switch is on.
        if (mProgressThread == null && SHOW_PROGRESS_BAR) {
            String sPackName = getPackageName();
            int idFirstScene = getResources().getIdentifier("first_start", "layout", sPackName);
            int idTextFirst = getResources().getIdentifier("text_first", "id", sPackName);
            int idFirstTip = getResources().getIdentifier(isFirstStart ? "first_time_start" : "loading_pls_wait", "string", sPackName);
            FIRST_READY_TIME = isFirstStart ? 8 : 4;

            int idBar = getResources().getIdentifier("firstProgressBar", "id", sPackName);

            // Replaces the whole content view with the "first_start" layout before looking up its
            // text and bar views.
            setContentView(idFirstScene);
            firstText = (TextView) findViewById(idTextFirst);
            firstText.setText(idFirstTip);

            firstProgressBar = (ProgressBar) findViewById(idBar);
            // The progress total comes from the layout's own bar maximum, overriding the default
            // of 300.
            totalFirstProgress = firstProgressBar.getMax();

            // The progress runnable runs on its own thread and reads the fields set just above.
            mProgressThread = new Thread(new ProgressRunnable(this));
            mProgressThread.start();
        }
    }

    final void showNoNetworkDialog() {
        // Any earlier warning is cancelled, so repeated calls leave only the newest dialog
        // visible.
        if (networkWarning != null) {
            networkWarning.cancel();
        }

        final String packageName = getPackageName();
        final int errorId = getResources().getIdentifier(
                "network_error", "string", packageName);
        final int enableAccessId = getResources().getIdentifier("enable_internet_access",
                "string", packageName);
        final int enableNowId = getResources().getIdentifier("enable_now",
                "string", packageName);
        final int quitGameId = getResources().getIdentifier("quit_game",
                "string", packageName);

        networkWarning = new AlertDialog.Builder(this).setTitle(getResources().getString(errorId))
                .setMessage(getResources().getString(enableAccessId))
                .setPositiveButton(getResources().getString(enableNowId), new EnableNetworkListener(this))
                .setNegativeButton(getResources().getString(quitGameId), new ExitDialogListener(this))
                .create();
        networkWarning.show();
    }

    final void showNotEnoughSpaceDialog(long size) {
        // Cached after the first call, so the size and the storage label from that first call are
        // what is shown.
        if (notEnoughSpaceDialog == null) {
            // Decides whether the message names the SD card or the phone storage.
            boolean isSdAvailable = ApkHelper.isExternalStorageMounted();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            int id = getResources().getIdentifier("not_enought_space",
                    "string", getPackageName());
            builder.setTitle(getResources().getString(id));

            int strId = getResources().getIdentifier("storage_space_requirement",
                    "string", getPackageName());

            int sdId = getResources().getIdentifier("storage_sd",
                    "string", getPackageName());

            int phoneId = getResources().getIdentifier("storage_phone",
                    "string", getPackageName());

            // The size argument is bytes, formatted as MiB: 52428800 shows as 50.0.
            builder.setMessage(String.format(getResources().getString(strId), ((float) size) / 1024.0
                    / 1024.0, isSdAvailable ? getResources().getString(sdId) : getResources()
                    .getString(phoneId)));

            int id_button_yes = getResources().getIdentifier("exit_dialog_yes",
                    "string", getPackageName());
            builder.setPositiveButton(getResources().getString(id_button_yes),
                    new ExitDialogListener(this));

            notEnoughSpaceDialog = builder.create();
        }

        if (notEnoughSpaceDialog.isShowing() == false && !isFinishing()) {
            notEnoughSpaceDialog.show();
        }
    }


    /**
     * Reports that a download failed for lack of space. A force value of "0" adds a skip button,
     * and the dialog is cached after creation.
     */
    private void showNotEnoughSpaceErrorDialog(long size, String force) {
        if (notEnoughSpaceErrorDialog == null) {


            DialogBuilder builder = new DialogBuilder(this);
            final String packageName = getPackageName();

            int id = getResources().getIdentifier("not_enought_space",
                    "string", packageName);
            builder.title = getResources().getString(id);

            id = getResources().getIdentifier("space_not_enough_error",
                    "string", packageName);

            builder.message = getResources().getString(id);

            if (force.equals("0")) {
                int id_button_next = getResources().getIdentifier("next_no_prompt",
                        "string", packageName);
                builder.setPositiveButton(getResources().getString(id_button_next),
                        new SpaceSkipListener(this));
            }

            int id_button_yes = getResources().getIdentifier("exit_dialog_yes",
                    "string", packageName);
            builder.setPositiveButton(getResources().getString(id_button_yes),
                    new SpaceErrorOkListener(this, force));

            notEnoughSpaceErrorDialog = builder.create();
            // Not cancelable, so the back key is left to the key listener below.
            notEnoughSpaceErrorDialog.setCancelable(false);

            notEnoughSpaceErrorDialog.setOnKeyListener(new SpaceErrorKeyListener(this));

        }

        if (notEnoughSpaceErrorDialog.isShowing() == false && !isFinishing()) {
            notEnoughSpaceErrorDialog.show();
        }
    }



    /**
     * Starts the loading animator activity, blocks the calling thread for 800 ms, then broadcasts
     * a "download" request carrying the config. An interrupted sleep is ignored.
     */
    final void switchToDload(final ConfigEntry detail) {
        startActivity(new Intent(this, LoadingTextAnimator.class));
        try {
            Thread.sleep(800);
        } catch (Exception e) {

        }

        String action = getPackageName() + ".action.MxtctDbqct.Download";
        Intent intent = new Intent(action);
        intent.putExtra("detail", detail);
        intent.putExtra("dlType", "download");
        sendBroadcast(intent);
    }

    /**
     * Same sequence as switchToDload, but it starts the animator in a new task and sends both the
     * local and the remote config with type "update".
     */
    final void switchToUpdate(final ConfigEntry localDetail, final ConfigEntry remoteDetail) {
        Intent intent = new Intent(this, LoadingTextAnimator.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        try {
            Thread.sleep(800);
        } catch (Exception e) {

        }

        String action = getPackageName() + ".action.MxtctDbqct.Download";
        Intent broadcast = new Intent(action);
        broadcast.putExtra("detail", remoteDetail);
        broadcast.putExtra("localDetail", localDetail);
        broadcast.putExtra("dlType", "update");
        sendBroadcast(broadcast);
    }

    final void unbindBG() {
        // Unbinds only once the service reference is also set. If it never was, the connection
        // stays and bindBG will not bind again.
        if (mDownloadSrvConn != null && downloadService != null) {
            getApplicationContext().unbindService(mDownloadSrvConn);
            mDownloadSrvConn = null;
            downloadService = null;
        }
    }

    /**
     * Sends the legacy launcher broadcast that places a home-screen shortcut to this activity,
     * using the app label and icon, with duplicates disallowed. Any exception ends the attempt
     * silently.
     */
    public void addShortCut() {

        try {
            Intent shortcutIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");

            PackageManager pm = null;
            ApplicationInfo appInfo = null;
            try {
                pm = getApplicationContext().getPackageManager();
                appInfo = pm.getApplicationInfo(getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }

            // If the application info lookup failed, appInfo is null, and this call throws into
            // the outer catch, so no shortcut is sent.
            String title = (String) pm.getApplicationLabel(appInfo);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

            // If the icon lookup fails, it stays 0.
            int iconRes = 0;
            try {
                iconRes = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
            } catch (Exception e) {
            }
            shortcutIntent.putExtra("duplicate", false);
            Intent.ShortcutIconResource iRes = Intent.ShortcutIconResource
                    .fromContext(this, iconRes);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iRes);
            Intent launcherIntent = new Intent("android.intent.action.MAIN");
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setClass(this, CoActivity.class);
            String currentLauncherPackage = getLauncherPackageName(this);
            Log.d("addShortCut", "addShortCut currentLauncherPackage:" + currentLauncherPackage);
            // Two specific launcher packages are skipped and receive no shortcut broadcast.
            if (currentLauncherPackage.equals("com.sec.android.app.twlauncher")
                    || currentLauncherPackage.equals("com.htc.launcher")) {
                return;
            }
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
            sendBroadcast(shortcutIntent);

        } catch (Exception e) {

        }


    }


    /**
     * Deletes depth-first because File.delete only removes empty directories. A plain file has no
     * children and is deleted directly, and a missing path simply fails to delete.
     */
    public void delFile(String strPath) {

        File f = new File(strPath);
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delFile(child.getPath());
            }
        }
        f.delete();
    }

    /**
     * Resolves the HOME intent to find the default launcher package.
     */
    public String getLauncherPackageName(Context context) {
        // 通过 resovleInfo 获取系统当前界面
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        // No resolved activity gives an empty string.
        if (res.activityInfo == null) {
            // 应该不会发生，除非未装 Launcher！
            return "";
        }
        // 如果是 android，则是没有指定 home
        if (res.activityInfo.packageName.equals("android")) {
            return "";
        } else {
            return res.activityInfo.packageName;
        }
    }


    /**
     * Looks in the launcher's favorites provider for an entry titled with this app's name. The
     * provider authority is found through the launcher read-settings permission.
     */
    public boolean isAddShortCut() {

        try {
            String authority = getAuthorityFromPermission(this, "com.android.launcher.permission.READ_SETTINGS");
            String url = "content://" + authority + "/favorites?notify=true";
            ContentResolver resolver = getContentResolver();
            Cursor cursor = null;
            int id = getResources().getIdentifier("app_name",
                    "string", getPackageName());
            cursor = resolver.query(Uri.parse(url), new String[]{"title",
                            "iconResource"}, "title=?",
                    new String[]{getString(id).trim()}, null

            );
            // Any matching row counts as an existing shortcut.
            if (cursor != null && cursor.moveToFirst()) {

                Log.d("CoActivity", "isAddShortCut 1");
                cursor.close();

                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Exception e) {
            Log.d("CoActivity", "isAddShortCut 2");
            // Any failure is reported as true, which tells callers the shortcut already exists.
            return true;
        }
    }


    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the whole startup in one block: preferences, reflected switches, SDK init, launch
        // state, cleanup, receivers, then the check of extracted game resources against the config
        // bundled in the package.
        final ApkHelper helper = ApkHelper.getInstance();

        boolean isFirstStart = false;

        Log.d(TAG, "onCreate starts here savedInstanceState=" + savedInstanceState);

        // Path of the installed package file. It is both the source of the bundled config and the
        // input to extraction.
        final String inApkPath = getApplicationInfo().sourceDir;
        {
            SharedPreferences extractInfoP;

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                extractInfoP = getSharedPreferences("extractInfo", Context.MODE_PRIVATE);
            } else {
                extractInfoP = getSharedPreferences("extractInfo",
                        MODE_MULTI_PROCESS);
            }

            SharedPreferences gameInfoP;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                gameInfoP = getSharedPreferences("gameInfo", Context.MODE_PRIVATE);
            } else {
                gameInfoP = getSharedPreferences("gameInfo",
                        MODE_MULTI_PROCESS);
            }

            String sPackageName = getPackageName();

            super.onCreate(savedInstanceState);

            try {
                // Loads the class without initializing it and reads its two static booleans. Any
                // failure keeps the current values of the two switches.
                Class<?> clsActivity = Class.forName("com.open.sdk.DoActivity", false, getApplicationContext()
                        .getClassLoader());

                Field fldLaunchBg = clsActivity.getDeclaredField("SHOW_LAUNCH_BG");

                Field fldProgressBar = clsActivity.getDeclaredField("SHOW_PROGRESS_BAR");

                fldLaunchBg.setAccessible(true);
                fldProgressBar.setAccessible(true);

                SHOW_BACKGROUND = fldLaunchBg.getBoolean(null);
                SHOW_PROGRESS_BAR = fldProgressBar.getBoolean(null);
            } catch (Exception e) {
                Log.d(TAG, "SHOW_LAUNCH_BG  Exception");
                e.printStackTrace();
            }

            //add background for the scene of loading
            isFirstStart = extractInfoP.getBoolean("firstStartOpen", true);

            if (isFirstStart || SHOW_BACKGROUND) {


                int id_image = getResources().getIdentifier(
                        "main_background_normal", "drawable", sPackageName);
                // The launch background is shown on a first start even when the reflected switch
                // is off.
                getWindow().setBackgroundDrawable(getResources().getDrawable(id_image));
            }
            gameSdk = GameApi.getInstance();

            // make sure context is set
            gameSdk.sdkInit(getApplicationContext(), "CCCCCCCC");

            // Read and reset at once, so a self-kill only affects this one launch.
            boolean selfKilled = gameInfoP.getBoolean("selfKill", false);
            gameInfoP.edit().putBoolean("selfKill", false).commit();
            // A fresh launch, or one after a self-kill, notifies state 1 and forgets the running
            // game. A recreated activity restores started and marks its state as saved, so
            // onResume takes the resume path.
            if (selfKilled || savedInstanceState == null) {
                // it is launched fresh, prestart
                notifyState(1);
                gameInfoP.edit().remove("runningGameId").commit();
            } else {
                started = savedInstanceState.getBoolean("started");
                mStateSaved = true;
            }


            // Both singletons get this activity before cleanup and extraction use them.
            helper.setActivity(this);
            configStore.setContext(this);

            checkOldApkAndDelete();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // All three receivers registered here are unregistered in onDestroy.
            IntentFilter downLoadIntentFilter = new IntentFilter();
            downLoadIntentFilter.addAction("com.open.sdk.download.finished");
            downLoadIntentFilter.addAction("com.open.sdk.download.progress");
            downLoadIntentFilter.addAction("com.open.sdk.download.error");
            registerReceiver(receiver, downLoadIntentFilter);

            IntentFilter stateIntentFilter = new IntentFilter();
            stateIntentFilter.addAction(sPackageName + ACTION_APP_STATE);
            registerReceiver(stateReceiver, stateIntentFilter);

            IntentFilter bgIntentFilter = new IntentFilter();
            bgIntentFilter.addAction(sPackageName + ".action.bindreq");
            bgIntentFilter.addAction(sPackageName + ".action.unbindreq");
            registerReceiver(bgReceiver, bgIntentFilter);

            // The helper's cache is enabled only on a first start; the flag is then cleared so
            // later launches are not first starts.
            helper.setCacheEnabled(isFirstStart);

            if (isFirstStart) {
                extractInfoP.edit().putBoolean("firstStartOpen", false).commit();
            }

            // Stays 0 without mounted external storage, which later forces extraction onto the
            // data partition.
            long sdFreeSpace = 0;

            if (ApkHelper.isExternalStorageMounted()) {
                String storageDir = Environment.getExternalStorageDirectory().toString();
                sdFreeSpace = ApkHelper.freeSpaceOf(storageDir);
            }

            inapk = configStore.parseInApkConfig(inApkPath);
            // With no bundled config, none of the extraction logic below runs.
            if (inapk != null) {
                ConfigEntry localConfig = null;
                // The extraction root and config file name recorded by an earlier run. The config
                // path is root + "3rd/config/" + name.
                String localRoot = extractInfoP.getString("resExtracted", null);
                String localName = extractInfoP.getString("components", "");
                if (localRoot != null && localName != null
                        && new File(localRoot + "3rd/config/" + localName).exists()) {
                    // already extracted, or cached
                    localConfig = ConfigStore.parseLocalConfig(localRoot + "3rd/config/"
                            + localName);
                }

                if (localConfig != null && localConfig.savePath != null) {
                    File localFile = new File(localConfig.savePath);
                    // if the old config mismatch, delete it
                    if (localFile.exists()
                            && (!inapk.gameId.equals(localConfig.gameId) || !inapk.gameLib
                            .equals(localConfig.gameLib)
                            || (inapk.version.equals(localConfig.version) && inapk.level
                            .equals(localConfig.level)) && inapk.size != localFile
                            .length()
                            && (inapk.size != localFile.length() + 128 || gameSdk.sdkAppCheck(localConfig.savePath) <= 0))) {
                        Log.d(TAG, "inapk info changed, old id=" + localConfig.gameId + ", gameLib="
                                + localConfig.gameLib + ", size=" + localFile.length());
                        new File(localRoot + "3rd/config/" + localName).delete();
                        localFile.delete();
                    }
                }

                // Searched only when no extraction was ever recorded: first the data directory,
                // then external storage.
                if (localRoot == null && localConfig == null) {
                    List<String> locations = new ArrayList<String>();
                    locations.add("/data/data/" + sPackageName + "/game_res/3rd/config/");
                    if (ApkHelper.isExternalStorageMounted()) {
                        locations.add(Environment.getExternalStorageDirectory().getPath() + "/."
                                + sPackageName + "/game_res/3rd/config/");
                    }
                    for (final String location : locations) {
                        File localDir = new File(location);
                        // find config file
                        if (localDir.exists()) {
                            Log.d(TAG, "searching config dir " + location);

                            File[] configFiles = localDir.listFiles(new CfgFilenameFilter(configStore));
                            for (File child : configFiles) {
                                String pathName = child.getPath();
                                localConfig = ConfigStore.parseLocalConfig(pathName);
                                // A config that fails to parse or points at a missing file is
                                // deleted.
                                if (localConfig == null || localConfig.savePath == null
                                        || !new File(localConfig.savePath).exists()) {
                                    child.delete();
                                    localConfig = null;
                                } else {
                                    // A config for another game is skipped but kept on disk.
                                    if (!inapk.gameId.equals(localConfig.gameId)) {
                                        localConfig = null;
                                        continue;
                                    }
                                    // check the apk name avail
                                    // check total length of extracted
                                    File localFile = new File(localConfig.savePath);
                                    // if the old config mismatch, delete it
                                    if (!inapk.gameId.equals(localConfig.gameId)
                                            || !inapk.gameLib.equals(localConfig.gameLib)
                                            || (Integer.parseInt(inapk.version) > Integer
                                            .parseInt(localConfig.version) && Integer
                                            .parseInt(inapk.level) >= Integer
                                            .parseInt(localConfig.level))
                                            || (Integer.parseInt(inapk.version) == Integer
                                            .parseInt(localConfig.version) && Integer
                                            .parseInt(inapk.level) > Integer
                                            .parseInt(localConfig.level))
                                            || (inapk.version.equals(localConfig.version)
                                            && inapk.level.equals(localConfig.level) && inapk.size != localFile
                                            .length())) {
                                        Log.d(TAG, "inapk info changed, old id=" + localConfig.gameId
                                                + ", gameLib=" + localConfig.gameLib + ", size="
                                                + localFile.length());
                                        child.delete();
                                        localFile.delete();
                                        localConfig = null;
                                        continue;
                                    } else {
                                        // The root keeps everything before "3rd/", for example
                                        // ".../game_res/". It is recorded so later launches skip
                                        // this search.
                                        localRoot = location.substring(0, location.indexOf("3rd/"));
                                        localName = child.getName();

                                        SharedPreferences.Editor editor = extractInfoP.edit();
                                        editor.putString("resExtracted", localRoot);
                                        editor.putString("components", localName);
                                        editor.putString("gid", localConfig.gameId);
                                        editor.commit();
                                        break;
                                    }
                                }
                            }
                        }
                        // Stops at the first location that yields a usable config.
                        if (localConfig != null) {
                            break;
                        }
                    }
                }

                // Main and sub channel numbers are joined as text. A change from the saved value
                // forces a re-extraction.
                String newChannel = String.valueOf(helper.getMainChannel())
                        + String.valueOf(helper.getSubChannel());
                String oldChannel = helper.readSavedChannel();
                // Extraction is needed when there is no usable local config, the file is missing,
                // the game id differs, the bundled version is newer, the same version has a higher
                // level, or the channel changed.
                if (localConfig == null
                        || localConfig.savePath == null
                        || !new File(localConfig.savePath).exists()
                        || !inapk.gameId.equals(localConfig.gameId)
                        || Integer.parseInt(inapk.version) > Integer.parseInt(localConfig.version)
                        || (Integer.parseInt(inapk.version) == Integer.parseInt(localConfig.version) && Integer
                        .parseInt(inapk.level) > Integer.parseInt(localConfig.level))
                        || (oldChannel != null && !newChannel.equals(oldChannel))) {
                    // not found, or old version, extract
                    updateInfo = getUpdateInfo();
                    // A pending update of type "apk" is discarded and removed from preferences
                    // before extracting.
                    if (updateInfo != null && updateInfo.type.equals("apk")) {
                        Log.d(TAG, "need refetch updateInfo");
                        SharedPreferences updateInfoP;
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            updateInfoP = getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
                        } else {
                            updateInfoP = getSharedPreferences("updateInfo",
                                    MODE_MULTI_PROCESS);
                        }
                        updateInfoP.edit().remove("updateInfoOpen").commit();
                        updateInfo = null;
                    }

                    // The old config and its file are deleted before re-extracting.
                    if (localRoot != null) {
                        try {
                            new File(localRoot + "3rd/config/" + localName).delete();
                            if (localConfig != null && localConfig.savePath != null) {
                                new File(localConfig.savePath).delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String dir = null;
                    long dataFreeSpace = 0;

                    // External storage must have more than the bundled size plus 1024 bytes free.
                    if (sdFreeSpace > (inapk.size + 1024)) {
                        dir = (new StringBuffer(Environment.getExternalStorageDirectory().toString()))
                                .append(File.separator).append(".").append(sPackageName)
                                .append(File.separator).toString();
                    }

                    if (dir == null) {
                        // not available in sd card, try to use data partition
                        final String LEAST_SPACE = "20";
                        dataFreeSpace = ApkHelper.freeSpaceOf("/data/");

                        // The data partition needs 20 MiB beyond the size. Example: a size of
                        // 30,000,000 bytes needs more than 50,971,520 bytes free.
                        if (dataFreeSpace > (1024 * 1024 * Integer
                                .parseInt(LEAST_SPACE) + inapk.size)) {
                            dir = (new StringBuffer("/data/data/")).append(sPackageName)
                                    .append(File.separator).toString();
                        }
                    }

                    Log.d(TAG, "sdFree=" + sdFreeSpace + ", dataFree=" + dataFreeSpace
                            + ", inapk.size=" + inapk.size);


                    if (dir != null) {
                        // Extraction always targets a "game_res/" folder under the chosen base.
                        dir = (new StringBuffer(dir)).append("game_res/").toString();
                        // extract
                        helper.markStarted();
                        // The helper is marked before the extraction thread starts. The loading
                        // view appears only on a first start.
                        new ExtractThread(helper, "extract", inApkPath, dir).start();
                        if (isFirstStart) {
                            showLoadingProgress(isFirstStart);
                        }
                    } else {
                        int flag = inapk.flag;

                        // When flag bit 0x2000 is set, nothing is extracted and no space dialog
                        // appears.
                        if ((flag & 0x2000) == 0) {
                            showNotEnoughSpaceDialog(inapk.size);
                        }

                    }
                }
            }

        }
    }

    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Receivers, the running-game key and the state-4 notice share one try block, so an
        // exception in one step skips the steps after it.
        try {
            handler.removeCallbacks(mFinishCallBack);

            unregisterReceiver(receiver);

            unregisterReceiver(bgReceiver);

            unregisterReceiver(stateReceiver);

            getSharedPreferences("gameInfo", ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).edit().remove("runningGameId").commit();

            notifyState(4);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The SDK decides first whether prestarting is allowed; the checks below can only turn it
        // off.
        boolean atonce = gameSdk.allowPreStart();

        SharedPreferences updateOpen = getSharedPreferences("shell", ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS));
        // While a shell update is pending, prestart is off. The flag is cleared only once the
        // shell jar exists.
        if (updateOpen.getBoolean("updating", false)) {
            String shellJar = (new StringBuffer("/data/data/")).append(getPackageName())
                    .append("/.platformcache/tmp/shell/shell.jar").toString();
            if (new File(shellJar).exists()) {
                updateOpen.edit().remove("updating").commit();
            }
            atonce = false;
        }

        // restart it, if it has not been stopped
        final SharedPreferences extractOpen = getSharedPreferences("extractInfo",
                ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
        String name = extractOpen.getString("components", null);
        // if ready is not used after the last successful startup, don't use it
        // again after destroy
        if (atonce && name != null) {
            List<String> locations = new ArrayList<String>();
            if (ApkHelper.isExternalStorageMounted()) {
                locations.add(Environment.getExternalStorageDirectory().getPath() + "/."
                        + getPackageName() + "/game_res/3rd/ready/config/" + name);
            }
            locations.add("/data/data/" + getPackageName() + "/game_res/3rd/ready/config/" + name);
            for (String location : locations) {
                if (new File(location).exists()) {
                    Log.d(TAG, "ready exists: " + location);
                    atonce = false;
                    break;
                }
            }
        }

        if (atonce) {
            // prestart the last started game
            String localRoot = extractOpen.getString("resExtracted", null);
            // Prestarts the last extracted game if its file exists, or else the bundled copy.
            // Otherwise prestart is cancelled.
            final ConfigEntry detail = ConfigStore.parseLocalConfig(localRoot + "3rd/config/" + name);

            if (detail != null && new File(detail.savePath).exists()) {
                gameSdk.preStart(detail.savePath);
            } else if (inapk != null && new File(inapk.savePath).exists()) {
                gameSdk.preStart(inapk.savePath);
            } else {
                atonce = false;
            }
        }

        Log.d(TAG, "onDestroy cache=" + atonce);
        // Without a prestart, a version check service is started with "check" set, and the whole
        // process is killed.
        if (!atonce) {
            Intent intent = new Intent(getPackageName() + ".action.gameverchk");
            intent.putExtra("check", true);
            startService(intent);
            android.os.Process.killProcess(android.os.Process.myPid());

        }
    }

    // ------------------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back posts message 4 and releases the activity from the helper.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Message msg = new Message();
            msg.what = 4;
            handler.sendMessage(msg);
            ApkHelper.getInstance().releaseActivity();
        }
        // False is returned for every key, reporting it as unhandled.
        return false;
    }

    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "paused...");

        // A finish queued by onResume must not run while the activity is in the background.
        handler.removeCallbacks(mFinishCallBack);

        // Only while the helper reports not started and the activity is not finishing: notify
        // state 3 and schedule the pause callback in 3 s.
        if (!ApkHelper.getInstance().isStarted() && !isFinishing()) {
            notifyState(3);

            handler.removeCallbacks(mFinishCallBack);
            handler.removeCallbacks(mPauseCallback);
            handler.postDelayed(mPauseCallback, 3000);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume started=" + started
                + ", mStateSaved=" + mStateSaved
                + ", mStatePaused=" + mStatePaused);

        // The first resume reads update info, checks for a recorded download space error, then
        // starts the launch thread.
        if (!started) {
            started = true;
            updateInfo = getUpdateInfo();
            // The download error and its size and force values come from the "downloadError"
            // preferences.
            int dlError = getSharedPreferences("downloadError", Context.MODE_PRIVATE).getInt("spaceError", 0);
            if (dlError == 1) {
                long size = getSharedPreferences("downloadError", Context.MODE_PRIVATE).getLong("size", 0);
                String forceUpdate = getSharedPreferences("downloadError", Context.MODE_PRIVATE).
                        getString("forceUpdate", "");
                boolean spaceErrorPrompt = getSharedPreferences("prompt", Context.MODE_PRIVATE).
                        getBoolean("spaceError", false);
                Log.d(TAG, "dlError:" + dlError + " size:" + size + " forceUpdate" + forceUpdate + "spaceErrorPrompt" + spaceErrorPrompt);
                // With no space error prompt recorded, a positive size, and no game folder that
                // can hold it, the space error dialog is shown and the launch is skipped. Because
                // started is already true, later resumes take the other branch.
                if (spaceErrorPrompt == false && size > 0) {
                    String dir = configStore.getAvailableGameDir(size);
                    if (dir == null) {
                        Log.d(TAG, "space not enough");
                        showNotEnoughSpaceErrorDialog(size, forceUpdate);
                        return;
                    }
                }
            }
            GameLaunchThread gameLaunchThread = new GameLaunchThread(this);
            gameLaunchThread.start();
        } else {
            // After saved or paused state, notify state 2 and finish after 200 ms; otherwise
            // finish after 10 s if the activity stays in front.
            if (mStateSaved || mStatePaused) {
                notifyState(2);
                handler.postDelayed(mFinishCallBack, 200);
            } else {
                handler.postDelayed(mFinishCallBack, 10000);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving started lets a recreated instance skip the one-time launch in onResume.
        outState.putBoolean("started", started);
        mStateSaved = true;
        handler.removeCallbacks(mPauseCallback);
        // Replaces any pending pause callback with one that runs after 100 ms.
        handler.postDelayed(mPauseCallback, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    public void showTips(String tips) {
        // A single toast is reused, so rapid calls replace the text instead of queuing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, tips, Toast.LENGTH_SHORT);
        } else {
            toast.setText(tips);
        }
        toast.show();
    }

    public void startThirdPartyGame() {
        final ConfigStore store = ConfigStore.getInstance();
        store.setContext(this);
        // The starter thread receives the store after its context is set to this activity.
        Thread starter = new ThirdPartyStarter(this, store);
        starter.start();
    }

    public void startThirdPartyGame(Intent intent) {
        // Reads the game path from the "extra.apk.path" extra.
        String path = intent.getStringExtra("extra.apk.path");
        startThirdPartyGame(path);
    }

    public void startThirdPartyGame(ConfigEntry detail) {
        String path = detail.savePath;
        startThirdPartyGame(path);
    }

    public void startThirdPartyGame(String path) {
        // Passes the helper's update info for this path to the SDK when starting the game.
        gameSdk.startApp(path, ApkHelper.getInstance().getUpdateInfo(path));

        // Records the running game id. onCreate on a fresh launch and onDestroy both remove this
        // key.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            getSharedPreferences("gameInfo", Context.MODE_PRIVATE).edit().putString("runningGameId", "20000").commit();
        } else {
            getSharedPreferences("gameInfo", Context.MODE_MULTI_PROCESS).edit()
                    .putString("runningGameId", "20000").commit();
        }
    }

}
