/*
 * Holds the app's Activity and Context as one process-wide instance, and offers static helpers for
 * copying and hashing files, free space, network state and build info. Instance methods use the
 * context field, so setActivity or setContext must be called before them; setContext also hands
 * the context to ConfigStore. Build info is read by reflection and cached in a static map, and the
 * channel methods read their values from it. State lives in the SharedPreferences files
 * "gameInfo", "extractInfo" and "shell", opened with MODE_MULTI_PROCESS from Honeycomb on so the
 * app's other processes see the writes. ExtractThread uses the shared lock, started and
 * cacheEnabled fields to coordinate with this class.
 */
package com.open.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Help functions
 */
public final class ApkHelper {
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	public static ApkHelper instance = null;
	Activity activity = null;
	Context context = null;
	private String savedChannel = null;
	private String mainChannelCache = null;
	private String subChannelCache = null;
	boolean started = false;
	boolean cacheEnabled = false;
	ConfigStore configStore = ConfigStore.getInstance();
	/**
	 * ExtractThread holds this monitor while it records extraction results, then calls notifyAll
	 * on it, so code waiting here wakes only after those results are committed.
	 */
	public static final Object lock = new Object();
	/**
	 * Filled by loadBuildInfo. It stays null while loading fails, so each getter retries the load
	 * and otherwise falls back to its default.
	 */
	private static Map buildInfoMap;

	private ApkHelper() {
	}

	/**
	 * Up to Froyo this multiplies the block size by the free block count, for example 4096 bytes ×
	 * 1000 blocks = 4,096,000 bytes. Later versions use File.getFreeSpace.
	 */
	public static long freeSpaceOf(File file) {
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
			StatFs stat = null;
			stat = new StatFs(file.getPath());
			long blockSize = 0;
			long availableBlocks = 0;
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			// Both operands are long, so the product is computed in 64 bits and a large volume
			// does not overflow an int.
			return blockSize * availableBlocks;
		} else {
			// A path that is not a directory, including one that does not exist yet, is measured
			// through its parent directory.
			return (file.isDirectory()==true ? file : file.getParentFile()).getFreeSpace();
		}
	}
    
	/**
	 * String form of the same calculation; ExtractThread passes its output directory here before
	 * each entry it writes.
	 */
	public static long freeSpaceOf(String path) {
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
			long blockSize = 0;
			long availableBlocks = 0;
			StatFs statFs = new StatFs(path);
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
			return blockSize * availableBlocks;
		} else {
		    File f = new File(path);
		    return (f.isDirectory()==true ? f : f.getParentFile()).getFreeSpace();
		}
	}
    
	public static ApkHelper getInstance() {
		if (instance == null) {
			instance = new ApkHelper();
		}
		return instance;
	}

	/**
	 * Paths are compared as getPath strings, and the destination is overwritten through an 8 KB
	 * buffer.
	 */
	public static void copyFile(File oldFile, File newFile) throws IOException {
		Log.d("ApkHelper", "copyFile " + oldFile.getPath() + " to " + newFile.getPath());

		// Opening the FileOutputStream first would truncate the source when both names point at
		// the same file.
		if (oldFile.getPath().equals(newFile.getPath())) {
			return;
		}

		OutputStream op = new BufferedOutputStream(new FileOutputStream(newFile));
		InputStream ip = new BufferedInputStream(new FileInputStream(oldFile));
		byte[] buf = new byte[8192];
		int len;
		while ((len = ip.read(buf)) != -1) {
			op.write(buf, 0, len);
		}
		ip.close();
		op.flush();
		op.close();
	}

	/**
	 * Returns the whole content of the file.
	 */
	public static byte[] readFile(String path) throws IOException {
		// Reads the whole file into memory, so the array is as large as the file. The finally
		// block closes the input even when a read fails.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(path);
		try {
			byte[] ba = new byte[1024];
			int read;
			while ((read = in.read(ba)) > 0) {
				bytes.write(ba, 0, read);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns the digest as 32 lowercase hex characters. It returns null for a null or empty path,
	 * a missing file, or any exception while hashing.
	 */
	public static String fileMd5(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}

		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			byte[] hash = digest.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 always gives three hex digits, and substring(1) keeps the last two,
				// which keeps a leading zero. For example, byte 0x0a gives 266, "10a", then "0a";
				// byte -1 gives 511, "1ff", then "ff".
				buf.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			}
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Returns the "vername" entry of the build info, or an empty string when the build info could
	 * not be loaded.
	 */
	public static String getVersionName(Context cxt) {
		loadBuildInfo(cxt);
		return buildInfoMap != null ? (String)buildInfoMap.get("vername") : "";
	}

	/**
	 * Returns the "vercode" entry as a string, or "0" when the build info could not be loaded.
	 */
	public static String getVersionCode(Context cxt) {
		loadBuildInfo(cxt);
		return buildInfoMap != null ? (String)buildInfoMap.get("vercode") : "0";
	}

	/**
	 * Loads com.open.sdk.BuildInfo through the application class loader without initializing it,
	 * then calls its static getAllInfos(Context). Any exception or NoClassDefFoundError is
	 * swallowed and leaves the map null.
	 */
	private static void loadBuildInfo(Context cxt) {
		if (buildInfoMap == null) {
			try {
				Class<?> clz = Class.forName("com.open.sdk.BuildInfo", false, cxt.getApplicationContext().getClassLoader());
				Method m = clz.getDeclaredMethod("getAllInfos", Context.class);
				m.setAccessible(true);
				buildInfoMap = (Map) m.invoke(null, cxt);
			} catch (Exception e) {
			} catch (NoClassDefFoundError e) {
			} 
		}				
	}

	/**
	 * A read-only mount has a different state string, so it counts as not mounted here.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The activity also becomes the context. ExtractThread reads both fields.
	 */
	public final void setActivity(Activity aty) {
		activity = aty;
		setContext(activity);
	}

	public final void setContext(Context sContext) {
		context = sContext;
		configStore.setContext(context);
	}

	/**
	 * ExtractThread checks this flag after writing each plugin jar to decide whether to call
	 * GameApi.makeCache.
	 */
	public final void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * ExtractThread sets this back to false while it holds the lock at the end of a successful
	 * extraction.
	 */
	public final void markStarted() {
		started  = true;
	}

	/**
	 * Parses an APK file on disk, which does not need to be installed, and returns null if parsing
	 * throws.
	 */
	public final PackageInfo getArchivePackageInfo(String localPackagePath) {
		PackageManager mPackageManager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = mPackageManager.getPackageArchiveInfo(localPackagePath,
					android.content.pm.PackageManager.GET_ACTIVITIES);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return info;
	}

	public final boolean isStarted() {
		return started;
	}

	public final Context getContext() {
		return context;
	}

	/**
	 * The bundle always carries the stored "oldvername", which may be null. When the archive
	 * yields a versionName, the bundle also gets "newvername", plus "updated" if that name equals
	 * the stored pending one. The archive's name then becomes the stored old version. For example,
	 * stored pending "2.0" and archive "2.0" give updated=true, and old becomes "2.0". When the
	 * archive is unreadable, the prefs are left unchanged.
	 */
	public final Bundle getUpdateInfo(String packagePath) {
		Bundle bundle = new Bundle();
		SharedPreferences gameInfoPrefs = context.getSharedPreferences("gameInfo",
				(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String newVername = gameInfoPrefs.getString("newvername", null);
		String oldVername = gameInfoPrefs.getString("oldvername", null);
		PackageInfo info = getArchivePackageInfo(packagePath);
		bundle.putString("oldvername", oldVername);
		if (info != null && info.versionName != null) {
			bundle.putString("newvername", info.versionName);
			if (info.versionName.equals(newVername)) {
				bundle.putBoolean("updated", true);
			}
			// Save oldver
			gameInfoPrefs.edit().putString("oldvername", info.versionName).commit();
			// Clearing the pending name means a later call reports "updated" only after something
			// stores "newvername" again.
			gameInfoPrefs.edit().remove("newvername").commit();
		}
		return bundle;
	}

	public final void releaseActivity() {
		// Currently does nothing.
	}

	/**
	 * Null or blank input is ignored. Otherwise the value is stored untrimmed under
	 * "currentShellVersion".
	 */
	public final void saveShellVersion(String newversion) {
		if (newversion != null && newversion.trim().length() > 0)
			context.getSharedPreferences("shell",
					(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
					.edit().putString("currentShellVersion", newversion)
					.commit();
	}

	/**
	 * Parses the "apkmainch" build-info value as a decimal int, or uses 0 when the build info is
	 * unavailable.
	 */
	public final int getMainChannel() {
		loadBuildInfo(context);
		return Integer.parseInt(buildInfoMap != null ? (String)buildInfoMap.get("apkmainch") : "0");
	}

	public final int getSubChannel() {
		loadBuildInfo(context);
		return Integer.parseInt(buildInfoMap != null ? (String)buildInfoMap.get("apksubch") : "0");
	}

	/**
	 * Checks the "savedch" preference first, then the first line of the mirror file on external
	 * storage. It returns null when neither exists or when reading throws.
	 */
	public final String readSavedChannel() {
		String channel = null;
		try {
			SharedPreferences extractInfoPrefs = context.getSharedPreferences("extractInfo", (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			channel =  extractInfoPrefs.getString("savedch", null);
			if (channel == null && isExternalStorageMounted()) {
				String pkgName = context.getPackageName();
				// This is the same path that saveChannel writes to.
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/." + pkgName + "/game_res/savedch");
				if (file.exists()) {
					InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
					BufferedReader br = new BufferedReader(isr);
					channel = br.readLine();
					br.close();	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}

	public final void saveChannel() {
		// The leading "" makes this string concatenation rather than int addition. For example,
		// main 12 and sub 3 give "123", not 15.
		String channel = "" + getMainChannel() + getSubChannel();
		SharedPreferences extractInfoPrefs = context.getSharedPreferences("extractInfo", (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		extractInfoPrefs.edit().putString("savedch", channel).commit();
		if (isExternalStorageMounted()) {
			try {
				String pkgName = context.getPackageName();
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/." + pkgName + "/game_res/savedch");
				// Creates the hidden package directory tree on external storage. An existing file
				// is deleted and rewritten.
				file.getParentFile().mkdirs();
				if (file.exists()) {
					file.delete();
				}
				OutputStreamWriter writer = new FileWriter(file);
				writer.write(channel, 0, channel.length());
				writer.flush();
				writer.close();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Returns true only when the active network is connected and its type is mobile. It returns
	 * false on any exception.
	 */
	public final boolean isMobileConnected() {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if ((networkInfo != null) && networkInfo.isConnected()) {
				return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
	/**
	 * Clears "runningGameId" and sets "selfKill" in "gameInfo" first, so other processes can read
	 * the flags. It then kills only the app's own other processes whose names contain
	 * ":platform.gameplugin"; the calling process keeps running.
	 */
	public final void killGameProcesses() {
		try {
			context.getSharedPreferences("gameInfo",
					(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit()
					.remove("runningGameId").commit();
			context.getSharedPreferences("gameInfo",
					(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
					.edit().putBoolean("selfKill", true).commit();
			int uid = Process.myUid();
			int pid = Process.myPid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
			ActivityManager.RunningAppProcessInfo info;
			while (i.hasNext()) {
				info = i.next();
				// Matching both the uid and a different pid limits the loop to this app's other
				// processes and keeps the current one alive.
				if (info.uid == uid && info.pid != pid) {
					Log.d("ApkHelper", "alive " + info.processName + ", pid=" + info.pid);
					if (info.processName.contains(":platform.gameplugin")) {
						Process.killProcess(info.pid);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same preference flags as killGameProcesses, then kills every other process with
	 * this uid, and the calling process last.
	 */
	public final void killAllProcesses() {
		try {
			context.getSharedPreferences("gameInfo",
					(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit()
					.remove("runningGameId").commit();
			context.getSharedPreferences("gameInfo",
					(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
					.edit().putBoolean("selfKill", true).commit();
			int uid = Process.myUid();
			int pid = Process.myPid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
			ActivityManager.RunningAppProcessInfo info;
			while (i.hasNext()) {
				info = i.next();
				if (info.uid == uid && info.pid != pid) {
					Log.d("ApkHelper", "all alive " + info.processName + ", pid=" + info.pid);
					Process.killProcess(info.pid);
				}
			}
			// This comes last so the loop finishes signalling the other processes before this
			// process ends.
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
