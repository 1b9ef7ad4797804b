/*
 * Stores and moves game plugin packages, each made of a one-element XML .cfg file and a jar, under
 * game_res/3rd on internal storage (/data/data/<package>) and on external storage (/.<package>).
 * writeConfig and parseLocalConfig turn a ConfigEntry into that XML and back, and the scanning
 * methods build on them. conveyGame and conveyAllReady move items from a ready/ staging area into
 * 3rd/, rewrite their config, record extract info in shared preferences, run dexopt and remove the
 * same library from the other storage. While a move runs, an empty marker file named conveying
 * exists on external storage. setContext must be called before any instance method, because they
 * all build paths or read preferences from the stored context.
 */
package com.open.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zt.sdk.GameApi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Single shared instance: the conveying methods are synchronized on it, so a targeted move and a
 * bulk move never run at the same time.
 */
public final class ConfigStore
{
	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static ConfigStore instance = null;
	private final String logTag = "VerGer";
	/**
	 * Set by setContext; a null here makes every instance method throw on its first use of the
	 * context.
	 */
	private Context context = null;
	
	private String gameLabel = null;
	private Object lock = new Object();

	private ConfigStore()
	{
	}

	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized ConfigStore getInstance()
	{
		if (instance == null)
			instance = new ConfigStore();

		return instance;
	}

	/**
	 * Full form: also writes url, omd5 from oldMd5, patch and adl.
	 */
	public static void writeConfig(String srcFile, ConfigEntry gDetail)
	{
		writeConfig(srcFile, gDetail, true);
	}
	
	/**
	 * Writes one <ginfo> element; any exception is logged and swallowed, so callers cannot tell
	 * whether the file was written.
	 */
	public static void writeConfig(String srcFile, ConfigEntry gDetail, boolean benable) 
	{			
		try 
		{
			File fName = new File(srcFile);

			// An existing file is deleted and recreated because RandomAccessFile in "rw" mode does
			// not truncate, so a shorter new config would otherwise keep the tail of the old one.
			if (!fName.exists())
			{
				fName.getParentFile().mkdirs();
				fName.createNewFile();
			}
			else
			{
				fName.delete();
				fName.createNewFile();
			}

			String savePath = gDetail.savePath;

			// The literal "null" counts as missing because a null savePath is written by the
			// concatenation below as savepath="null" and read back as that string.
			if (gDetail.savePath == null || gDetail.savePath.length() == 0 || gDetail.savePath.equals("null"))
			{
				//	<root>/3rd/config/2.cfg
				String parentDir = srcFile.substring(0, srcFile.lastIndexOf("/")); //	<root>/3rd/config
				String parentDir2 = parentDir.substring(0, parentDir.lastIndexOf("/")); // <root>/3rd
				
				if (gDetail.urlPath != null && gDetail.urlPath.length() > 0) //jar
					savePath = parentDir2 + "/jar/" + gDetail.urlPath.substring(gDetail.urlPath.lastIndexOf("/") + 1) + ".dload";
			}

			Log.d("VerGer", "generateCfgFile srcFile = " + srcFile + ",savePath = " + savePath + ", gDetail.savePath = " + gDetail.savePath + ", gDetail.url = " + gDetail.urlPath + ", full=" + benable);
			
			RandomAccessFile myAccessFile = new RandomAccessFile(fName, "rw");
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<game>\n");
			// Only name, savepath and url go through xmlValue; ids, versions, sizes and hashes are
			// written verbatim.
			sb.append("<ginfo " + "id=\"" + gDetail.gameId + "\" " + "version=\"" + gDetail.version + "\" " + "level=\"" + gDetail.level +
					"\" " + "metaversion=\"" + gDetail.metaVersion + "\" " + "gfup=\"" + gDetail.forceUpdate + "\" " +
					"name=\"" + xmlValue(gDetail.gameName) + "\" " + "abbr=\"" + gDetail.gameLib + "\" " +
					"savepath=\"" + xmlValue(savePath) + "\" " +
					"flag=\"" + gDetail.flag + "\" " +
					"size=\"" + gDetail.size + "\" " +
					"dmd5=\"" + gDetail.diffMd5 + "\" ");
			
			// Short form, used after conveying: newMd5 goes into both omd5 and nmd5, and url,
			// patch and adl are left out, so a later parse reads url as null and patch and
			// autoDownload as false.
			if (benable)
			{
				sb.append("url=\"" + xmlValue(gDetail.urlPath) + "\" " + 
						"omd5=\"" + gDetail.oldMd5 + "\" " + 
						"nmd5=\"" + gDetail.newMd5 + "\" " + 
						"patch=\"" + (gDetail.patch ? "1" : "0") + "\" " +
						"adl=\"" + (gDetail.autoDownload ? "1" : "0") + "\" ");
			}
			else
			{
				sb.append("omd5=\"" + gDetail.newMd5 + "\" ");
				sb.append("nmd5=\"" + gDetail.newMd5 + "\" ");
			}
			
			sb.append(" />\n");
			sb.append("</game>\n");
			
			// getBytes uses the platform charset, which is UTF-8 on Android, and that matches the
			// UTF-8 decoding in parseLocalConfig.
			myAccessFile.write(sb.toString().getBytes());
			myAccessFile.close();
		}
		catch (Exception e) 
		{   
			Log.e("VerGer", "writeToFile Exception");      
			e.printStackTrace();
		}		
	}

	/**
	 * Escapes a value for an attribute of the config's XML; null stays null.
	 */
	private static String xmlValue(String value)
	{
		// htmlEncode escapes quotes, ampersands and angle brackets, so a value cannot end its
		// quoted attribute early.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * checkdir must end with "/". The jar, the downloading config and the .jar.dload file are
	 * deleted only when config/<gameLib>.cfg exists. Files are found by library name, not by the
	 * name of the config that was read.
	 */
	public static void removeOldVersion(String checkdir, String gameLib)
	{		
		if (checkdir == null)
			return;
		
		Log.d("VerGer", "removeOldVersion checkdir=" + checkdir + " gameLib=" + gameLib);

		File oldCfg = new File(checkdir + "config/" + gameLib + ".cfg");

		if (oldCfg.exists())
		{
			oldCfg.delete();
			
			File oldJar = new File(checkdir + "jar/" + gameLib + ".jar");
			oldJar.delete();

			File oldDloadcfg = new File(checkdir + "downloading/" + gameLib + ".cfg");
			oldDloadcfg.delete();

			File oldDloadjar = new File(checkdir + "jar/" + gameLib + ".jar.dload");
			oldDloadjar.delete();
		}

		return;
	}

	/**
	 * Returns null when the file is missing, empty or has no <ginfo>. A non-numeric flag or size
	 * throws inside the loop and is caught, so that element yields no entry.
	 */
	public static ConfigEntry parseLocalConfig(String cfgPathname)	
	{
		ConfigEntry gd = null;
		
		File f = new File(cfgPathname);		
		Log.d("VerGer", "parseLocalConfig:" + cfgPathname + " exists=" + f.exists());
		
		if (f.exists())
		{
			StringBuilder sbXml = new StringBuilder();

			try 
			{          
				// A failed read leaves the builder empty, and the length check below then skips
				// parsing.
				sbXml.append(new String(ApkHelper.readFile(cfgPathname), "UTF-8"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			String xmlinfo = sbXml.toString();
			
			if (xmlinfo != null && xmlinfo.length() != 0)
			{
				XmlPullParser parser = Xml.newPullParser();

				// 分别获取xml中的gameinfo
				String gameId = "";
				String version = "";
				String gameName = "";
				String gameLib = "";
				String savePath = "";
				String url = "";
				String patch = "";
				String omd5 = "";
				String nmd5 = "";
				String dmd5 = "";
				String leveln = "";
				String meta = "";
				String forceUpdate = "";
				String size = "0";
				String flagv = "";
				String adl = "";
				
				InputStream is = null;

				try 
				{
					if (xmlinfo != null && !xmlinfo.trim().equals(""))
						is = new ByteArrayInputStream(xmlinfo.getBytes());
				} 
				catch (Exception e) 
				{
					Log.d("VerGer", "parseLocalConfig e" + e);
					e.printStackTrace();
					return null;
				}

				try 
				{
					parser.setInput(is, "UTF-8");

					int event = parser.getEventType();

					while (event != XmlPullParser.END_DOCUMENT) 
					{
						switch (event) 
						{
						case XmlPullParser.START_TAG:
							// Each <ginfo> replaces gd, so in a file with several, the last one
							// wins.
							if (parser.getName().equalsIgnoreCase("ginfo")) 
							{
								gameId = parser.getAttributeValue(null, "id");
								version = parser.getAttributeValue(null, "version");
								gameName = parser.getAttributeValue(null, "name");
								gameLib = parser.getAttributeValue(null, "abbr");
								savePath = parser.getAttributeValue(null, "savepath");
								url = parser.getAttributeValue(null, "url");
								patch = parser.getAttributeValue(null, "patch");
								omd5 = parser.getAttributeValue(null, "omd5");
								nmd5 = parser.getAttributeValue(null, "nmd5");
								dmd5 = parser.getAttributeValue(null, "dmd5");
								size = parser.getAttributeValue(null, "size");
								
								// size defaults to "0" so that Long.parseLong below never receives
								// null.
								if (size == null)
									size = "0";

								flagv = parser.getAttributeValue(null, "flag");
								
								int flag = 0;
								
								if (flagv != null)
									flag = Integer.parseInt(flagv); // 默认0
								
								leveln = parser.getAttributeValue(null, "level");
								
								if (leveln == null)
									leveln = "1";

								meta = parser.getAttributeValue(null, "metaversion");
								
								if (meta == null)
									meta = "1";
								
								forceUpdate = parser.getAttributeValue(null, "gfup");
								
								if (forceUpdate == null)
									forceUpdate = "1";
								
								// Only the exact value "1" turns patch or adl on; "true" or "yes"
								// read as false.
								boolean isPatch = patch != null && patch.equals("1");
								adl = parser.getAttributeValue(null, "adl");
								boolean autoDownload = adl != null && adl.equals("1");
								
								// When savepath is missing or points at a deleted file, a jar
								// beside the config is tried. Example: "/r/3rd/config/g.cfg"
								// becomes "/r/3rd/jar/g.cfg" and then "/r/3rd/jar/g.jar". If that
								// jar is also absent, the stale path or null is kept.
								if (savePath == null || !new File(savePath).exists())
								{
									String strJarPathname = cfgPathname.replace("/config/", "/jar/");
									int pos_jarext = strJarPathname.lastIndexOf('.');
									String jarPathname = strJarPathname.substring(0, pos_jarext) + ".jar";
									
									if (new File(jarPathname).exists())
									{
										savePath = jarPathname;
									}
								}
								
								Log.d("VerGer", "gameId=" + gameId + " version=" + version + " level=" + leveln + " gameLib=" + gameLib);
								
								gd = new ConfigEntry(gameId, gameLib, gameName, url, savePath, cfgPathname, Long.parseLong(size), version, leveln, meta, forceUpdate, isPatch, omd5, nmd5, dmd5, autoDownload, flag);
							}
							break;
						default:
							break;
						}
						
						event = parser.next();
					}
					
					is.close();

				} 
				catch (XmlPullParserException e) 
				{
					e.printStackTrace();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return gd;
	}
	
	/**
	 * Each call returns a new, empty, mutable raw ArrayList.
	 */
	public static List newGameList()
	{
		return new ArrayList();
	}
	
	public static List newPackageList()
	{
		return new ArrayList();
	}

	public static List newResourceList()
	{
		return new ArrayList();
	}
	
	public static void doNothing()
	{
	}

	/**
	 * The marker is created under the external storage path even when that storage is not mounted;
	 * any failure is only printed.
	 */
	private void createConveyingFlag()
	{
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
		
		try
		{
			if (!file.exists())
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the internal ready/config directory, then the external one, for a config with
	 * dstGameId whose jar exists and whose game is not running. Returns the moved entry, or null
	 * when nothing matched or a step failed. Only the first match is moved.
	 */
	public synchronized ConfigEntry conveyGame(String dstGameId)
	{
		try
		{
			createConveyingFlag();
			
			ApkHelper gh = ApkHelper.getInstance();
			String packageName = context.getPackageName();
			List<String> checkDirs = new ArrayList<String>();
			checkDirs.add("/data/data/" + packageName + "/game_res/3rd/ready/");
			
			if (ApkHelper.isExternalStorageMounted())
				checkDirs.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/");
			
			for (String checkDir : checkDirs)
			{
				String cfgPath = checkDir + "config/";
				
				if (new File(cfgPath).exists())
				{
					Log.d(logTag, "searching dir " + checkDir);
					
					File[] cfgFiles = new File(cfgPath).listFiles(new CfgFilenameFilter(this));
					for (File cfgFile : cfgFiles)
					{
						ConfigEntry detail = parseLocalConfig(cfgFile.getPath());
						
						if (detail != null)
						{
							if (detail.savePath != null)
							{
								if (detail.gameId.equals(dstGameId) && new File(detail.savePath).exists() && !isGameRunning(dstGameId))
								{
									// Game processes are stopped before the jar is renamed, copied
									// or deleted.
									gh.killGameProcesses();
									
									long sdfree = 0;
									String sdDir = null;
									
									if (ApkHelper.isExternalStorageMounted())
									{
										sdDir = Environment.getExternalStorageDirectory().toString();
										sdfree = ApkHelper.freeSpaceOf(sdDir);
									}

									long datafree = ApkHelper.freeSpaceOf("/data/");
									// Example: a 2 KB config and a 10 MB jar need about 10 MB.
									// Internal free space is logged but not compared.
									long required = cfgFile.length() + new File(detail.savePath).length();
									Log.d(logTag, "required=" + required + ", dataFree=" + datafree + ", sdFree=" + sdfree);

									String dstCfg = cfgFile.getPath().replace("/3rd/ready/", "/3rd/");
									String dstJar = detail.savePath.replace("/3rd/ready/", "/3rd/");
									
									// External storage is chosen when its free space exceeds the
									// requirement, or when the jar already lives there, whatever
									// its free space.
									if (sdfree > required || (sdDir != null && detail.savePath.startsWith(sdDir)))
									{
										// Keeps the suffix from "/game_res/" and puts the chosen
										// root in front. Example:
										// "/data/data/p/game_res/3rd/ready/config/g.cfg" becomes
										// "<sd>/.p/game_res/3rd/config/g.cfg".
										dstCfg = Environment.getExternalStorageDirectory().toString() + "/." + packageName + dstCfg.substring(dstCfg.indexOf("/game_res/"));
										dstJar = Environment.getExternalStorageDirectory().toString() + "/." + packageName + dstJar.substring(dstJar.indexOf("/game_res/"));
									}
									else
									{
										dstCfg = "/data/data/" + packageName + dstCfg.substring(dstCfg.indexOf("/game_res/"));
										dstJar = "/data/data/" + packageName + dstJar.substring(dstJar.indexOf("/game_res/"));
									}
									
									Log.d(logTag, "conveying gameId " + dstGameId + " cfg=" + cfgFile.getPath() + " to " + dstCfg);
									
									new File(dstCfg).getParentFile().mkdirs();
									new File(dstJar).getParentFile().mkdirs();
									File dstFileR = new File(dstJar);
									File jarOld = new File(detail.savePath);
									// Clears any previous jar at the destination before the rename
									// or copy.
									dstFileR.delete(); // clear first
									
									Log.d(logTag, "detail.savePath=" + detail.savePath + ", exist=" + new File(detail.savePath).exists());
									
									// Source and destination sharing their first five characters,
									// for example both starting with "/data", counts as the same
									// volume, where a rename suffices; otherwise the jar is copied
									// and the original deleted.
									if (detail.savePath.substring(0, 5).equals(dstJar.substring(0, 5)))
									{
										jarOld.renameTo(dstFileR); // rename to newfile					
										if (dstFileR.exists() == false)
										{
											clearConveyingFlag();
											// When the rename fails, the ready config stays in
											// place, so a later call can try again.
											return null;
										}
									}
									else
									{
										ApkHelper.copyFile(jarOld, dstFileR);
										jarOld.delete();
									}
									
									// Updated before writing so that the new config points at the
									// moved jar.
									detail.savePath = dstJar;
									writeConfig(dstCfg, detail, false);
									
									// Removing the staging config keeps the item from being moved
									// a second time.
									cfgFile.delete();
									
									if (new File(dstCfg).exists() && new File(dstJar).exists())
									{
										// fill in extract info
										SharedPreferences shared_pre = context.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
										
										// MODE_MULTI_PROCESS from Honeycomb on lets other
										// processes see these values. The record is written only
										// when none exists or it already belongs to this game, so
										// another game's record is kept.
										String gid = shared_pre.getString("gid", null);
										if (gid == null || detail.gameId.equals(gid))
										{
											SharedPreferences.Editor edit = shared_pre.edit();
											edit.putString("components", detail.gameLib + ".cfg");
											// Stores the prefix before "3rd/". Example:
											// "/data/data/p/game_res/3rd/jar/g.jar" gives
											// "/data/data/p/game_res/".
											edit.putString("resExtracted", detail.savePath.substring(0, detail.savePath.indexOf("3rd/")));
											edit.putString("gid", detail.gameId);
											edit.commit();
										}
										
										// do dexopt here
										Log.d(logTag, "dexopting after convey...");
										// dexopt output always goes to internal
										// gameplugins/<gameLib>, with its lib directory created
										// first, whichever storage holds the jar.
										String dexopt_path = "/data/data/" + context.getPackageName() + "/gameplugins/" + detail.gameLib; 
										String libPath = dexopt_path + "/lib";
										new File(libPath).mkdirs();
										GameApi.getInstance().doDexOpt(detail.savePath, dexopt_path, libPath);
										
										String oldVersionDir = null;
										
										// Cleans the other storage. A jar under /data clears the
										// external 3rd directory if mounted, and any other jar
										// clears the internal one.
										if (detail.savePath.startsWith("/data") && ApkHelper.isExternalStorageMounted())
											oldVersionDir = Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/";
										else if (!detail.savePath.startsWith("/data"))
											oldVersionDir = "/data/data/" + packageName + "/game_res/3rd/";

										if (oldVersionDir != null)
											removeOldVersion(oldVersionDir, detail.gameLib);
										
										clearConveyingFlag();
										return detail;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The marker is removed on failure too; deleting it twice is harmless because delete
			// runs only if the file exists.
			clearConveyingFlag();
			e.printStackTrace();
		}
		
		clearConveyingFlag();
		return null;
	}
	
	/**
	 * Returns the external root when mounted and its free space exceeds totalQuota, else the
	 * internal root when its free space exceeds totalQuota plus 20 MiB, else null. Example with a
	 * 50 MB quota: external has 40 MB free, internal has 80 MB free, 80 > 70, so the internal root
	 * is returned.
	 */
	public final String getAvailableGameDir(long totalQuota)
	{
		String packageName = context.getPackageName();
		
		String sdPath = null;
		
		if (ApkHelper.isExternalStorageMounted())
		{				
			if (ApkHelper.freeSpaceOf(Environment.getExternalStorageDirectory()) > totalQuota)
				sdPath = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
		}

		if (sdPath == null && ApkHelper.freeSpaceOf("/data/data/") > (20 * 1024 * 1024 + totalQuota)) // reserved 20M
			sdPath = "/data/data/" + packageName + "/";
		
		return sdPath;
	}

	public final void setContext(Context context)
	{		
		// ApkHelper receives this context only when it has none yet, so one set earlier is kept.
		this.context = context;
		
		if (ApkHelper.getInstance().getContext() == null)
			ApkHelper.getInstance().setContext(context);
	}

	/**
	 * Moves every ready item whose jar exists and whose game is not running into 3rd on the same
	 * storage, with the same config, preference, dexopt and cleanup steps as conveyGame. A failed
	 * rename skips only that item.
	 */
	public final synchronized void conveyAllReady()
	{
		createConveyingFlag();
		
		String packageName = context.getPackageName();
		ApkHelper gh = ApkHelper.getInstance();
		List<String> checkDirs = new ArrayList<String>();
		checkDirs.add("/data/data/" + packageName + "/game_res/3rd/ready/");
		
		if (ApkHelper.isExternalStorageMounted())
			checkDirs.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/ready/");
		
		for (String checkDir : checkDirs)
		{
			String cfgPath = checkDir + "config/";
			
			if (new File(cfgPath).exists())
			{
				Log.d(logTag, "searching dir " + checkDir);
				
				File[] cfgFiles = new File(cfgPath).listFiles(new CfgFilenameFilter(this));
				for (File cfgFile : cfgFiles)
				{
					ConfigEntry detail = parseLocalConfig(cfgFile.getPath());
					
					if (detail != null)
					{
						if (detail.savePath != null)
						{
							if (new File(detail.savePath).exists() && !isGameRunning(detail.gameId))
							{
								gh.killGameProcesses();
								
								String dstCfg = cfgFile.getPath().replace("/3rd/ready/", "/3rd/");
								// Only the "/ready" segment is dropped, so source and destination
								// share a volume and a rename is enough; the existence check below
								// detects a failed rename.
								String dstJar = detail.savePath.replace("/3rd/ready/", "/3rd/");

								new File(detail.savePath).renameTo(new File(dstJar));
								
								if (new File(dstJar).exists() == false)
								{
									clearConveyingFlag();
									continue;
								}

								detail.savePath = dstJar;
								writeConfig(dstCfg, detail, false);
								
								cfgFile.delete();
								
								// fill in extract info
								SharedPreferences shared_pre = context.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
								
								String gid = shared_pre.getString("gid", null);
								if (gid == null || detail.gameId.equals(gid))
								{
									SharedPreferences.Editor edit = shared_pre.edit();
									edit.putString("components", detail.gameLib + ".cfg");
									edit.putString("resExtracted", detail.savePath.substring(0, detail.savePath.indexOf("3rd/")));
									edit.putString("gid", detail.gameId);
									edit.commit();
								}
								
								// do dexopt here
								Log.d(logTag, "dexopting after convey...");
								String dexopt_path = "/data/data/" + context.getPackageName() + "/gameplugins/" + detail.gameLib; 
								String libPath = dexopt_path + "/lib";
								new File(libPath).mkdirs();
								GameApi.getInstance().doDexOpt(detail.savePath, dexopt_path, libPath);
								
								String oldVersionDir = null;
								
								if (detail.savePath.startsWith("/data") && ApkHelper.isExternalStorageMounted())
									oldVersionDir = Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/";
								else if (!detail.savePath.startsWith("/data"))
									oldVersionDir = "/data/data/" + packageName + "/game_res/3rd/";

								if (oldVersionDir != null)
									removeOldVersion(oldVersionDir, detail.gameLib);
							}
						}
					}
				}
			}
		}
		
		clearConveyingFlag();
	}

	/**
	 * Describes the package bundled in the APK's assets: extract/3rd/config/<package>.cfg, or else
	 * the single file in that directory. Returns null when neither exists. setEnable(0) is called
	 * before and setEnable(1) after, including when an exception is caught.
	 */
	public final ConfigEntry parseInApkConfig(String apkPath)
	{
		ConfigEntry gInfo = null;
		
		GameApi inapkapi = GameApi.getInstance();
		inapkapi.setEnable(0);
		
		try
		{		
			AssetManager mgr = context.getResources().getAssets();
			
			String packageName = context.getPackageName();
			
			InputStream is = null;
			
			try
			{
				is = mgr.open("extract/3rd/config/" + packageName + ".cfg");
			}
			catch(Exception e){
			}
			
			if (is == null)
			{
				String[] files = mgr.list("extract/3rd/config");
				Log.d("VerGer", "parseInApkConfig size=" + files.length);
				
				if (files.length == 1) // only one
				{
					is = mgr.open("extract/3rd/config/" + files[0]);
				}
			}
			
			if (is != null)
			{
				XmlPullParser parser = Xml.newPullParser();
				
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(is, null);

				int event = parser.getEventType();

				// 分别获取xml中的gameinfo
				String gameId = "";
				String version = "";
				String gameName = "";
				String gameLib = "";
				String leveln = "";
				String meta = "";
				String flagv = "";

				while (event != XmlPullParser.END_DOCUMENT) 
				{
					switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase("ginfo")) 
						{
							gameId = parser.getAttributeValue(null, "id");
							version = parser.getAttributeValue(null, "version");
							gameName = parser.getAttributeValue(null, "name");
							gameLib = parser.getAttributeValue(null, "abbr");
							
							int flag = 0;
							
							flagv = parser.getAttributeValue(null, "flag");
							
							if (flagv != null)
								flag = Integer.parseInt(flagv); // 默认0
							
							leveln = parser.getAttributeValue(null, "level");
							
							if (leveln == null)
								leveln = "1";

							meta = parser.getAttributeValue(null, "metaversion");
							
							if (meta == null)
								meta = "1";
														
							Log.d("VerGer", "gameId=" + gameId + " version=" + version + " gameLib=" + gameLib);		
							
							gInfo = new ConfigEntry(gameId, version, leveln, meta, gameName, gameLib, flag);

							// The jar lives inside the APK, so the APK file itself serves as the
							// save path.
							gInfo.savePath = context.getApplicationContext().getPackageResourcePath();
							gInfo.inApk = true;
							
							ZipFile zipFile = new ZipFile(apkPath);
							// Zip entry names carry the "assets/" prefix that AssetManager paths
							// leave out.
							ZipEntry zipEntry = zipFile.getEntry("assets/extract/3rd/jar/" + packageName + ".jar");
							
							if (zipEntry == null)
							{
								String[] files = mgr.list("extract/3rd/jar");
								if (files.length == 1) // only one
								{
									zipEntry = zipFile.getEntry("assets/extract/3rd/jar/" + files[0]);
								}
							}

							if (zipEntry != null)
							{
								gInfo.size = zipEntry.getSize();
								// diffMd5 receives the entry's CRC-32 as a decimal string, not an
								// MD5.
								gInfo.diffMd5 = String.valueOf(zipEntry.getCrc());
							}
							zipFile.close();
						}
						break;
					default:
						break;
					}
					
					event = parser.next();
				}
				
				is.close();
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		inapkapi.setEnable(1);
		
		return gInfo;
	}
	
	/**
	 * Scans installed and ready config directories on both storages and returns a raw map from
	 * gameId to the newest ConfigEntry whose jar exists. Configs whose jar is missing are deleted.
	 */
	public final Map collectGameConfigs()
	{
		String packageName = context.getPackageName();
		List<String> checkDirs = new ArrayList<String>();
		String gameDir = "/data/data/" + packageName + "/";
		checkDirs.add(gameDir + "game_res/3rd/config/");
		checkDirs.add(gameDir + "game_res/3rd/ready/config/");
		
		if (ApkHelper.isExternalStorageMounted())
		{
			String sdPath = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			checkDirs.add(sdPath + "game_res/3rd/config/");
			checkDirs.add(sdPath + "game_res/3rd/ready/config/");
		}

		Map gameMap = new HashMap();

		for (String checkDir : checkDirs)
		{
			if (new File(checkDir).exists())
			{
				Log.d(logTag, "file exists " + checkDir);

				File file = new File(checkDir);
				File[] config = file.listFiles(new CfgFilenameFilter(this));

				if (config != null)
				{
					for (File f : config)
					{
						ConfigEntry gDetail = parseLocalConfig(f.getPath());
						
						if (gDetail != null)
						{
							if (gDetail.savePath != null && new File(gDetail.savePath).exists())
							{								
								if (gameMap.containsKey(gDetail.gameId) == false)
								{
									gameMap.put(gDetail.gameId, gDetail);
								}
								else
								{
									ConfigEntry gDetailOld = (ConfigEntry)gameMap.get(gDetail.gameId);
									
									// Versions and levels compare as integers, and a swap makes
									// gDetail the newer entry. Example: the map holds v3 and v2 is
									// found next, so v2 becomes gDetailOld and v3 stays.
									if (Integer.parseInt(gDetail.version) < Integer.parseInt(gDetailOld.version) ||
										(gDetail.version.equals(gDetailOld.version) && Integer.parseInt(gDetail.level) < Integer.parseInt(gDetailOld.level)))
									{
										// the one found first is newer: keep it and drop this one
										ConfigEntry gDetailNewer = gDetailOld;
										gDetailOld = gDetail;
										gDetail = gDetailNewer;
									}
									
									// Files of a running game are left alone, but the map still
									// takes the newer entry.
									if (isGameRunning(gDetailOld.gameId) == false)
									{
										if (Integer.parseInt(gDetailOld.version) < Integer.parseInt(gDetail.version) || 
											(gDetailOld.version.equals(gDetail.version) && Integer.parseInt(gDetailOld.level) < Integer.parseInt(gDetail.level)))
										{
											// The older config is deleted only when it is strictly
											// older by version, then by level; the older jar is
											// deleted in either case.
											new File(gDetailOld.configPath).delete(); // remove old cfg
										}
										
										new File(gDetailOld.savePath).delete(); // remove old
									}
									
									gameMap.put(gDetail.gameId, gDetail);
								}
							}
							else
							{
								Log.d(logTag, "savePath for " + f.getPath() + " not found, expected=" + gDetail.savePath);
								f.delete();
							}
						}	
					}
				}
			}
		}
		
		return gameMap;
	}
	
	/**
	 * Compares against runningGameId in the "gameInfo" preferences; a null gameId always gives
	 * false.
	 */
	public final boolean isGameRunning(String gameId)
	{
		boolean bret = false;
		
		SharedPreferences game_info_pre = context.getSharedPreferences("gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String runningGameId = game_info_pre.getString("runningGameId", null);
		
		if (gameId != null && gameId.equals(runningGameId))
		{
			bret = true;
		}
		
		Log.d(logTag, "gameRunning gameId " + gameId + "=" + bret + " currentGameId=" + runningGameId);
		
		return bret;
	}
	
	public final boolean isPackageForeground(String package_name)
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		
		// Reads the top activity of the most recent task. Since Android 5.0, getRunningTasks
		// returns only the caller's own tasks.
		String currentPackageName = runningTaskInfos.get(0).topActivity.getPackageName();
		
		Log.d(logTag, "runPackageName=" + currentPackageName);
		return (currentPackageName.length() > 0 && currentPackageName.equals(package_name));
	}
	
	/**
	 * Prefers the external root whenever storage is mounted, without checking space; both results
	 * end with "/".
	 */
	public final String getGameDir()
	{
		String gameDir = null;
		
		String packageName = context.getPackageName();		
		
		if (ApkHelper.isExternalStorageMounted())
			gameDir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
		
		if (gameDir == null)
			gameDir = "/data/data/" + packageName + "/";
		
		return gameDir;
	}
	
	public final boolean isConveying()
	{
		boolean bret = false;
		// Checks the same external marker path that createConveyingFlag uses, even when storage is
		// not mounted.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
		
		try
		{
			if (file.exists())
			{
				bret = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bret;
	}
	
	/**
	 * Called at the end of both conveying methods and on their failure paths.
	 */
	public final void clearConveyingFlag()
	{
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
		
		try
		{
			if (file.exists())
			{
				file.delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
