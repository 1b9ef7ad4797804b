/*
 * Runs in the background to unpack every archive entry whose path contains "extract/3rd/" into the
 * target directory. Plugin entries become .jar files, and config entries become .tmp files. After
 * the loop, under ApkHelper.lock, the config is renamed into place; extractInfo prefs, channel and
 * started are then updated and waiters notified. GameApi is disabled while entries are written,
 * and run always creates the private "extracted" marker file at the end. The helper must already
 * have its activity and context set, and the target directory is joined to entry paths directly,
 * so it is expected to end with "/".
 */
package com.open.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.os.Process;

import com.zt.sdk.GameApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ExtractThread extends Thread {
	/**
	 * Supplies the activity, context and cacheEnabled flag, and its started flag is reset after
	 * extraction.
	 */
	final ApkHelper helper;
	private String targetDir;
	private String label;
	private String apkPath;

	public ExtractThread(ApkHelper helper, String label, String apkPath, String targetDir) {
		super();
		this.helper = helper;
		this.label = label;
		this.apkPath = apkPath;
		this.targetDir = targetDir;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			extractArchive(new File(apkPath), targetDir);
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				// The marker file is created even when extraction failed. Any error from creating
				// it is ignored.
				helper.activity.openFileOutput("extracted", Context.MODE_PRIVATE).close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Throws IOException only when the archive cannot be opened. Errors from individual entries
	 * are caught inside, so the zip is still closed and GameApi re-enabled.
	 */
	private int extractArchive(File zipFilePath, String outDir) throws IOException {
		File outFolder = new File(outDir);
		outFolder.mkdirs();
		
		GameApi gameApi = GameApi.getInstance();
		ZipFile zipFile = new ZipFile(zipFilePath);
		// Disabled during extraction and enabled again at the end, even after an error. An archive
		// that cannot be opened leaves it enabled.
		gameApi.setEnable(0);
		
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		OutputStream bos;
		InputStream bis;
		byte[] buf = new byte[1024];
		int l;
		String configFileName = null;
		String tmp, tmpconfig;
		ZipEntry ze;
		int index;
		try {
			while (e.hasMoreElements()) {
				ze = e.nextElement();
				index = ze.getName().indexOf("extract/3rd/");
				if (index != -1) {
					// Skipping the 8 characters of "extract/" keeps the path from "3rd/" on. For
					// example, "assets/extract/3rd/apk/foo.apk" becomes "3rd/apk/foo.apk".
					tmp = ze.getName().substring(index + 8);
					if (!ze.isDirectory()) {
						long size = ApkHelper.freeSpaceOf(outDir), entrySize = ze.getSize();
						// Targets under /data must keep 20 MB spare. For example, a 5,242,880-byte
						// entry then needs 26,214,400 bytes free.
						if(outDir.startsWith("/data")){
							// keep an extra 20 MB free on internal storage
							entrySize = ze.getSize() + 20971520L;
						}
						if (entrySize > size) {
							// Sends message 20, carrying the required byte count, to CoActivity's
							// handler. The thrown exception ends the loop and is caught below, so
							// the rename and prefs step is skipped.
							Message msg = Message.obtain();
							msg.what = 20;
							msg.obj = entrySize;
							((CoActivity) helper.activity).handler.sendMessage(msg);
							ApkHelper.getInstance().releaseActivity();
							throw new RuntimeException("Space not enough to start this app");
						}

						// byte count of the extracted plugin, -1 for config files
						long tmpSum = -1;
						String parsedName = null;
						// Config entries are written with a .tmp suffix, and only the base name of
						// the last such entry is remembered for the rename.
						if (ze.getName().indexOf("/config/") != -1) {
							parsedName = outDir + tmp;
							parsedName += ".tmp";
							configFileName = ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
						} else {
							// For example, outDir "/x/" and "3rd/apk/foo.apk" give
							// "/x/3rd/jar/foo.jar".
							parsedName = outDir + tmp;
							parsedName = parsedName.substring(0, parsedName.lastIndexOf('.'))
									+ ".jar";
							parsedName = parsedName.replace("/apk/", "/jar/");
							tmpSum = 0;
						}
						// An entry whose canonical path falls outside the output folder, for
						// example through "..", is silently skipped.
						if (!isInsideDir(outFolder, new File(parsedName))) {
							continue;
						}
						new File(parsedName).getParentFile().mkdirs();
						bos = new BufferedOutputStream(new FileOutputStream(parsedName));
						bis = new BufferedInputStream(zipFile.getInputStream(ze));
						while ((l = bis.read(buf, 0, 1024)) != -1) {
							// The count runs only for plugin jars; later code uses it only to tell
							// plugins from config files.
							if (tmpSum != -1) {
								tmpSum += l;
							}
							bos.write(buf, 0, l);
						}
						bis.close();
						bos.flush();
						bos.close();
						if (tmpSum != -1 && helper.cacheEnabled) {
							// The cache folder is named after the jar's base name, for example
							// "foo", and gets a lib subfolder for GameApi.makeCache.
							String cn = parsedName.substring(parsedName.lastIndexOf('/') + 1,
									parsedName.lastIndexOf('.'));
							String fullPath = "/data/data/" + helper.context.getPackageName()
									+ "/gameplugins/" + cn;
							String libPath = fullPath + "/lib";
							new File(libPath).mkdirs();
							GameApi.getInstance().makeCache(parsedName, fullPath, libPath);
						}
					}
				}
			}
			// rename
			synchronized (ApkHelper.lock) {
				// Renaming after every entry is written means the final config name appears only
				// once extraction has finished.
				tmpconfig = outDir + "3rd/config/" + configFileName + ".tmp";
				new File(tmpconfig).renameTo(new File(outDir + "3rd/config/" + configFileName));
				SharedPreferences extractInfoPrefs = helper.context.getSharedPreferences(
						"extractInfo",
						(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

				SharedPreferences.Editor editor = extractInfoPrefs.edit();
				editor.putString("components", configFileName);
				editor.putString("resExtracted", outDir);

				ConfigEntry config = ConfigStore.parseLocalConfig(outDir
						+ "3rd/config/" + configFileName);
				// "gid" is written only when the parsed config has a game id.
				if (config != null && config.gameId!=null) {
					try{
						editor.putString("gid",config.gameId);
					} catch (Exception ex) {
						editor.putString("gid", "20000");
					}
				}
				editor.commit();

				helper.saveChannel();
				// Clearing started and notifying while holding the lock means waiters wake after
				// the prefs and channel are saved.
				helper.started = false;
				ApkHelper.lock.notifyAll();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
        }
		zipFile.close();
        
		// Re-enabled both after success and after errors caught above.
		gameApi.setEnable(1);
		return 0;
	}

	/**
	 * Compares canonical paths, and the trailing separator stops "/d/out" from matching
	 * "/d/outside/f".
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
