/*
 * Installs one process-wide handler for uncaught exceptions that records which game archive was
 * running and then ends the process. init must run first: it saves the previous default handler,
 * registers this instance and keeps the application context. On a crash the handler reads and
 * clears the current game path in the gameInfo preferences. It then parses that archive, updates
 * per-archive crash flags and counts, broadcasts an app-state intent and kills its own process.
 */
package com.obnotix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private String gamePackage;
    private String gameId;
    private String gameName;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Static and set before any work, so a second exception, from another thread or from inside
     * the handling code, only logs; nothing in this class resets it.
     */
    private static boolean handling = false;
    /**
     * Created eagerly when the class loads; getInstance returns this same object.
     */
    private static CrashHandler instance = new CrashHandler();

    private CrashHandler() {
        gamePackage = null;
        gameId = null;
        gameName = null;
        context = null;
        Log.d("GitCrashHandler", "CrashHandler");
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Must be called before a crash arrives; otherwise context is still null, the first
     * getSharedPreferences call throws, and the outer catch just logs and kills the process.
     */
    public final void init(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.context = context.getApplicationContext();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String apkInfo = null;
        if (!handling) {
            handling = true;
            try {
                Log.e("GitCrashHandler", "uncaughtException(): ex = " + (throwable != null ? throwable.toString() : "null"));
                // MODE_MULTI_PROCESS on API 11 and later, so the value written by another process
                // is seen.
                String uninstallFile = context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("currentGamePath", null);
                // Both current-game keys are removed right after the path is read, so they are
                // gone even if the later parsing or broadcast fails.
                context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameId").commit();
                context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGamePath").commit();
                // A null, empty or missing path skips the crash bookkeeping and the broadcast; the
                // process is still killed below.
                if (uninstallFile != null && uninstallFile.length() > 0 && new File(uninstallFile).exists()) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("platform_apps", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = null;
                    try {
                        // Asks for activity info; an unreadable archive gives null or throws, and
                        // both leave apkInfo null.
                        pi = pm.getPackageArchiveInfo(uninstallFile, PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (pi != null) {
                        ApplicationInfo applicationInfo = pi.applicationInfo;
                        // Points the parsed application info at the archive file on API 8 and
                        // later; only packageName is read from it afterwards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && applicationInfo != null) {
                            applicationInfo.sourceDir = uninstallFile;
                            applicationInfo.publicSourceDir = uninstallFile;
                        }
                        if (applicationInfo != null) {
                            // The key has the form packageName/versionName, for example pkg/1.0; a
                            // missing version name yields pkg/null.
                            apkInfo = applicationInfo.packageName + "/" + pi.versionName;
                        }
                    }
                    Log.e("GitCrashHandler", "uncaughtException(): apkInfo = " + apkInfo);
                    if (apkInfo != null) {
                        // Mark the crashed apk and count its crashes
                        if (sharedPreferences.getInt(apkInfo, -1) != 0) {
                            editor.putInt(apkInfo, 1);
                            editor.commit();
                            sharedPreferences = context.getSharedPreferences("platform_apps_count", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                            int count = sharedPreferences.getInt(apkInfo, 0);
                            sharedPreferences.edit().putInt(apkInfo, count + 1).commit();
                        }
                    }
                    // The action name is built from this app's own package; receivers get the
                    // archive path, the state and error codes as ints, and the throwable as a
                    // serializable extra.
                    Intent intent = new Intent(context.getPackageName() + ".action.appstate");
                    intent.putExtra("apk", uninstallFile);
                    intent.putExtra("state", 2);
                    intent.putExtra("error", 1);
                    intent.putExtra("exception", throwable);
                    context.sendBroadcast(intent);
                }
                // The process ends on both paths; when no previous handler was saved,
                // System.exit(0) follows the kill.
                if (defaultHandler != null) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } catch (Exception e2) {
                Log.d("GitCrashHandler", "e=" + e2);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            throwable.printStackTrace();
        } else {
            Log.d("GitCrashHandler", "uncaughtException already handled");
        }
    }
}
