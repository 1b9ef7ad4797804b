/*
 * Reads build and distribution values of the running app: the version code from package info, the
 * MainChId, SubChId and OTAVersion integers from the manifest metadata, and a storage root path.
 * Static methods take a Context on each call. The instance methods read the same metadata through
 * a context stored with setContext on the lazily created object from getIntance. getAllInfos
 * gathers the static values as strings into one map. The metadata getters fall back to 0 when the
 * package or its metadata bundle is missing.
 */
package com.open.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String PLATFORM_DIR = "tmp";
    private static final String TAG = "BuildInfo";
    public static BuildInfo instance;
    private Context mContext;
    private boolean hasSD;

    static {
        BuildInfo.instance = null;
    }

    private BuildInfo() {
        mContext = null;
        hasSD = false;
        // hasSD is captured once here, from whether external storage reports mounted, and is not
        // refreshed later.
        hasSD = Environment.getExternalStorageState().equals("mounted");
    }

    public static Map getAllInfos(Context context) {
        // vername and otaver end up holding the same text, since getVersionName formats the OTA
        // version; platform is always "1".
        HashMap infos = new HashMap();
        infos.put("platform", "1");
        infos.put("vername", BuildInfo.getVersionName(context));
        infos.put("vercode", String.valueOf(BuildInfo.getVersionCode(context)));
        infos.put("apkmainch", String.valueOf(BuildInfo.getApkMainCh(context)));
        infos.put("apksubch", String.valueOf(BuildInfo.getApkSubCh(context)));
        infos.put("otaver", String.valueOf(BuildInfo.getOTAVersion(context)));
        return ((Map) infos);
    }

    public static int getApkMainCh(Context context) {
        int mainCh = 0;
        try {
            // Asks for the application info with its metadata bundle. A key absent from the bundle
            // reads as 0, and a package without any metadata leaves metaData null, whose
            // NullPointerException the catch turns into 0.
            mainCh = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getInt("MainChId");
        }
        catch (Exception e) {
        }

        return mainCh;
    }

    public static int getApkSubCh(Context context) {
        int subCh = 0;
        try {
            // Same lookup as getApkMainCh, for the SubChId key.
            subCh = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getInt("SubChId");
        }
        catch (Exception e) {
        }

        return subCh;
    }

    public static String getAppRootDir(Context context) {
        String packageName = context.getPackageName();
        // Uses a dot-prefixed folder on external storage when it is mounted, otherwise the app's
        // internal data path. For package a.b the result is either <external dir>/.a.b/ or
        // /data/data/a.b/, and both forms end with a slash.
        return (!Environment.getExternalStorageState().equals("mounted") ? "/data/data/" + packageName + "/" : Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/");
    }

    /**
     * Lazily creates the shared instance on first call; its context stays null until setContext is
     * called.
     */
    public static BuildInfo getIntance() {
        if (BuildInfo.instance == null) {
            BuildInfo.instance = new BuildInfo();
        }

        return BuildInfo.instance;
    }

    public static int getOTAVersion(Context context) {
        int otaVersion = 0;
        try {
            // Only a missing package or a missing metadata bundle is caught; both give 0.
            otaVersion = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getInt("OTAVersion");
        }
        catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        catch (NullPointerException e) {
        }

        return otaVersion;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // Reads versionCode from package info; it stays 0 if the package name is not found.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            // The result is the OTA version as decimal text, such as "0" when the metadata holds
            // none, not the manifest versionName.
            versionName = String.valueOf(BuildInfo.getOTAVersion(context));
            if (versionName == null) {
                versionName = "";
            }
            else if (versionName.length() <= 0) {
                versionName = "";
            }
        }
        catch (Exception e) {
        }

        return versionName;
    }

    // Logs total, free and usable space of the given path
    private void printDirSizeInfo(String path) {
        long freeSpace = 0;
        long usableSpace = 0;
        long totalSpace;
        File file = new File(path);
        if (file.exists()) {
            // API 9 and later read sizes straight from the File; older versions multiply StatFs
            // block counts by block size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                totalSpace = file.getTotalSpace();
                freeSpace = file.getFreeSpace();
                usableSpace = file.getUsableSpace();
            }
            else {
                try {
                    StatFs statFs = new StatFs(path);
                    int blockSize = statFs.getBlockSize();
                    int blockCount = statFs.getBlockCount();
                    int freeBlocks = statFs.getFreeBlocks();
                    // Casts to long before multiplying so large volumes do not overflow int:
                    // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, above the int limit
                    // of 2,147,483,647.
                    usableSpace = (long) statFs.getAvailableBlocks() * blockSize;
                    freeSpace = (long) freeBlocks * blockSize;
                    totalSpace = (long) blockCount * blockSize;
                }
                catch (Exception e) {
                    // If StatFs fails, free and total are logged as 0.
                    freeSpace = 0;
                    totalSpace = 0;
                }
            }

            Log.d("BuildInfo", "Path [" + path + "] info: total = " + totalSpace + ", free = " + freeSpace + ", usable = " + usableSpace);
        }
    }

    public int getApkMainCh() {
        int mainCh = 0;
        try {
            // Uses the stored context; if setContext was never called, the NullPointerException is
            // caught and logged, and 0 is returned.
            mainCh = this.mContext.getPackageManager().getApplicationInfo(this.mContext.getPackageName(), 128).metaData.getInt("MainChId");
        }
        catch (Exception e) {
            Log.d("BuildInfo", "getApkMainCh e:" + e);
        }

        return mainCh;
    }

    public int getApkSubCh() {
        int subCh = 0;
        try {
            subCh = this.mContext.getPackageManager().getApplicationInfo(this.mContext.getPackageName(), 128).metaData.getInt("SubChId");
        }
        catch (Exception e) {
            Log.d("BuildInfo", "getApkSubCh e:" + e);
        }

        return subCh;
    }

    public Context getContext() {
        return this.mContext;
    }

    public int getOTAVersion() {
        int otaVersion = 0;
        try {
            otaVersion = this.mContext.getPackageManager().getApplicationInfo(this.mContext.getPackageName(), 128).metaData.getInt("OTAVersion");
        }
        catch (Exception e) {
            Log.d("BuildInfo", "getOTAVersion e:" + e);
        }

        return otaVersion;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
