/*
 * Collects the app's version and channel values and keeps two version files under an app-specific
 * directory in step with the values built into the package. Channel IDs and the OTA version are
 * cached in SharedPreferences on first read. The comp version is kept as one line of text and the
 * main version as an XML file, both under game_res. The getCurrent* methods raise a stored value
 * to the packaged one when it is lower, rewriting the file through the matching save method.
 * Static methods take a Context on each call, while the instance methods use the context held by
 * the singleton, and getAllInfos gathers everything into a map of strings.
 */
package com.zt.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GHelpUtilBuild {
	public static final String PLATFORM_DIR = "tmp";
	public static final boolean DEBUG = false;
	
	/**
	 * Shared singleton, created lazily by getIntance; the instance methods read mContext from it.
	 */
	public static GHelpUtilBuild instance = null;
	/**
	 * Context for the instance methods; setContext must be called before any of them, since each
	 * one resolves paths and package info through it.
	 */
	private Context mContext = null;
	/**
	 * Records whether external storage was mounted when the singleton was built; getAppRootDir
	 * re-checks the state on each call instead.
	 */
	private boolean hasSD = false;
	private static final String TAG = "LBCGUB";
	
	private GHelpUtilBuild() {
		this.hasSD = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * Builds the singleton on the first call and returns that same object afterwards.
	 */
	public static GHelpUtilBuild getIntance() {
		if (instance == null) {
			instance = new GHelpUtilBuild();
		}
		return instance;
	}

	/**
	 * 将byte[] 按小端序转成 int
	 * 
	 * @param buf
	 * @return
	 */
	public static int byteArraytoInt(byte[] buf) {
		// Each byte is masked with 0xff before shifting so a negative byte adds its unsigned
		// value, and byte ix lands at bits ix*8 (little-endian). For example {0x01, 0x02} gives 1
		// + (2 << 8) = 513, {0xFF} gives 255, and an empty array gives 0.
		int rst = 0;
		int len = buf.length;
		for (int ix = 0; ix < len; ++ix)
			rst += ((int) buf[ix] & 0xff) << (ix * 8);
		return rst;
	}
	
	/**
	 * 返回sdcard本应用的根目录
	 * @param context
	 * @return
	 */
	public static String getAppRootDir(Context context) {
		// The result always ends in a slash so callers can append "game_res/..." directly. With
		// storage mounted and package "com.example.game" it is "<external
		// dir>/.com.example.game/", otherwise "/data/data/com.example.game/".
		String rst = null;
		
		String appPkgName = context.getPackageName();
		boolean hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(hasSD) {
			rst = Environment.getExternalStorageDirectory().toString() + "/." + appPkgName + "/";
		}else {
			rst = "/data/data/" + appPkgName + "/";
		}
		
		return rst;
	}
	
	/**
	 * 保存版标识到文件
	 * @param compVer
	 * @param context
	 */
	public static void saveCompVersionToFile(String compVer, Context context) {
		// A null or blank version is ignored, so the existing file is left untouched.
		if(compVer == null || compVer.trim().length() <= 0)
			return;
		File file = new File(GHelpUtilBuild.getAppRootDir(context) + "game_res/compVersion");
		try {
			// The old file is removed and the parent directory is created before writing. The
			// version is written as raw bytes in the default charset with no newline, and
			// getCurrentCompVersion reads it back with readLine.
			if(file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(compVer.getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存主版本到文件
	 * @param mainVer
	 */
	public static void saveMainVersionToFile(String mainVer, Context context) {
		// A null or blank version leaves verinfo.cfg unchanged.
		if(mainVer == null || mainVer.trim().length() <= 0)
			return;
		String xmlContent = "";
		File file = new File(GHelpUtilBuild.getAppRootDir(context) + "game_res/verinfo.cfg");
		
		try {
			if(file.exists()) {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader bReader = new BufferedReader(reader);
				String temp = null;
				// Lines are joined without separators, so a rewritten file loses its line breaks.
				while((temp = bReader.readLine()) != null) {
					xmlContent += temp;
				}
				reader.close();
				if(xmlContent.length() > 0) {
					//替换main标签的version值
					StringBuilder xmlBuilder = new StringBuilder(xmlContent);
					String mainStr = "<main";
					int mainIdx = xmlBuilder.indexOf(mainStr);
					String subStr = "";
					if(mainIdx >= 0) {
						subStr = "version=";
						// The search for version= starts after "<main", so the version attribute
						// of the XML declaration, which comes first, is not matched. For the text
						// <main version="48" />, stIdx and edIdx are the two quotes, the 48
						// between them is deleted and "50" inserted, giving <main version="50" />.
						int subIdx = xmlBuilder.indexOf(subStr, mainIdx + mainStr.length());
						if(subIdx >= 0) {
							//提取位置
							int stIdx = xmlBuilder.indexOf("\"", subIdx);
							int edIdx = xmlBuilder.indexOf("\"", stIdx + 1);
							if(stIdx >= 0 && edIdx >= 0) {
								xmlBuilder.delete(stIdx + 1, edIdx);
								xmlBuilder.insert(stIdx + 1, mainVer);
								xmlContent = xmlBuilder.toString();
							}
						}
					}
				}
			}
			// Empty only when the file was missing or had no content. A non-empty file without a
			// main tag or quoted version is written back as read, without the new version.
			if(xmlContent.length() == 0) {
				StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				xmlBuilder.append("<verinfo>\n");
				xmlBuilder.append("<main version=\"" + mainVer + "\" />\n");
				xmlBuilder.append("</verinfo>");
				xmlContent = xmlBuilder.toString();
			}
			// An existing file is deleted and recreated by the FileOutputStream below, so the
			// write always starts from an empty file.
			if(!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}else {
				file.delete();
			}
			
			OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			BufferedWriter bWriter = new BufferedWriter(outWriter);
			bWriter.write(xmlContent);
			bWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取当前版本标识， 以配置文件为准
	 * @param context
	 * @return
	 */
	public static String getCurrentCompVersion(Context context) {
		// Returns "0" if an exception is thrown before any value is assigned.
		String retValue = "0";
		try {
			String fpCompVer = GHelpUtilBuild.getAppRootDir(context) + "game_res/compVersion";
			File compVerFile = new File(fpCompVer);
			if(compVerFile.exists()) {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(compVerFile), "UTF-8");
				// Only the first line is used. If it is missing or empty, the packaged value from
				// getCompVersion is used instead.
				String temp = new BufferedReader(reader).readLine();
				retValue = temp;
				int compVer = GHelpUtilBuild.getCompVersion(context);
				reader.close();
				if(retValue == null || retValue.length() == 0) {
					Log.d(TAG, "getCurrentCompVersion context compVersion:" + retValue);
					retValue = String.valueOf(GHelpUtilBuild.getCompVersion(context));
				}
				// The stored value is only ever raised. For example, stored "14000" below packaged
				// 14307 returns "14307" and rewrites the file, while a stored "14400" is returned
				// unchanged. Non-numeric text makes parseInt throw, and the catch then returns
				// that text as read.
				if(Integer.parseInt(retValue) < compVer) {
					retValue = String.valueOf(compVer);
					saveCompVersionToFile(retValue, context);
				}
			}else {
				// With no file yet, the packaged value becomes the stored one.
				retValue = String.valueOf(GHelpUtilBuild.getCompVersion(context));
				saveCompVersionToFile(retValue, context); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	/**
	 * 获取当前的主版本，以配置为准
	 * @param context
	 * @return
	 */
	public static String getCurrentMainVersion(Context context) {
		// Stays "0" if reading or parsing throws before a version is found.
		String mainVer = "0";
		try {
			String mainVerInfo = GHelpUtilBuild.getAppRootDir(context) + "game_res/verinfo.cfg";
			File mainVerFile = new File(mainVerInfo);
			if(mainVerFile.exists()) {
				StringBuilder out = new StringBuilder();
				InputStream in = new FileInputStream(mainVerFile);
				byte[] buf = new byte[1024];
				int readLen = 0;
				while((readLen = in.read(buf)) > 0) {
					out.append(new String(buf, 0, readLen, "UTF-8"));
				}
				in.close();
				String inString = out.toString();
				//解析出主版本号
				//<main version="1234" />
				if(inString != null && inString.trim() != null && inString.trim().length() > 0) {
					InputStream inStream = new ByteArrayInputStream(inString.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(inStream, "UTF-8");
					int type = parser.getEventType();
					String name = "";
					// Walks every start tag. The version attribute of the last main tag
					// (case-insensitive) wins, and a main tag without that attribute sets mainVer
					// to null.
					while(type != XmlPullParser.END_DOCUMENT){
						switch(type) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if(name.equalsIgnoreCase("main")) {
								String mainVersion = parser.getAttributeValue(null, "version");
								mainVer = mainVersion;
							}
							break;
						}
						type = parser.next();
					}
					inStream.close();
				}
				//比较
				int mainVersion = GHelpUtilBuild.getMainVersion(context);
				// A missing or empty attribute falls back to the packaged main version from
				// getMainVersion.
				if(mainVer == null || mainVer.length() == 0) {
					Log.d(TAG, "getCurrentMainVersion context mainVersion:" + mainVer);
					mainVer = String.valueOf(GHelpUtilBuild.getMainVersion(context));
				}
				// Same raise-only rule as the comp version. A stored value below the packaged one
				// is replaced and written back through saveMainVersionToFile, which edits the
				// quoted value in place.
				if(Integer.parseInt(mainVer) < mainVersion) {
					mainVer = String.valueOf(mainVersion);
					saveMainVersionToFile(mainVer, context);
				}
			}else {
				//文件不存在，创建
				mainVer = String.valueOf(GHelpUtilBuild.getMainVersion(context));
				saveMainVersionToFile(mainVer, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mainVer;
	}
	
	/**
	 * 获取默认支付方式，目前固定返回空串
	 * @param context
	 * @return
	 */
	public static String getDefaultPayPlatform(Context context) {
		// The result is the empty string whether or not the package lookup succeeds.
		String defPay = "";
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
		} catch (NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		
		return defPay;
	}
	
	/**
	 * 
	 * @return 玩家主渠道ID
	 */
	public static int getMainChId(Context context) {
		// A stored 0 means no value yet. After a successful package lookup, 31000 is stored so
		// later calls read it from preferences. Any non-zero stored value is returned as is, even
		// if it differs from 31000.
		SharedPreferences settings = context.getSharedPreferences("kxqpChannal", Context.MODE_PRIVATE);
		int mainChId = settings.getInt("mainChannalId", 0);
		if (mainChId == 0) {
			try {
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = appinfo.metaData;
				mainChId = 31000;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("mainChannalId", mainChId);
				editor.commit();
			} catch (NameNotFoundException e) {
			} catch (NullPointerException e) {
			}
		}
		return mainChId;
	}
	
	/**
	 * 返回玩家的二级渠道 ID
	 * @param context
	 * @return
	 */
	public static int getSubChId(Context context) {
		// Same caching scheme as getMainChId under the key subChannalId, storing 1 on the first
		// successful lookup.
		SharedPreferences settings = context.getSharedPreferences("kxqpChannal", Context.MODE_PRIVATE);
		int subChId = settings.getInt("subChannalId", 0);
		if (subChId == 0) {
			try {
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = appinfo.metaData;
				subChId = 1;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("subChannalId", subChId);
				editor.commit();
			} catch (NameNotFoundException e) {
			} catch (NullPointerException e) {
			}
		}
		return subChId;
	}
	
	/**
	 * @return 打包的主渠道ID
	 */
	public static int getApkMainCh(Context context) {
		// Returns 31000 when the package lookup succeeds, and 0 if any exception is thrown.
		// Nothing is cached, unlike getMainChId.
		int apkMainChId = 0;
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			apkMainChId = 31000;
		} catch (Exception e) {
		}
		return apkMainChId;
	}
	
	/**
	 * @return 打包的二级渠道ID
	 */
	public static int getApkSubCh(Context context) {
		// Returns 1 on a successful package lookup, 0 on any exception. No preference is read or
		// written.
		int apkSubChId = 0;
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			apkSubChId = 1;
		} catch (Exception e) {
		}
		return apkSubChId;
	}

	/**
	 * 获取当前程序的 版本 成功返回版本名称，代表ota版本
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Returns the OTA version as a decimal string, so it also caches that version in
		// preferences on first use. It stays "" only if getOTAVersion throws.
		String otaVer = "";
		try {
			otaVer = String.valueOf(getOTAVersion(context));
			if (otaVer == null || otaVer.length() <= 0) {
				otaVer = "";
			}
		} catch (Exception e) {
		}
		return otaVer;
	}
	
	/**
	 * 获取当前程序的 版本 成功返回版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Reads versionCode from the installed PackageInfo and returns 0 when the package name is
		// not found.
		int version = 0;
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	/**
	 * 取得当前OTA版本
	 * @return
	 */
	public static int getOTAVersion(Context context) {
		int OTAVersion = 0;
		// The preference file kxqpVersion caches the value. A stored 0 triggers the package
		// lookup, which stores 1005 on success, and a non-zero stored value is returned without
		// the lookup.
		SharedPreferences settings = context.getSharedPreferences("kxqpVersion", Context.MODE_PRIVATE);
		OTAVersion = settings.getInt("OTAVersion", 0);
		if (OTAVersion == 0) {
			try {
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
				Bundle metaData = appinfo.metaData;
				OTAVersion = 1005;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("OTAVersion", OTAVersion);
				editor.commit();
			} catch (NameNotFoundException e) {
			} catch (NullPointerException e) {
			}
		}
		return OTAVersion;
	}
	
	/**
	 * 返回apk的主版本
	 * @param context
	 * @return
	 */
	public static int getMainVersion(Context context) {
		// Returns 50 after a successful package lookup and 0 if it throws; the log message reuses
		// the getCompVersion label.
		int ver = 0;
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			ver = 50;
		} catch (Exception e) {
			Log.d(TAG, "getCompVersion e:" + e);
		}
		return ver;
	}
	
	/**
	 * 返回apk的资源版本号
	 * @param context
	 * @return
	 */
	public static int getCompVersion(Context context) {
		// Returns 14307 after a successful package lookup and 0 if it throws.
		// getCurrentCompVersion compares the stored file against this value.
		int ver = 0;
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			ver = 14307;
		} catch (Exception e) {
			Log.d(TAG, "getCompVersion e:" + e);
		}
		return ver;
	}
	
	/**
	 * 获取指定文件的md5字符串
	 * @param fileName
	 * @return
	 */
	public String computeFileMd5(String fileName) {
		// Returns null for a null or empty name, a missing file, or any read or digest failure.
		String md5Str = null;
		if(fileName == null || fileName.length() == 0) 
			return md5Str;
		
		File file = new File(fileName);
		if(file.exists()) {
			byte[] buffer = new byte[1024];
			int len = 0;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				while((len=in.read(buffer, 0, 1024))!=-1) {
					digest.update(buffer, 0, len);
				}
				in.close();
				byte[] digestByte = digest.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < digestByte.length; i++) {
					// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1
					// so each byte keeps two digits. For example 0x0a becomes "10a" and then "0a",
					// so the result is always 32 lowercase characters.
					sb.append(Integer.toString((digestByte[i] & 0xff) + 0x100, 16).substring(1));
				}
				md5Str = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return md5Str;
	}
	
	/**
	 * 获取数据流的md5 字符串
	 * @param in 数据流，读取完毕后关闭
	 * @return
	 */
	public String computeStreamMd5(InputStream in) {
		// The caller hands over the stream. It is read in 1024-byte blocks to the end and then
		// closed here; null input returns null.
		String md5Str = null;
		if(in == null)
			return md5Str;
			
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			while((len=in.read(buffer, 0, 1024))!=-1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			byte[] digestByte = digest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digestByte.length; i++) {
				sb.append(Integer.toString((digestByte[i] & 0xff) + 0x100, 16).substring(1));
			}
			md5Str = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return md5Str;
	}
	
	/**
	 * @return 打包的主渠道ID
	 */
	public int getApkMainCh() {
		int apkMainChId = 0;
		try {
			// Same as the static getApkMainCh but uses mContext and logs the exception. A null
			// mContext makes the call throw, and the method returns 0.
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			apkMainChId = 31000;
		} catch (Exception e) {
			Log.d(TAG, "getApkMainCh e:" + e);
		}
		return apkMainChId;
	}
	
	/**
	 * @return 打包的二级渠道ID
	 */
	public int getApkSubCh() {
		int apkSubChId = 0;
		try {
			// Instance form of getApkSubCh: 1 on a successful lookup through mContext, otherwise 0
			// with the exception logged.
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			apkSubChId = 1;
		} catch (Exception e) {
			Log.d(TAG, "getApkSubCh e:" + e);
		}
		return apkSubChId;
	}
	
	/**
	 * 返回apk的资源版本号
	 * @return
	 */
	public int getCompVersion() {
		int ver = 0;
		try {
			// Instance form of getCompVersion through mContext, returning 14307 or 0.
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			ver = 14307;
		} catch (Exception e) {
			Log.d(TAG, "getCompVersion e:" + e);
		}
		return ver;
	}
	
	/**
	 * 返回apk的主版本
	 * @return
	 */
	public int getMainVersion() {
		int ver = 0;
		try {
			// Instance form of getMainVersion through mContext, returning 50 or 0.
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			ver = 50;
		} catch (Exception e) {
			Log.d(TAG, "getCompVersion e:" + e);
		}
		return ver;
	}
	
	/**
	 * 返回apk的OTA版本
	 * @return
	 */
	public int getOTAVersion() {
		int OTAVersion = 0;
		try {
			// Unlike the static getOTAVersion, no preference is read or cached; it returns 1005
			// after a successful lookup or 0.
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			OTAVersion = 1005;
		} catch (Exception e) {
			Log.d(TAG, "getOTAVersion e:" + e);
		}
		return OTAVersion;
	}
	
	/**
	 * 获取当前版本标识， 以配置文件为准
	 * @return
	 */
	public String getCurrentCompVersion() {
		// Starts as null rather than "0", so an exception before the first assignment makes this
		// return null where the static form returns "0".
		String retValue = null;
		try {
			String fpCompVer = GHelpUtilBuild.getAppRootDir(mContext) + "game_res/compVersion";
			File compVerFile = new File(fpCompVer);
			if(compVerFile.exists()) {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(compVerFile), "UTF-8");
				String temp = new BufferedReader(reader).readLine();
				retValue = temp;
				int compVer = getCompVersion();
				reader.close();
				if(retValue == null || retValue.length() == 0) {
					Log.d(TAG, "getCurrentCompVersion compVersion:" + retValue);
					retValue = String.valueOf(GHelpUtilBuild.getCompVersion(mContext));
				}
				// Raise-only comparison against the instance getCompVersion. A lower stored value
				// is replaced and written with the instance saveCompVersionToFile.
				if(Integer.parseInt(retValue) < compVer) {
					retValue = String.valueOf(compVer);
					saveCompVersionToFile(retValue);
				}
			}else {
				retValue = String.valueOf(getCompVersion());
				saveCompVersionToFile(retValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	/**
	 * 获取当前的主版本，以配置为准
	 * @return
	 */
	public String getCurrentMainVersion() {
		// Same parsing and raise-only rule as the static getCurrentMainVersion, reading the file
		// under mContext's root directory.
		String mainVer = "0";
		try {
			String mainVerInfo = GHelpUtilBuild.getAppRootDir(mContext) + "game_res/verinfo.cfg";
			File mainVerFile = new File(mainVerInfo);
			if(mainVerFile.exists()) {
				StringBuilder out = new StringBuilder();
				InputStream in = new FileInputStream(mainVerFile);
				byte[] buf = new byte[1024];
				int readLen = 0;
				while((readLen = in.read(buf)) > 0) {
					out.append(new String(buf, 0, readLen, "UTF-8"));
				}
				in.close();
				String inString = out.toString();
				//解析出主版本号
				//<main version="1234" />
				if(inString != null && inString.trim() != null && inString.trim().length() > 0) {
					InputStream inStream = new ByteArrayInputStream(inString.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(inStream, "UTF-8");
					int type = parser.getEventType();
					String name = "";
					while(type != XmlPullParser.END_DOCUMENT){
						switch(type) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if(name.equalsIgnoreCase("main")) {
								// With several main tags, the last one's version attribute is
								// kept, and a missing attribute leaves null for the fallback
								// below.
								mainVer = parser.getAttributeValue(null, "version");
							}
							break;
						}
						type = parser.next();
					}
					inStream.close();
				}
				//比较
				int mainVersion = getMainVersion();
				if(mainVer == null || mainVer.length() == 0) {
					Log.d(TAG, "getCurrentMainVersion mainVersion:" + mainVer);
					mainVer = String.valueOf(getMainVersion());
				}
				if(Integer.parseInt(mainVer) < mainVersion) {
					mainVer = String.valueOf(mainVersion);
					saveMainVersionToFile(mainVer);
				}
			}else {
				//文件不存在，创建
				mainVer = String.valueOf(getMainVersion());
				saveMainVersionToFile(mainVer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mainVer;
	}
	
	/**
	 * 保存版标识到文件
	 * @param compVer
	 */
	public void saveCompVersionToFile(String compVer) {
		// The path is resolved before the try block, so a null mContext makes getAppRootDir throw
		// out of this method rather than being caught.
		if(compVer == null || compVer.trim().length() <= 0)
			return;
		File file = new File(GHelpUtilBuild.getAppRootDir(mContext) + "game_res/compVersion");
		try {
			if(file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(compVer.getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存主版本到文件
	 * @param mainVer
	 */
	public void saveMainVersionToFile(String mainVer) {
		// Same read, in-place quote replacement and rewrite as the static saveMainVersionToFile,
		// using mContext for the path.
		if(mainVer == null || mainVer.trim().length() <= 0)
			return;
		String xmlContent = "";
		File file = new File(GHelpUtilBuild.getAppRootDir(mContext) + "game_res/verinfo.cfg");
		
		try {
			if(file.exists()) {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader bReader = new BufferedReader(reader);
				String temp = null;
				while((temp = bReader.readLine()) != null) {
					xmlContent += temp;
				}
				reader.close();
				if(xmlContent.length() > 0) {
					//替换main标签的version值
					StringBuilder xmlBuilder = new StringBuilder(xmlContent);
					String mainStr = "<main";
					int mainIdx = xmlBuilder.indexOf(mainStr);
					if(mainIdx >= 0) {
						// The search starts after "<main" so the XML declaration's version
						// attribute is skipped; the text between the next two quotes is replaced.
						int subIdx = xmlBuilder.indexOf("version=", mainIdx + mainStr.length());
						if(subIdx >= 0) {
							//提取位置
							int stIdx = xmlBuilder.indexOf("\"", subIdx);
							int edIdx = xmlBuilder.indexOf("\"", stIdx + 1);
							if(stIdx >= 0 && edIdx >= 0) {
								xmlBuilder.delete(stIdx + 1, edIdx);
								xmlBuilder.insert(stIdx + 1, mainVer);
								xmlContent = xmlBuilder.toString();
							}
						}
					}
				}
			}
			// The default document is built only when the file was missing or empty, and it holds
			// a single main tag.
			if(xmlContent.length() == 0) {
				StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				xmlBuilder.append("<verinfo>\n");
				xmlBuilder.append("<main version=\"" + mainVer + "\" />\n");
				xmlBuilder.append("</verinfo>");
				xmlContent = xmlBuilder.toString();
			}
			if(!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}else {
				file.delete();
			}
			
			OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			BufferedWriter bWriter = new BufferedWriter(outWriter);
			bWriter.write(xmlContent);
			bWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Map getAllInfos(Context context) {
		// Every value is a string, and the platform entry is always "12". Building the map has
		// side effects: channel and OTA preferences may be written, and the comp and main version
		// files may be created or raised by the getCurrent* calls.
		Map map = new HashMap();
		map.put("platform", "12");
		map.put("vername", getVersionName(context));
		map.put("vercode", String.valueOf(getVersionCode(context)));
		map.put("mainch", String.valueOf(getMainChId(context)));
		map.put("subch", String.valueOf(getSubChId(context)));
		map.put("apkmainch", String.valueOf(getApkMainCh(context)));
		map.put("apksubch", String.valueOf(getApkSubCh(context)));
		
		map.put("otaver", String.valueOf(getOTAVersion(context)));
		map.put("compver", String.valueOf(getCompVersion(context)));
		map.put("currcompver", getCurrentCompVersion(context));
		map.put("mainver", String.valueOf(getMainVersion(context)));
		map.put("currmainver", getCurrentMainVersion(context));
		
		map.put("defaultpay", getDefaultPayPlatform(context));
		return map;
	}
}
