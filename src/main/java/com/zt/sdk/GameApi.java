/*
 * Forwards a game platform's operations by reflection to a platform object whose classes are
 * looked up by name in the application's class loader. GameApi is a singleton: sdkInit stores the
 * context and, when the platform class cannot yet be resolved, runs extractSDK to place the
 * coreplat.jar and coreopen.jar files under the app's private .platformcache folder before asking
 * CoreApplication to load them. It then fetches the platform instance into mSdk and sends the init
 * action. Most public methods after that pack their arguments into an Object[] and call
 * sdkAction(int, Object[]) with one of the PLAT_ACTION codes, returning a default value if
 * anything fails. Version numbers that drive extraction come from a static info map fetched from
 * GHelpUtilBuild and refetched on each version query.
 */
package com.zt.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameApi {
    /**
     * Log tag used by extractSDK and sdkInit for their Log.d trace lines.
     */
    private static String TAG = "GameApi";

    /**
     * Public lifecycle codes 1 to 4 for callers; notifyState forwards whatever int it receives and
     * does not check it against these values.
     */
    public static final int ACTIVITY_STATE_TYPE_CREATE = 1 ;
	public static final int ACTIVITY_STATE_TYPE_RESUME = 2 ;
	public static final int ACTIVITY_STATE_TYPE_PAUSE = 3 ;
	public static final int ACTIVITY_STATE_TYPE_DESTROY = 4 ;	
	
    public static final String ACT_LBSDK = ".action.ACT_LBSDK";

    /**
     * The single GameApi instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static GameApi sInstance = null;
    /**
     * Raw map returned by GHelpUtilBuild.getAllInfos. It stays null until one fetch succeeds, and
     * a failed later fetch leaves the previous map in place. The version getters read string
     * values from it under the keys compver, currcompver, mainver and currmainver.
     */
    private static Map infoMaps = null;

    /**
     * Static context set by either sdkInit overload. Most forwarding methods return their default
     * at once while it is null, and it supplies the class loader used to look up the platform
     * classes.
     */
    private static Context mContext = null;
    /**
     * Platform instance returned by the static getInstance of the PTdk class; it is the receiver
     * of every sdkAction call made here. It is null until the second step of sdkInit succeeds, and
     * the forwarding methods that guard on it do nothing until then.
     */
    private Object mSdk = null;


    /**
     * Action codes passed as the int first argument of sdkAction, numbered 0 to 36. The platform
     * side dispatches on these numbers, so a renumbered or reordered constant would send a call to
     * a different operation.
     */
    private static final int PLAT_ACTION_INIT = 0;
    private static final int PLAT_ACTION_EXIT = 1;
    private static final int PLAT_ACTION_START_APP = 2;
    private static final int PLAT_ACTION_MAKE_APP_CACHE = 3;
    private static final int PLAT_ACTION_CLEAR_APP_DATA = 4;
    private static final int PLAT_ACTION_BACKUP_APP_DATA = 5;
    private static final int PLAT_ACTION_RESTORE_APP_DATA = 6;
    private static final int PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME = 7;
    private static final int PLAT_ACTION_IS_SUPPORTED = 8;
    private static final int PLAT_ACTION_GET_APP_DETAILS = 9;
    private static final int PLAT_ACTION_GET_LOCAL_LIST = 10;
    private static final int PLAT_ACTION_GET_SERVER_LIST = 11;
    private static final int PLAT_ACTION_GET_ALL_LIST = 12;
    private static final int PLAT_ACTION_DOWNLOAD_APP = 13;
    private static final int PLAT_ACTION_STOP_DOWNLOAD = 14;
    private static final int PLAT_ACTION_DOWNLOAD_APP_ICON = 15;
    private static final int PLAT_ACTION_REMOVE_APP = 16;
    private static final int PLAT_ACTION_SET_GAME_URL = 17;
    private static final int PLAT_ACTION_SET_PLAT_URL = 18;
    private static final int PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY = 19;
    private static final int PLAT_ACTION_HANDLE_SDK_RECEVER = 20;
    private static final int PLAT_ACTION_IS_ENCRYPTED = 21;
    private static final int PLAT_ACTION_ENCRYPT = 22;
    private static final int PLAT_ACTION_DECRYPT = 23;
    private static final int PLAT_ACTION_ADD_WHITE_LIST = 24;
    private static final int PLAT_ACTION_SET_BACKUP_PATH = 25;
    private static final int PLAT_ACTION_BACKUP = 26;
    private static final int PLAT_ACTION_GET_CACHED_APP_LIST = 27;
    private static final int PLAT_ACTION_RESTORE = 28;
    private static final int PLAT_ACTION_STOP_APP = 29;
    private static final int PLAT_ACTION_DO_DEX_OPT = 30;
    private static final int PLAT_ACTION_DO_DEX_OPT_EXTRACT = 31;
    private static final int PLAT_ACTION_NOTIFY_STATE = 32;
    private static final int PLAT_ACTION_ALLOW_PRESTART = 33;
    private static final int PLAT_ACTION_SET_HOOK_ENABLE = 34;
    private static final int PLAT_ACTION_SUPPORT_TEST = 35;
    private static final int PLAT_ACTION_SDK_APP_CHECK = 36;

    /**
     * Private so that instances come only from getInstance.
     */
    private GameApi() {

    }

    /**
     * Lays out the platform jars before they are loaded. Each jar is deleted if its stored version
     * is older than the version in the info map or if the file is empty or absent. Newer packages
     * are then unpacked from vm.zip or main.zip, using the .dload file name when the plain one is
     * absent, into tmp folders. Any jar still missing is copied from the app's assets, and the
     * version it came from is recorded in shared preferences. I/O errors are caught inside, but a
     * non-numeric version string makes Integer.parseInt throw out to the caller.
     */
    private void extractSDK(Context context) {
    	
    	Log.d(TAG, "enter");
        
        String packageName = context.getPackageName();
        // The fallback data path is the app's private data folder; it is used only when external
        // storage is not mounted.
        String dataPath = "/data/data/" + packageName + "/";

        // With external storage mounted, the zip packages are read from a hidden folder there
        // named after the package, for example <external root>/.com.example.game/apk/vm.zip for
        // package com.example.game.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dataPath = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";
        }        

        // Both jars live in this private cache folder, which is created here if it does not exist
        // so that the later deletes, copies and unzips have a target.
        String platformFolderPath = "/data/data/" + packageName + File.separatorChar + ".platformcache";
        if(!new File(platformFolderPath).exists()) {
        	new File(platformFolderPath).mkdirs();
        }
        
        String corePlatName = "coreplat.jar";
        String destPlatPath = platformFolderPath + File.separatorChar + corePlatName;
        
        // The "platform" preferences hold the versions of the jars already copied.
        // MODE_MULTI_PROCESS is chosen on API 11 and later so that other processes of the app
        // re-read the file instead of using a stale cached copy. The default "-1" makes a first
        // run look older than any real version.
        SharedPreferences settings = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String pver = settings.getString("version", "-1");
        String mver = settings.getString("main_version", "-1");
        // currcompver from the info map. Further down it is compared with compver to decide
        // whether vm.zip should be unpacked.
        int vmver = getCurrentCompVersion(context);
        // Example: stored version "-1" and a compver of 3 give -1 < 3, so coreplat.jar is deleted.
        // An absent file also reports length 0 and passes this test. The asset copy further down
        // then recreates the file, because that copy runs only when the file does not exist.
        if(Integer.parseInt(pver) < getCompVersion(context) || new File(destPlatPath).length() <= 0) {
            File fdest = new File(destPlatPath);
            if(fdest.exists()) {
                fdest.delete();
            }
        }
        
        // currmainver is parsed here. The getter returns the raw string, and an absent key gives
        // null, which makes parseInt throw.
        int mainver = Integer.parseInt(getCurrentMainVersion());
        // Same stale-or-empty test for coreopen.jar, using the stored main_version and mainver
        // from the info map.
        if(Integer.parseInt(mver) < getMainVersion() || new File(platformFolderPath + File.separatorChar + "coreopen.jar").length() <= 0) {
            File fmdest = new File(platformFolderPath + File.separatorChar + "coreopen.jar");
            if(fmdest.exists()) {
                fmdest.delete();
            }
        }
        
        // compver, refetched from the info map. It is the baseline that currcompver must exceed
        // before the vm package is unpacked.
        int localvmver = getCompVersion();
        
        // Example: compver 3 and currcompver 4 give 3 < 4, so the vm package is unpacked; equal
        // values skip the whole block.
        if(localvmver < vmver) {
            String vmfoldername = "vm";
            String vmdirname = "/data/data/" + packageName + "/.platformcache/tmp/" + vmfoldername;
            File dirdest = new File(vmdirname);
            
            // tmp/vm is created even when no package turns out to exist, so that listFiles below
            // has a folder to read.
            if(!dirdest.exists() || !dirdest.isDirectory()) {
                dirdest.mkdirs();
            }
            
            // An existing tmp/vm/coreplat.jar counts as already unpacked, and the zip is not
            // opened again.
            if(!new File(vmdirname + "/coreplat.jar").exists()) {
                // The plain vm.zip is preferred; vm.zip.dload is tried only when vm.zip is absent.
                String apkzipName = "vm.zip";
                File fvmdest = new File(dataPath + "apk/" + apkzipName);
                if(!fvmdest.exists()) {
                    apkzipName = "vm.zip.dload";
                    fvmdest = new File(dataPath + "apk/" + apkzipName);
                }
                
                if(fvmdest.exists() ){
                    // Before unzipping, the plain files left in tmp/vm are removed, except those
                    // ending in .dex or .odex. Subfolders are left alone.
                    File[] vmfiles = dirdest.listFiles();
                    for(File vf : vmfiles) {
                        String fileTag = vf.getAbsolutePath();
                        File fVmSub = new File(fileTag);
                        if(fVmSub.exists() && !fVmSub.isDirectory()) {
                            if(!fileTag.endsWith(".dex") && !fileTag.endsWith(".odex")) {
                                fVmSub.delete();
                            }
                        }
                    }
                    // Unzip and chmod failures are caught and printed here, so the rest of
                    // extractSDK, including the asset copies, still runs.
                    try {
                    	String sDestName = "/data/data/" + packageName + "/.platformcache/tmp/" + vmfoldername;
                        // unZipFile refuses entries that resolve outside the destination folder
                        // and throws before writing any such entry.
                        unZipFile(fvmdest, sDestName + "/");
                        // Runtime.exec only starts the chmod process; nothing here waits for it or
                        // reads its exit code.
                        String chmodPlat = "chmod 755 " + sDestName + "/coreplat.jar";
                        Runtime runtime = Runtime.getRuntime();    
                        File fDex = new File(sDestName + "/coreplat.jar");
                        
                        if(fDex.exists()) {
                            runtime.exec(chmodPlat);
                        }
                        
                        String chmodPlatLib = "chmod 755 " + sDestName + "/libxxxyyyzzz.so";
                        File fPlatSo = new File(sDestName + "/libxxxyyyzzz.so");
                        if(fPlatSo.exists()) {
                            runtime.exec(chmodPlatLib);
                        }
                        
                        // The unpacked native library is copied up into .platformcache, replacing
                        // any existing copy there, and is made executable in its new place too.
                        File fPlatSoSrc = new File(sDestName + "/libxxxyyyzzz.so");
                        if(fPlatSoSrc.exists()) {
                        	File fPlatSoDest = new File("/data/data/" + packageName + "/.platformcache/libxxxyyyzzz.so");
                        	if(fPlatSoDest.exists()) {
                                fPlatSoDest.delete();
                            }
                            
                            // copyFile returns without copying when the two path strings are
                            // equal; here they always differ.
                            copyFile(fPlatSoSrc, fPlatSoDest);
                            
                        }
                        
                        String cachedLib = "chmod 755 /data/data/" + packageName + "/.platformcache/libxxxyyyzzz.so";
                        fPlatSo = new File("/data/data/" + packageName + "/.platformcache/libxxxyyyzzz.so");
                        if(fPlatSo.exists()) {
                            runtime.exec(cachedLib);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // Unpacks main.zip when the mainver in the info map is lower than currmainver, for example
        // 2 < 3.
        if(getMainVersion() < mainver) {
        	
            String mainFolder = "/data/data/" + packageName + "/.platformcache/tmp/main";
            File fmdest = new File(mainFolder);
            if(!fmdest.exists() || !fmdest.isDirectory()) {
                fmdest.mkdirs();
            }
            
            // An existing tmp/main/coreopen.jar means the main package is already unpacked, so it
            // is not extracted again.
            boolean exists = new File(mainFolder + "/coreopen.jar").exists();
        	Log.d(TAG, "extractSDK main exist= " + exists);
            
            
            if(exists == false) {
                // main.zip is preferred, and main.zip.dload is used only when main.zip is absent.
                String apkzipName = "main.zip";
                File fcdest = new File(dataPath + "apk/" + apkzipName);
                if(!fcdest.exists()) {
                    apkzipName = "main.zip.dload";
                    fcdest = new File(dataPath + "apk/" + apkzipName);
                }
                if(fcdest.exists() ){
                    // Plain files other than .dex and .odex are removed from tmp/main before
                    // unzipping, as for tmp/vm.
                    File[] files = fmdest.listFiles();
                    int len = files.length;
                    for(int i=0; i<len; i++){
                        File f = files[i];
                        String fileTag = f.getAbsolutePath();
                        File fSub = new File(fileTag);
        	        	Log.d(TAG, "delete main dstName= " + fileTag);
                        if(fSub.exists() && !fSub.isDirectory()) {
                            if(!fileTag.endsWith(".dex") && !fileTag.endsWith(".odex")) {
                                fSub.delete();
                            }
                        }
                    }
                    
                    // Errors from the unzip or chmod are printed and do not stop the asset copy
                    // that follows.
                    try {
                    	
                    	String destFileName = "/data/data/" + packageName + "/.platformcache/tmp/main";
                        unZipFile(fcdest, destFileName + "/");
                        String chmodCmd = "chmod 755 " + destFileName + "/coreopen.jar";
                        Runtime runtime = Runtime.getRuntime(); 
                        File f = new File(destFileName + "/coreopen.jar");
                        
        	        	Log.d(TAG, "after unzip main exists = " + f.exists());
                        
                        if(f.exists()) {
                            runtime.exec(chmodCmd);
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            
        }
        
        // Runs when coreplat.jar was deleted above or was never copied. The asset is copied in 1
        // KB reads until read returns a value of 0 or less.
        File coresdkJar = new File(destPlatPath);
        if(coresdkJar.exists() == false) {
            try {
                InputStream ins = context.getAssets().open(corePlatName);
                byte[] buffer = new byte[1024];  
                int count = ins.read(buffer);
                OutputStream outputStream = new FileOutputStream(destPlatPath);   
                while(count > 0) {  
                    outputStream.write(buffer, 0, count);  
                    count = ins.read(buffer);  
                }  
                  
                outputStream.flush();  
                ins.close();
                outputStream.close();
                
                // The copied jar is made executable by starting a chmod process that nothing waits
                // on.
                String chmodCmd = "chmod 755 " + destPlatPath;
                Runtime runtime = Runtime.getRuntime(); 
                runtime.exec(chmodCmd);  
                
                SharedPreferences.Editor editor = settings.edit();
                // The version is stored only after a full copy, so the test further up passes on
                // the next run until compver rises. If the asset is missing, an IOException skips
                // this step and only a log line is written.
                editor.putString("version", String.valueOf(getCompVersion()));
                editor.commit();
                
            } catch (IOException e) {
            	Log.d(TAG, "assets platform not exists");
            }
        }
        
        // Same copy-and-record step for coreopen.jar, storing mainver under main_version.
        String coreopen = "coreopen.jar";
        String destOpenPath = platformFolderPath + File.separatorChar + coreopen;
        coresdkJar = new File(destOpenPath);
        if(coresdkJar.exists() == false) {
            try {
                InputStream ins = context.getAssets().open(coreopen);
                byte[] buffer = new byte[1024];  
                int count = ins.read(buffer);
                OutputStream outputStream = new FileOutputStream(destOpenPath);   
                while(count > 0) {  
                    outputStream.write(buffer, 0, count);  
                    count = ins.read(buffer);  
                }  
                  
                outputStream.flush();  
                ins.close();
                outputStream.close();
                
                String chmodCmd = "chmod 755 " + destOpenPath;
                Runtime runtime = Runtime.getRuntime(); 
                runtime.exec(chmodCmd);  
                
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("main_version", String.valueOf(getMainVersion()));
                editor.commit();
            } catch (IOException e) {
            	Log.d(TAG, "assets main not exists");
            }
        }
        
    	Log.d(TAG, "exit");
    }
    
    /**
     * Calls the static GHelpUtilBuild.getAllInfos(Context) by reflection and keeps the returned
     * map in infoMaps. The fetch is skipped only when a map is already cached and force is false.
     * Every exception, and NoClassDefFoundError, is swallowed, which leaves the old map or null in
     * place. The version getters pass force = true, so each of them triggers a fresh fetch.
     */
    public static void getAllInfos(Context context, boolean force) { 
        if((infoMaps == null) || force) {
			try {
			    ClassLoader classLoader = context.getApplicationContext().getClassLoader();
			    Class pluginClazz = Class.forName("com.zt.sdk.GHelpUtilBuild", false, classLoader);
			    java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("getAllInfos", Context.class);
			    method.setAccessible(true);

			    Object object = method.invoke(null, context);
			    infoMaps = (Map)object;
			} catch(Exception e) {
			    
			} catch(NoClassDefFoundError e) {
			    
			}
		}
    }

    /**
     * Builds a GDetails from one entry of a platform app map. Each number and flag field is
     * unboxed directly, so an absent key or null value throws NullPointerException, and a value of
     * the wrong boxed type throws ClassCastException. Keys are read exactly as spelled, including
     * "downloadProress". The list methods that call this catch those exceptions.
     */
    private GDetails getAppDetailsFromMap(Map map) {
    	int iType = (Integer)map.get("type");
    	String gidStr = (String)map.get("gameId");
    	String pkgName = (String)map.get("gameLib");
    	String gnameStr = (String)map.get("gameName");
    	String urlStr = (String)map.get("url");
    	int gType = (Integer)map.get("gameType");
    	int nType = (Integer)map.get("nettype");
    	String savePathStr = (String)map.get("savePath");
        
        // size must be stored as a Long; an Integer value here throws ClassCastException.
        Long sizeLong = (Long)map.get("size");
        long lSize = sizeLong.longValue();
        
        String vCodeStr = (String)map.get("version");
        String levelStr = (String)map.get("level");
        String forceStr = (String)map.get("forceUpdate");
        String iconStr = (String)map.get("icon");
        
        int cid = (Integer)map.get("cid");
        String cfgPathStr = (String)map.get("cfgPath");
        int dlType = (Integer)map.get("downloadType");
        boolean patch = (Boolean)map.get("patch");
        String omd5 = (String)map.get("omd5");
        String nmd5 = (String)map.get("nmd5");
        String dmd5 = (String)map.get("dmd5");
        boolean isAutoDl = (Boolean)map.get("autodl");
        String ntiStr = (String)map.get("notifyTitle");
        String nmgStr = (String)map.get("notifyMsg");
        
        int flag = (Integer)map.get("flag");
        
        int dlStatus = (Integer)map.get("downloadStatus");
        int dlProgress = (Integer)map.get("downloadProress");
        int sortId = (Integer)map.get("sortId");
        int gameTime = (Integer)map.get("gameTime");
        
        // The constructor takes 22 values in this fixed order. type, downloadType, downloadStatus,
        // downloadProress, sortId and gameTime are set as fields afterwards.
        GDetails appData = new GDetails(gidStr, pkgName, gnameStr, urlStr, gType, nType, savePathStr, cfgPathStr, lSize, vCodeStr, levelStr, forceStr, iconStr, cid, patch, omd5, nmd5, dmd5, isAutoDl, flag, ntiStr, nmgStr);
        appData.type = iType;
        appData.downloadType = dlType;
        appData.downloadStatus = dlStatus;
        appData.downloadProress = dlProgress;
        appData.sortId = sortId;
        appData.gameTime = gameTime;
        
        return appData;
    }
    
    /**
     * Creates the instance on first use. All later calls return the same object, so its mSdk is
     * shared by every caller.
     */
    public static GameApi getInstance() {
        if(sInstance == null) {
            sInstance = new GameApi();
        }
        
        return sInstance;
    }
    
    /**
     * Skips empty names and the uninitialised state. Like the other forwarding methods, it looks
     * up PTdk without running its static initialiser, finds its declared sdkAction(int, Object[]),
     * and calls it on mSdk with action 24 and the name as the only argument. Any exception is
     * printed and ignored.
     */
    public void  addToWhiteList(String pkgName) {
        
        if(pkgName == null || pkgName.length() == 0)
            return;
        
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[1];
            args[0] = pkgName;
    
            method.invoke(mSdk, PLAT_ACTION_ADD_WHITE_LIST, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Has no guard on mContext or mSdk. Any failure, including a null context, a null receiver or
     * a null return, which fails when unboxed, is caught and leaves the default true.
     */
    public boolean allowPreStart() {
        boolean result = true;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            // A null argument array is passed for actions that take no arguments.
            Object object = method.invoke(mSdk, PLAT_ACTION_ALLOW_PRESTART, null);
            
            result = (Boolean)object;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Packs the path, the size as an Integer and the flag as a Boolean, in that order, as the
     * three arguments of action 26.
     */
    public void backup(String path, int size, boolean doubleBk) {
        if(path == null || mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[3];
            args[0] = path;
            args[1] = new Integer(size);
            args[2] = new Boolean(doubleBk);
    
            method.invoke(mSdk, PLAT_ACTION_BACKUP, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Needs both strings non-empty and the SDK initialised. It sends the app and the destination,
     * in that order, as action 5.
     */
    public void backupAppData(String app, String to) {
        
        if(app == null || app.length() == 0 || to == null || to.length() == 0)
            return;

        if(mContext == null || mSdk == null) return;
    
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[2];
            args[0] = app;
            args[1] = to;
    
            method.invoke(mSdk, PLAT_ACTION_BACKUP_APP_DATA, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the app string as the single argument of action 4; null or empty input and an
     * uninitialised SDK return without a call.
     */
    public void clearAppData(String app) {
        if(app == null || app.length() == 0)
            return;

        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
                
            Object[] args = new Object[1];
            args[0] = app;
                    
            method.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA, args);
            					
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the package name as the single argument of action 7, with the same empty-input and
     * initialisation guards as clearAppData.
     */
    public void clearAppDataByPkgName(String pkgName) {
        if(pkgName == null || pkgName.length() == 0)
            return;

        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
                
            Object[] args = new Object[1];
            args[0] = pkgName;
                    
            method.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME, args);
            					
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Needs only mContext, not mSdk. It gets an object from GHelpUtilBuild's static getIntance
     * (the name as the code spells it) and calls computeFileMd5 on it with the path. It returns
     * null for empty input and on any failure.
     */
    public String computeFileMd5(String path) {

        String result = null;
        if(path == null || path.length() == 0 || mContext == null) {
            return result;
        }

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.GHelpUtilBuild", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("computeFileMd5", String.class);
            method.setAccessible(true);

            // The getIntance lookup is not made accessible, so it succeeds only if that method is
            // reachable from here.
            Object object = method.invoke(pluginClazz.getDeclaredMethod("getIntance").invoke(null), path);
            result = (String)object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Same route as computeFileMd5 but with the stream method. The stream is handed over as is;
     * this method neither resets nor closes it.
     */
    public String computeStreamMd5(InputStream in) {
        
        String result = null;
        if(in == null || mContext == null) {
            return result;
        }
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.GHelpUtilBuild", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("computeStreamMd5", InputStream.class);
            method.setAccessible(true);

            Object object = method.invoke(pluginClazz.getDeclaredMethod("getIntance").invoke(null), in);
            result = (String)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Copies in 8 KB chunks until read returns -1, creating or truncating the target. Two paths
     * count as the same file only when their strings are equal, so different spellings of one file
     * are still copied.
     */
    public void copyFile(File src, File target) throws IOException {
        if(src.getPath().equals(target.getPath()))
            return;
        
        final int BUFFER_SIZE = 8192;
        OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
        InputStream input = new BufferedInputStream(new FileInputStream(src));
        byte[] buffer = new byte[BUFFER_SIZE];
        for(;;) {
            int bytesRead = input.read(buffer);
            if(bytesRead == -1)
                break;
            output.write(buffer, 0, bytesRead);
        }
        
        input.close();
        output.flush();
        output.close();
    }
    
    /**
     * The path must name an existing file. It is sent as the only argument of action 23.
     */
    public void decrypt(String path) {
        if(path == null || path.length() == 0 || !(new File(path)).exists()) 
            return;
        
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[1];
            args[0] = path;
            
            method.invoke(mSdk, PLAT_ACTION_DECRYPT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * All three paths must be non-null; they go to action 30 in dex, odex, lib order. makeCache
     * sends the same arguments to action 31.
     */
    public void doDexOpt(String dex, String odex, String lib) {
        if(dex == null || odex == null || lib == null) return;
        
        if(mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[3];
            args[0] = dex;
            args[1] = odex;
            args[2] = lib;
            
            method.invoke(mSdk, PLAT_ACTION_DO_DEX_OPT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the id to action 13 and unboxes the reply. It returns false when the SDK is
     * uninitialised or on any failure, including a null reply.
     */
    public boolean downloadApp(String appId) {

        boolean result = false;
        if(mContext == null || mSdk == null) return result;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appId;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Same pattern as downloadApp, with action 15.
     */
    public boolean downloadAppIcon(String appId) {
        
        boolean result = false;
        if(mContext == null || mSdk == null) return result;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appId;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP_ICON, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * The path must name an existing file. It is sent as the only argument of action 22.
     */
    public void encrypt(String path) {
        if(path == null || path.length() == 0 || !(new File(path)).exists()) 
            return;
        
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[1];
            args[0] = path;
            
            method.invoke(mSdk, PLAT_ACTION_ENCRYPT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Converts each value of the map returned by action 12 into a GDetails and ignores the keys.
     * An empty map gives an empty list and a null reply gives null. The list is created before the
     * try, so an exception part-way returns the entries built so far. For example, if the third
     * entry lacks a key, two items come back.
     */
    public List getAllAppList() {

        List result = null;
        if(mContext == null || mSdk == null) return result;
        
        result = new ArrayList();
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object object = method.invoke(mSdk, PLAT_ACTION_GET_ALL_LIST, null);
            
            Map data = (Map)object;
            if(data != null) {
                Set set = data.entrySet();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Map val = (Map) entry.getValue();
                    
                    result.add(getAppDetailsFromMap(val));
                }
                
            } else {
                result = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Casts the reply of action 27 straight to List without converting its elements. It returns
     * null on failure or when the SDK is uninitialised.
     */
    public List getCachedAppList() {

        List result = null;
        if(mContext == null || mSdk == null) return result;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object object = method.invoke(mSdk, PLAT_ACTION_GET_CACHED_APP_LIST, null);
            
            result = (List)object;
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Refetches the info map on each call. A null map yields "0", and so 0. An absent compver key
     * gives null, and parseInt(null) throws NumberFormatException to the caller.
     */
    public int getCompVersion() {

        getAllInfos(mContext, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("compver") : "0"; 

        return Integer.parseInt(compver);
    }
    
    /**
     * Same as getCompVersion() but with an explicit context for the fetch.
     */
    public int getCompVersion(Context context) {

        getAllInfos(context, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("compver") : "0"; 

        return Integer.parseInt(compver);
    }
    
    /**
     * Reads currcompver, with the same refetch and parse rules as getCompVersion.
     */
    public int getCurrentCompVersion() {

        getAllInfos(mContext, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("currcompver") : "0"; 

        return Integer.parseInt(compver);
    }
    
    /**
     * Context overload of getCurrentCompVersion; extractSDK uses it with the context it was given.
     */
    public int getCurrentCompVersion(Context context) {

        getAllInfos(context, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("currcompver") : "0"; 

        return Integer.parseInt(compver);
    }
    
    /**
     * Returns the currmainver string unparsed: "0" when no map is cached and null when the key is
     * absent.
     */
    public String getCurrentMainVersion() {

        getAllInfos(mContext, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("currmainver") : "0"; 

        return compver;
    }
    
    /**
     * Same conversion as getAllAppList, for the map returned by action 10.
     */
    public List getLocalAppList() {
        
        List result = null;
        if(mContext == null || mSdk == null) return result;
        
        result = new ArrayList();
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object object = method.invoke(mSdk, PLAT_ACTION_GET_LOCAL_LIST, null);
            
            Map data = (Map)object;
            if(data != null) {
                Set set = data.entrySet();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Map val = (Map) entry.getValue();
                    
                    result.add(getAppDetailsFromMap(val));
                }
                
            } else {
                result = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Reads mainver with the same refetch and parse rules; extractSDK compares it both with the
     * stored main_version and with currmainver.
     */
    public int getMainVersion() {

        getAllInfos(mContext, true);
        String compver = (infoMaps != null) ? (String)infoMaps.get("mainver") : "0"; 

        return Integer.parseInt(compver);
    }
    
    /**
     * Same conversion as getAllAppList, for the map returned by action 11.
     */
    public List getServerAppList() {
        
        List result = null;
        if(mContext == null || mSdk == null) return result;
        
        result = new ArrayList();
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object object = method.invoke(mSdk, PLAT_ACTION_GET_SERVER_LIST, null);
            
            Map data = (Map)object;
            if(data != null) {
                Set set = data.entrySet();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Map val = (Map) entry.getValue();
                    
                    result.add(getAppDetailsFromMap(val));
                }
                
            } else {
                result = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * The path must name an existing file. It returns the unboxed reply of action 21, or false on
     * any failure.
     */
    public boolean isEncrypted(String path) {

        boolean result = false;
        if(path == null || path.length() == 0 || !(new File(path)).exists()) 
            return result;
        
        if(mContext == null || mSdk == null) return false;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = path;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_IS_ENCRYPTED, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * The argument must be an existing file path. It is sent to action 8, and the result is false
     * unless the platform replies true.
     */
    public boolean isVmRunnable(String apromName) {

        boolean result = false;
        if(apromName == null || apromName.length() == 0 || !(new File(apromName)).exists()) 
            return result;

        if(mContext == null || mSdk == null) return result;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = apromName;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_IS_SUPPORTED, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * The id is checked as a file path and must exist before action 3 is called. Like the other
     * boolean forwards, it is false on any failure.
     */
    public boolean makeAppCache(String appId) {
        
        boolean result = false;
        if(appId == null || appId.length() == 0 || !(new File(appId)).exists()) 
            return result;
        
        if(mContext == null || mSdk == null) return result;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appId;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_MAKE_APP_CACHE, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Takes the same three non-null arguments as doDexOpt but sends them with action 31.
     */
    public void makeCache(String dex, String odex, String lib) {
        if(dex == null || odex == null || lib == null) return;
        
        if(mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[3];
            args[0] = dex;
            args[1] = odex;
            args[2] = lib;
            
            method.invoke(mSdk, PLAT_ACTION_DO_DEX_OPT_EXTRACT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The int is autoboxed into the single argument of action 32.
     */
    public void notifyState(int ac) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = ac;
            
            method.invoke(mSdk, PLAT_ACTION_NOTIFY_STATE, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Marks the launch with the extra "extra.subCmd" = 1 and goes through startActivity, so the
     * same existing-file check applies.
     */
    public boolean preStart(String apkName) {
        Intent intent = new Intent();
        intent.putExtra("extra.subCmd", 1);
        
        return startActivity(apkName, intent);
    }
    
    /**
     * Sends the id to action 16 without checking it for null or empty.
     */
    public void removeApp(String appid) {
        if(mContext == null || mSdk == null) return;
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appid;
            method.invoke(mSdk, PLAT_ACTION_REMOVE_APP, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the path and the size as an Integer to action 28; only a null path is rejected.
     */
    public void restore(String path, int size) {
        if(path == null || mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[2];
            args[0] = path;
            args[1] = new Integer(size);
    
            method.invoke(mSdk, PLAT_ACTION_RESTORE, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both strings must be non-empty. They go to action 6 in the order given.
     */
    public void restoreAppData(String sid, String appfile) {

        if(sid == null || sid.length() == 0 || appfile == null || appfile.length() == 0)
            return;

        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
                
            Object[] args = new Object[2];
            args[0] = sid;
            args[1] = appfile;
                    
            method.invoke(mSdk, PLAT_ACTION_RESTORE_APP_DATA, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the Integer reply of action 36 unboxed, or 0 when the SDK is uninitialised or the
     * call fails.
     */
    public int sdkAppCheck(String appId) {
        
        int result = 0;
        if(mContext == null || mSdk == null) return result;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appId;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_SDK_APP_CHECK, args);
            result = (Integer)object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Static check that needs no initialisation. It is true only when both coreplat.jar and
     * coreopen.jar exist in the private cache folder; their size and version are not checked.
     */
    public static boolean sdkExists(Context context) {
        boolean result = false;
        if(context != null) {
            String packageName = context.getPackageName();
            String platformFolderPath = "/data/data/" + packageName + File.separatorChar + ".platformcache" + File.separatorChar;
            
            String corePlatName = "coreplat.jar";
            String destPlatPath = platformFolderPath + corePlatName;
            File f = new File(destPlatPath);
            
            if(f.exists()) {
                String coreopen = "coreopen.jar";
                String destOpenPath = platformFolderPath + coreopen;
                f = new File(destOpenPath);
                result = f.exists();
            }
        }
        
        return result;
    }
    
    /**
     * Sends action 1 with no arguments when the SDK is initialised.
     */
    public void sdkExit() {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            method.invoke(mSdk, PLAT_ACTION_EXIT, null);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Initialises the platform in two steps. If PTdk already resolves, extraction and loading are
     * skipped. Otherwise CoreApplication's instance is fetched, extractSDK prepares the jars, and
     * loadPlatform(0) is called after extraction so that it sees the files just written. The
     * second step resolves PTdk, stores its instance in mSdk and sends action 0 with the context.
     * If PTdk still cannot be found, the exception is caught and mSdk keeps its previous value.
     */
    public void sdkInit(Context context) {
        if(context == null) return;
        
        mContext = context;
        
        String packageName = context.getPackageName();
        String platformFolderPath = "/data/data/" + packageName + "/.platformcache/";
        
        Class platClazz = null;
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            platClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
        } catch (Exception e) {
        }
        
        // Records whether PTdk resolved before any loading; the second step uses it to decide
        // whether to look the class up again.
        boolean cachedClass = (platClazz != null);
        
        if(!cachedClass) {
            try {
                ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
                Class pluginClazz = Class.forName("com.zt.sdk.CoreApplication", false, classLoader);
                java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("getInstance");
                method.setAccessible(true);

                Object object = method.invoke(null);
                
                extractSDK(context);
    
                java.lang.reflect.Method methodLoad = pluginClazz.getDeclaredMethod("loadPlatform", int.class);
                methodLoad.setAccessible(true);   
                
                // A failure anywhere in this block, including inside extractSDK, is logged and
                // printed, and the method still goes on to the second step.
                methodLoad.invoke(object, 0);
            } catch (Exception e) {
            	Log.d(TAG, "exception");
                e.printStackTrace();
            }
        }
        
        try {
            if(!cachedClass) {
                ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
                platClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            }
            
            java.lang.reflect.Method method = platClazz.getDeclaredMethod("getInstance");
            method.setAccessible(true);
            
            mSdk = method.invoke(null);
    
            method = platClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[1];
            args[0] = mContext;
            
            method.invoke(mSdk, PLAT_ACTION_INIT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same two-step initialisation as sdkInit(Context), except that the init action gets gamePath
     * as a second argument after the context.
     */
    public void sdkInit(Context context, String gamePath) {
        if(context == null) return;
        
        mContext = context;
        
        String packageName = context.getPackageName();
        String platformFolderPath = "/data/data/" + packageName + "/.platformcache/";
        
        Class platClazz = null;
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            platClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
        } catch (Exception e) {
        }
        
        boolean cachedClass = (platClazz != null);
        
        if(!cachedClass) {
            try {
                ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
                Class pluginClazz = Class.forName("com.zt.sdk.CoreApplication", false, classLoader);
                java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("getInstance");
                method.setAccessible(true);

                Object object = method.invoke(null);
                
                extractSDK(context);
    
                java.lang.reflect.Method methodLoad = pluginClazz.getDeclaredMethod("loadPlatform", int.class);
                methodLoad.setAccessible(true);
                
                methodLoad.invoke(object, 0);
            } catch (Exception e) {
            	Log.d(TAG, "exception");
                e.printStackTrace();
            }
        }
        
        try {
            if(!cachedClass) {
                ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
                platClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            }
            
            java.lang.reflect.Method method = platClazz.getDeclaredMethod("getInstance");
            method.setAccessible(true);
            
            mSdk = method.invoke(null);
    
            method = platClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);
            
            Object[] args = new Object[2];
            args[0] = mContext;
            args[1] = gamePath;
            
            method.invoke(mSdk, PLAT_ACTION_INIT, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the path as the only argument of action 25; only a null path is rejected.
     */
    public void setBackupPath(String path) {
        if(path == null || mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = path;
            
            method.invoke(mSdk, PLAT_ACTION_SET_BACKUP_PATH, args);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the int as the only argument of action 34.
     */
    public void setEnable(int ae) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = ae;
            
            method.invoke(mSdk, PLAT_ACTION_SET_HOOK_ENABLE, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the URL unchecked, possibly null, as the only argument of action 17.
     */
    public void setGameUrl(String url) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = url;
            
            method.invoke(mSdk, PLAT_ACTION_SET_GAME_URL, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the URL unchecked as the only argument of action 18.
     */
    public void setPlatformUrl(String url) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = url;
            
            method.invoke(mSdk, PLAT_ACTION_SET_PLAT_URL, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The first argument must be an existing file path. The path and the intent, which may be
     * null, go to action 2. It returns false on a failed check, an uninitialised SDK or any
     * exception.
     */
    public boolean startActivity(String apkName, Intent intent) {
        
        boolean result = false;
        if(apkName == null || apkName.length() == 0 || !(new File(apkName)).exists()) 
            return result;
        
        if(mContext == null || mSdk == null) return result;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[2];
            args[0] = apkName;
            args[1] = intent;
            
            Object object = method.invoke(mSdk, PLAT_ACTION_START_APP, args);
            result = (Boolean)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * The id goes through startActivity's check, so it must be an existing file path, and it is
     * sent with a null intent.
     */
    public boolean startApp(String appid) {
        return startActivity(appid, null);
    }
    
    /**
     * Builds a launcher MAIN intent and puts the bundle under "param". If the "userInfo"
     * preferences hold uid_sdk, it is added to the bundle as "lbuid". This needs mContext set, and
     * needs a non-null bundle whenever a uid is stored; otherwise a NullPointerException escapes,
     * because nothing here catches it.
     */
    public boolean startApp(String appid, Bundle bundle) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        
        SharedPreferences userInfo = mContext.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String uid = userInfo.getString("uid_sdk", null);
        if(uid != null) {
            bundle.putString("lbuid", uid);
        }
                
        i.putExtra("param", bundle);
        return startActivity(appid, i);
    }
    
    /**
     * Sends the id as the only argument of action 29.
     */
    public void stopApp(String appid) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appid;
            
            method.invoke(mSdk, PLAT_ACTION_STOP_APP, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the id as the only argument of action 14.
     */
    public void stopDownloadingApp(String appid) {

        if(mContext == null || mSdk == null) return;

        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = appid;
            method.invoke(mSdk, PLAT_ACTION_STOP_DOWNLOAD, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Like allowPreStart, it has no initialisation guard, and any failure returns the default
     * true.
     */
    public boolean supportTest() {
        boolean result = true;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object object = method.invoke(mSdk, PLAT_ACTION_SUPPORT_TEST, null);
            
            result = (Boolean)object;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Extracts every entry under destFilePath, adding a trailing separator when it is missing.
     * Each entry is checked with isInsideFolder before anything is written for it, so a bad entry
     * closes the zip and throws. Files already extracted stay on disk. Directory entries get one
     * mkdir, and each file entry first creates its parent folders, so the entry order does not
     * matter.
     */
    public void unZipFile(File sFile, String destFilePath) throws IOException {
        if (!destFilePath.endsWith(File.separator))
            destFilePath = destFilePath + File.separator;
        
        ZipFile zipFile = new ZipFile(sFile);
        Enumeration entries = zipFile.entries();
        
        String zipOutFile;
        String curZipEntry;
        InputStream readInputStream;
        OutputStream writeOutputStream;
        byte buf[] = new byte[1 * 1024];
        int readLength = 0;
        
        // get all dst entry, this entry may be a folder or a file,
        while (entries.hasMoreElements()) {
            ZipEntry curEntry = (ZipEntry) entries.nextElement();
            if (!isInsideFolder(destFilePath, curEntry.getName())) {
                zipFile.close();
                throw new IOException("Zip entry outside target folder: " + curEntry.getName());
            }
            if (curEntry.isDirectory()) {
                // get zip file name, create it own new file
                curZipEntry = destFilePath + curEntry.getName();
                File newFile = new File(curZipEntry);
                newFile.mkdir();
                continue;
            }
            //create this dst file, get the real output file name
            File f = new File(destFilePath+curEntry.getName());
            // Creates parent folders for entries whose directory entries are absent or come later
            // in the zip.
            f.getParentFile().mkdirs();
            zipOutFile = destFilePath+curEntry.getName();
            writeOutputStream = new BufferedOutputStream(new FileOutputStream(zipOutFile));
            readInputStream = new BufferedInputStream(zipFile.getInputStream(curEntry));
            //write out this file
            for(;;) {
                // The copy uses a 1 KB buffer and stops only when read returns -1.
                readLength = readInputStream.read(buf, 0, buf.length);
                if(readLength == -1)
                    break;
                writeOutputStream.write(buf, 0, readLength);
            }
            writeOutputStream.flush();
            writeOutputStream.close();
            readInputStream.close();
        }
        
        zipFile.close();

    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
     * Example: folder /a/b/ and entry ../c resolve to /a/c, which lacks the prefix /a/b/, so the
     * result is false, while x/y resolves to /a/b/x/y and is inside. The added separator keeps
     * /a/bc from counting as inside /a/b.
     */
    private static boolean isInsideFolder(String folderPath, String entryName) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String target = new File(folderPath + entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
    
    /**
     * Wraps the flag in a Boolean as the only argument of action 19.
     */
    public void useCustomizedDownloadNotify(boolean use) {
        if(mContext == null || mSdk == null) return;
        
        try {
            ClassLoader classLoader = mContext.getApplicationContext().getClassLoader();
            Class pluginClazz = Class.forName("com.zt.sdk.PTdk", false, classLoader);
            java.lang.reflect.Method method = pluginClazz.getDeclaredMethod("sdkAction", int.class, Object[].class);
            method.setAccessible(true);

            Object[] args = new Object[1];
            args[0] = new Boolean(use);
            
            method.invoke(mSdk, PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY, args);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
