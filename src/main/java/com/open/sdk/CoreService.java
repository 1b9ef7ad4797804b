/*
 * Checks for game updates and downloads game libraries, driven by the hosting service through
 * handleCommand. An intent carrying a game id becomes a ConfigEntry in the static downloadMap and
 * a PatchDownloadTask thread; an intent without one starts an UpdateChecker. downloadFile streams
 * a URL to disk, resumes through an HTTP Range request, and reports progress as package-prefixed
 * broadcasts. processPendingDownloads picks the next queued entry from pendingMap and restarts the
 * service with it. A partial wake lock is taken when downloadMap goes from empty to non-empty, and
 * onTaskFinished releases it once the map is empty again; repeating alarms 5 and 6 re-send the
 * version-check action.
 */
package com.open.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// 检查游戏是否需要升级，并提供下载接口

public class CoreService extends ContextHelper {

    private static final String TAG = "CoreService";

    int retryCount = 0;
    private final int periodMillis = 300000; // 300 seconds
    private static String storageRoot = null;

    // NetworkType
    final static int TYPE_NETWORK_WIFI = 1;
    /**
     * These are the values stored in networkType; handleCommand sets it from the active
     * connection.
     */
    final static int TYPE_NETWORK_MOBILE = 2;

    /**
     * A single process-wide partial wake lock, held while downloadMap has entries.
     */
    static PowerManager.WakeLock wakeLock = null;
    /**
     * Maps game id to ConfigEntry for downloads in progress. Its monitor also serialises the
     * progress-count and error broadcasts.
     */
    static final Map downloadMap = new HashMap();
    /**
     * Maps game id to ConfigEntry for downloads waiting their turn; processPendingDownloads reads
     * and prunes it.
     */
    static final Map pendingMap = new HashMap();
    /**
     * Game ids are checked under this set's own lock. A repeated non-check request for such an id
     * that is already downloading rebroadcasts progress 99.
     */
    static final HashSet errorSentIds = new HashSet();
    /**
     * Set from every command's canceldownloading extra, so any later command without that extra
     * clears a pending cancel. downloadFile polls it after each chunk.
     */
    static boolean cancelRequested = false;
    static int networkType = TYPE_NETWORK_WIFI;

    Handler handler;
    BusyCounter busyTracker;
    final Runnable periodicTask;

    /**
     * Removes every <info downloadstatus=...> element from userinfo.cfg by writing the remaining
     * text to a .tmp file and renaming it over the original. It does nothing when the file is
     * absent and swallows all errors.
     */
    void clearDownloadStatus() {
        String cfgPath = getStorageDir() + "game_res/userinfo.cfg";
        File cfgFile = new File(cfgPath);

        Log.d(TAG, "clearDownloadStatus");
        try {
            if(!cfgFile.exists())
                return;

            String tmpPath = cfgPath.replace(".cfg", ".tmp");
            File tmpFile = new File(tmpPath);
            StringBuilder sb = new StringBuilder();

            if (tmpFile.exists()) {
                tmpFile.delete();
                tmpFile.createNewFile();
            } else {
                tmpFile.createNewFile();
            }

            sb.append(new String(ApkHelper.readFile(cfgPath), "UTF-8"));

            // remove every stored download status entry
            int start = sb.indexOf("<info downloadstatus=");
            while (start >= 0) {
                int end = sb.indexOf(">", start+1);
                // end + 2 also drops the character after '>', which is the newline
                // saveDownloadStatus writes after each element. For example, "<info
                // downloadstatus="3"/>\n<userinfo>" becomes "<userinfo>".
                sb.delete(start, end + 2);

                // Resuming the search at start rather than 0 is enough, because the text before
                // start has already been scanned.
                start = sb.indexOf("<info downloadstatus=", start);
            }

            OutputStream out = null;
            try {
                out = new FileOutputStream(tmpFile);
                RandomAccessFile stream = new RandomAccessFile(tmpFile, "rw");
                stream.write(sb.toString().getBytes());
                stream.close();
            } finally {
                out.close();
            }

            // The config is replaced only after the temporary file holds the full content, so a
            // failure while writing leaves the original untouched.
            tmpFile.renameTo(cfgFile);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the hidden ".<package>/" folder on external storage when it is mounted. The exception
     * is when that storage has under 10 MB free and internal data has over 20 MB; then it uses
     * /data/data/<package>/. For example, 5 MB external with 50 MB internal gives the data path,
     * while 5 MB external with 15 MB internal keeps the external path. Every result ends with '/'.
     */
    private String getStorageDir() {
        String packageName = context.getPackageName();
        String savePath;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            savePath = Environment.getExternalStorageDirectory()
                    .toString() + "/." + packageName +"/";

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Block size times available blocks gives the free bytes.
            long availableSize = blockSize * availableBlocks;
            if (availableSize < 10485760) //10M
            {
                path = Environment.getDataDirectory();
                stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                availableSize = blockSize * availableBlocks;
                if (availableSize > 20971520) //20M
                    savePath = "/data/data/" + packageName + "/";
            }
        } else {
            savePath = "/data/data/" + packageName + "/";
        }

        return savePath;
    }

    /**
     * The bit with value 4 allows downloading over mobile data; for example, flag 5 allows it and
     * flag 3 does not.
     */
    static boolean allowsMobileNetwork(int flag)
    {
        return ((flag & 4) != 0);
    }

    /**
     * Applies the bsdiff patch szPatch to szOld and writes szNew; an old file whose md5 is not
     * szOldMd5 is refused. The caller checks szNew against szNewMd5 with an error of its own.
     */
    public boolean upgradeByPatch(String szOld, String szNew, String szPatch, String szOldMd5, String szNewMd5, int mode) {
        // A null expected md5 skips the check.
        if (szOldMd5 != null && !szOldMd5.equals(ApkHelper.fileMd5(szOld))) {
            Log.d(TAG, "upgradeByPatch: md5 of " + szOld + " is not " + szOldMd5);
            return false;
        }
        try {
            // Both files are loaded whole into memory before patching.
            byte[] oldBytes = ApkHelper.readFile(szOld);
            byte[] patchBytes = ApkHelper.readFile(szPatch);
            OutputStream out = new FileOutputStream(szNew);
            try {
                Patch.patch(oldBytes, patchBytes, out);
            } finally {
                // Closed in finally so the output file is released even when patching fails; a
                // partly written szNew stays on disk.
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read, patch or write failure returns false instead of throwing.
            return false;
        }
    }

    final void onDownloadSucceeded() {
        // Each successful download lets the next pending entry start.
        processPendingDownloads(this);
    }

    final void onTaskFinished() {
        // Checked under the map's lock, so a concurrent put cannot slip in between the emptiness
        // test and the release.
        synchronized (downloadMap) {
            if (downloadMap.isEmpty()) {
                releaseWakeLock();
            }
        }
    }

    /**
     * The handler and the periodic task both keep a reference to this instance. busyCounter is the
     * hosting service's busy tracker.
     */
    public CoreService(BusyCounter busyCounter, Context context)
    {
        super(context);
        handler = new ServiceHandler(this);
        periodicTask = new GameKillTask(this);
        busyTracker = busyCounter;
    }

    static String getFileName(String path)
    {
        // Returns the text after the last '/'. A path with no '/' is returned whole, because
        // lastIndexOf gives -1 and substring starts at 0. For example, "a/b/lib.so" gives
        // "lib.so".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    static void saveNextTimeOpen(CoreService service, long time)
    {
        // Stored in the private "soUpdate" preferences; getNextTimeOpen reads it back and returns
        // -1 when nothing was saved. commit writes synchronously.
        service.getPrefs("soUpdate", Context.MODE_PRIVATE).edit().putLong("NextTimeOpen", time).commit();
    }

    /**
     * Downloads urlPath into savePath on the calling thread, resuming after any bytes already on
     * disk, and reports progress up to 90. Any exception is rethrown unchanged through rethrow,
     * including checked ones.
     */
    static void downloadFile(CoreService service, String urlPath, String savePath, String gameId, String version, String level, String pkg)
    {
        try {
            byte[] buffer = new byte[1024];
            int downloaded = 0;
            File file = new File(savePath);
            URL url = new URL(urlPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            // Identity encoding keeps the content length and byte ranges in terms of the bytes
            // actually stored.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (file.exists()) {
                // resume the partial download
                downloaded = (int) file.length();
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                // Any answer other than 206 means the server did not resume. If a fresh request
                // reports a length equal to the local file, the file is taken as complete and
                // progress 95 is sent. Otherwise the file is deleted and the Download_Error string
                // resource is broadcast as an error. In both cases nothing more is downloaded in
                // this call.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    connection.disconnect();
                    HttpURLConnection sizeConnection = (HttpURLConnection) url.openConnection();
                    sizeConnection.setRequestProperty("Accept-Encoding", "identity");
                    if (downloaded == sizeConnection.getContentLength()) {
                        service.publishProgress(gameId, 95, version, level, pkg);
                    } else {
                        file.delete();
                        int errorId = service.context.getResources()
                                .getIdentifier("Download_Error", "string", service.context.getPackageName());
                        service.publishError(gameId, service.context.getResources().getString(errorId));
                    }
                    sizeConnection.disconnect();
                    return;
                }
            } else {
                file.getParentFile().mkdirs();
            }
            // A 206 answer's content length counts only the remaining bytes, so the part already
            // on disk is added back. For example, 40000 on disk plus 60000 remaining gives 100000.
            int total = connection.getContentLength() + downloaded;
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            // Writing starts at the resume offset, so new bytes are appended to the partial file.
            out.seek(downloaded);
            int lastProgress = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                downloaded += read;
                out.write(buffer, 0, read);
                // Cancel is checked after each chunk is written, so that chunk is kept and the
                // partial file stays resumable.
                if (cancelRequested) {
                    Log.d(TAG, "downloadFile canceled gameId " + gameId);
                    break;
                }
                // the download itself covers the first 90 percent of the progress
                int progress = (int) ((float) downloaded / total * 100.0F * 0.9F);
                // A progress broadcast goes out only when the integer value changes. For example,
                // 50000 of 100000 bytes gives 45, and later chunks still at 45 send nothing.
                if (progress != lastProgress) {
                    service.publishProgress(gameId, progress, version, level, pkg);
                }
                // Unlike progress, the byte-count broadcast goes out on every chunk, under the
                // downloadMap lock.
                synchronized (downloadMap) {
                    Intent intent = new Intent(service.context.getPackageName() + ".action.downloadcomponent.downloaded");
                    intent.putExtra("gameid", gameId);
                    intent.putExtra("downloaded", downloaded);
                    service.sendBroadcastIntent(intent);
                }
                lastProgress = progress;
            }
            connection.disconnect();
            in.close();
            out.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Broadcasts a game's download progress with its version, level and pkg; handleCommand passes
     * the game lib as pkg.
     */
    final void publishProgress(String gameId, final int progress, String version, String level, String pkg)
    {
        Intent broadcastIntent;

        Log.d(TAG, "publishProgress progress:"+ progress +" gameId:"+ gameId+" version:"+version+" level:"+level+" pkg:" + pkg);

        broadcastIntent = new Intent(context.getPackageName() + ".action.downloadcomponent.progress");
        broadcastIntent.putExtra("gameid", gameId);
        broadcastIntent.putExtra("progress", progress);
        broadcastIntent.putExtra("version", version);
        broadcastIntent.putExtra("level", level);
        broadcastIntent.putExtra("pkg", pkg);
        sendBroadcastIntent(broadcastIntent);
    }

    final void publishError(String gameId, String errInfo)
    {
        Intent broadcastIntent;

        // Holding the downloadMap lock keeps this broadcast from interleaving with the others sent
        // under that lock.
        synchronized(downloadMap)
        {
            Log.d(TAG, "publishError gameId:"+gameId+", error="+errInfo);
            broadcastIntent = new Intent(context.getPackageName() + "com.open.sdk.downloadcomponent.error");
            broadcastIntent.putExtra("gameid", gameId);
            broadcastIntent.putExtra("error", errInfo);
            sendBroadcastIntent(broadcastIntent);
        }
    }

    static void releaseWakeLock()
    {
        // A second call does nothing, because the field is null after the first release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Registers a repeating RTC wake-up alarm that starts the service with the gameverchk action,
     * the alarmcheck flag and alarmId. Alarm 5 repeats every 20 seconds, alarm 6 every 8 hours,
     * and any other id every 10 minutes. The first firing comes one interval from now.
     */
    final void startAlarm(final int alarmId)
    {
        final Intent intent;
        final PendingIntent servicePendingIntent;
        long delay;

        delay = 1000 * 60 * 10;    // 600 seconds
        Log.d(TAG, "startAlarm "+alarmId);
        if(alarmId == 5)
            delay = 1000 * 20;     // 20 seconds

        if(alarmId == 6)
            delay = 1000 * 60 * 60 * 8;    // 8 hours

        intent = new Intent(context.getPackageName() + ".action.gameverchk");
        intent.putExtra("alarmcheck", true);
        intent.putExtra("alarmid", alarmId);
        // alarmId doubles as the PendingIntent request code, so each id has its own alarm.
        // Cancelling first drops any earlier registration for the same id before rescheduling.
        servicePendingIntent = PendingIntent.getService(context, alarmId, intent, 0);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(servicePendingIntent);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, servicePendingIntent);
    }

    static void noOp()
    {
    }

    /**
     * Walks pendingMap under its lock, drops the entries that cannot start now, and sends the
     * first remaining one to the service as a gameverchk intent. An entry is dropped when the
     * device is on mobile data without the flag allowing it, when its save folder has less free
     * space than its size, or when the game is already in downloadMap. If no entry is left, the
     * 20-second alarm 5 is cancelled.
     */
    static void processPendingDownloads(CoreService service)
    {
        Log.d(TAG, "pendingMap.size=" + pendingMap.size());
        synchronized (pendingMap) {
            // The network type is sampled once, so every entry is judged against the same
            // connection.
            boolean onMobile = service.isOnMobileNetwork();
            ConfigEntry selected = null;
            Iterator iterator = pendingMap.entrySet().iterator();
            while (iterator.hasNext()) {
                ConfigEntry entry = (ConfigEntry) ((Map.Entry) iterator.next()).getValue();
                if (onMobile && !allowsMobileNetwork(entry.flag)) {
                    iterator.remove();
                    continue;
                }
                File parentFile = new File(entry.savePath).getParentFile();
                // The folder is created first so its free space can be measured.
                parentFile.mkdirs();
                if (ApkHelper.freeSpaceOf(parentFile) < entry.size) {
                    Log.d(TAG, "left=" + ApkHelper.freeSpaceOf(parentFile) + ", value.size=" + entry.size);
                    iterator.remove();
                    continue;
                }
                synchronized (downloadMap) {
                    if (downloadMap.containsKey(entry.gameId)) {
                        iterator.remove();
                        continue;
                    }
                }
                // keep the first entry that can be downloaded
                if (selected == null) {
                    selected = entry;
                }
            }
            if (selected != null) {
                // The config goes in a sibling downloading/ folder. For example, savePath
                // "/x/jar/lib.so" with gameLib "lib" gives "/x/downloading/lib.cfg". savePath must
                // contain "jar/", otherwise indexOf gives -1 and substring throws.
                String cfgPath = selected.savePath.substring(0, selected.savePath.indexOf("jar/")) + "downloading/" + selected.gameLib + ".cfg";
                // An existing config file is not overwritten.
                if (!new File(cfgPath).exists()) {
                    ConfigStore.writeConfig(cfgPath, selected);
                }
                Intent intent = new Intent(service.context.getPackageName() + ".action.gameverchk");
                intent.putExtra("gameid", selected.gameId);
                intent.putExtra("version", selected.version);
                intent.putExtra("level", selected.level);
                intent.putExtra("forceUpdate", selected.forceUpdate);
                intent.putExtra("gamename", selected.gameName);
                intent.putExtra("gamelib", selected.gameLib);
                intent.putExtra("urlpath", selected.urlPath);
                intent.putExtra("savePath", selected.savePath);
                intent.putExtra("patch", selected.patch);
                intent.putExtra("omd5", selected.oldMd5);
                intent.putExtra("nmd5", selected.newMd5);
                intent.putExtra("dmd5", selected.diffMd5);
                intent.putExtra("autodl", selected.autoDownload);
                intent.putExtra("flag", selected.flag);
                Log.d(TAG, "start an autodownload " + selected.gameId + ", dmd5=" + selected.diffMd5);
                service.startService(intent);
                // Removed by key after the loop, when no iterator is open on the map.
                pendingMap.remove(selected.gameId);
            } else {
                Log.d(TAG, "cancelAlarm 5");
                // This intent matches the one startAlarm(5) registered (same action and request
                // code 5), so the cancel reaches that alarm. Extras take no part in the match.
                Intent intent = new Intent(service.context.getPackageName() + ".action.gameverchk");
                intent.putExtra("alarmcheck", true);
                PendingIntent servicePendingIntent = PendingIntent.getService(service.context, 5, intent, 0);
                ((AlarmManager) service.context.getSystemService(Context.ALARM_SERVICE)).cancel(servicePendingIntent);
            }
        }
    }

    static void startLongAlarm(CoreService service)
    {
        service.startAlarm(6);
    }

    /**
     * Returns true only for a connected active network of mobile type. No network, a non-mobile
     * network or any exception gives false.
     */
    final boolean isOnMobileNetwork()
    {
        try
        {
            NetworkInfo networkinfo = ((ConnectivityManager)getSystemServiceByName(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if(networkinfo != null && networkinfo.isConnected())
            {
                return networkinfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return false;
    }

    static long getNextTimeOpen(CoreService service)
    {
        return service.getPrefs("soUpdate", Context.MODE_PRIVATE).getLong("NextTimeOpen", -1L);
    }

    static String getApkDir(CoreService service)
    {
        String root = Environment.getExternalStorageDirectory().toString();
        // Shifting the free bytes right by 20 gives whole megabytes. More than 20 MB keeps the
        // hidden ".<package>/apk" folder on external storage; exactly 20 MB or less uses
        // /data/data/<package>/apk. The result has no trailing separator.
        return ApkHelper.freeSpaceOf(root) >> 20 > 20L
                ? new StringBuffer(root).append(File.separator).append(".").append(service.context.getPackageName())
                .append(File.separator).append("apk").toString()
                : new StringBuffer("/data/data/").append(service.context.getPackageName()).append(File.separator)
                .append("apk").toString();
    }

    static int resetRetryCount(CoreService service)
    {
        // Returns the new count, which is always 0.
        service.retryCount = 0;
        return 0;
    }

    /**
     * Adds an <info downloadstatus="N"/> element to userinfo.cfg, just before the last </userinfo>
     * when one is present and otherwise at the end. A missing file gets only that element. It
     * writes through the same .tmp-and-rename step as clearDownloadStatus and swallows errors.
     * Earlier status elements stay; handleCommand clears them before each new download.
     */
    final void saveDownloadStatus(int iStatus)
    {
        String cfgPath = getStorageDir() + "game_res/userinfo.cfg";
        File cfgFile = new File(cfgPath);

        Log.d(TAG, "saveDownloadStatus status = "+iStatus);
        try {
            String tmpPath = cfgPath.replace(".cfg", ".tmp");
            File tmpFile = new File(tmpPath);
            StringBuilder sb = new StringBuilder();

            if(tmpFile.exists()) {
                tmpFile.delete();
                tmpFile.createNewFile();
            } else {
                tmpFile.createNewFile();
            }

            if(!cfgFile.exists()) {
                sb.append("<info downloadstatus=\""+iStatus+"\"/>\n");
            } else {
                sb.append(new String(ApkHelper.readFile(cfgPath), "UTF-8"));
                int endIdx = sb.toString().lastIndexOf("</userinfo>");
                // For example, in "<userinfo>...</userinfo>" the element lands just inside the
                // closing tag.
                if (endIdx > 0) {
                    sb.insert(endIdx, "<info downloadstatus=\"" + iStatus + "\"/>\n");
                } else {
                    sb.append("<info downloadstatus=\"" + iStatus + "\"/>\n");
                }
            }

            OutputStream out = null;
            try {
                out = new FileOutputStream(tmpFile);
                RandomAccessFile stream = new RandomAccessFile(tmpFile, "rw");
                stream.write(sb.toString().getBytes());
                stream.close();
            } finally {
                out.close();
            }

            tmpFile.renameTo(cfgFile);
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the config at cfgPath from the local config at path. It drops the last extension
     * from savePath, moves savePath under /3rd/ready/ while the game is running, writes the
     * result, and deletes the source only if the new file exists. For example, "/s/3rd/lib.so.tmp"
     * becomes "/s/3rd/lib.so", or "/s/3rd/ready/lib.so" while the game runs. Errors are logged and
     * swallowed.
     */
    static void updateCfgFile(final String path, final String cfgPath)
    {
        try {
            ConfigStore myCfgStore;
            ConfigEntry myCfgEntry;
            File cfgFile;

            myCfgStore = ConfigStore.getInstance();
            cfgFile = new File(cfgPath);
            if(!cfgFile.exists()) {
                cfgFile.getParentFile().mkdirs();
            } else {
                // The old target is deleted first, so the later existence check reflects only this
                // write.
                cfgFile.delete();
            }
            myCfgEntry = ConfigStore.parseLocalConfig(path);
            myCfgEntry.savePath = myCfgEntry.savePath.substring(0, myCfgEntry.savePath.lastIndexOf('.'));
            if(myCfgStore.isGameRunning(myCfgEntry.gameId)) {
                myCfgEntry.savePath = myCfgEntry.savePath.replace("/3rd/", "/3rd/ready/");
            }
            Log.d(TAG, "updateCfgFile dstFile = " + cfgPath + ",savePath = " + myCfgEntry.savePath);

            ConfigStore.writeConfig(cfgPath, myCfgEntry, false);
            if(cfgFile.exists())
                new File(path).delete();
        } catch (Exception ex) {
            Log.e(TAG, "writeToFile Exception");
            ex.printStackTrace();
        }
        return;
    }

    /**
     * The entry point for each command intent. A canceldownloading intent only sets the cancel
     * flag. With a game id, it registers the download in downloadMap once per id, records the
     * network type and runs PatchDownloadTask on a new thread. Without a game id, it starts an
     * UpdateChecker with the check flags.
     */
    public final void handleCommand(Intent intent) {
        String urlPath = intent.getStringExtra("urlpath");
        String savePath = intent.getStringExtra("savePath");
        String gameId = intent.getStringExtra("gameid");
        String gameLib = intent.getStringExtra("gamelib");
        String gamename = intent.getStringExtra("gamename");
        boolean patch = intent.getBooleanExtra("patch", false);
        String szOldMd5 = intent.getStringExtra("omd5");
        String szNewMd5 = intent.getStringExtra("nmd5");
        String dmd5 = intent.getStringExtra("dmd5");
        String version = intent.getStringExtra("version");
        String level = intent.getStringExtra("level");
        String forceUpdate = intent.getStringExtra("forceUpdate");
        int flag = intent.getIntExtra("flag", 0);
        boolean autoDownload = intent.getBooleanExtra("autodl", false);
        // wifiOnly is the inverse of the mobile-data bit in flag.
        boolean wifiOnly = !allowsMobileNetwork(flag);
        boolean check = intent.getBooleanExtra("check", false);
        cancelRequested = intent.getBooleanExtra("canceldownloading", false);
        boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
        boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);
        int alarmId = intent.getIntExtra("alarmid", 0);

        // Returning at once leaves the flag set, so downloadFile sees it on its next chunk.
        if(cancelRequested)
            return;

        ApkHelper apkHelper = ApkHelper.getInstance();
        ConfigStore myCfgStore = ConfigStore.getInstance();

        Log.d(TAG, "gameId:"+gameId+" check:"+check+" gameLib:"+gameLib+" url:"+urlPath+"  savePath:"+savePath+" dmd5:"+dmd5+" autodl:"+autoDownload+" alarmId:"+alarmId);
        if(gameId != null) // start downloading game data.
        {
            synchronized(downloadMap) {
                if(downloadMap.containsKey(gameId)) {
                    Log.d(TAG, "already in map " + gameId);
                    // For a game already downloading, a manual request overwrites the stored
                    // autoDownload and flag; an automatic request leaves them unchanged.
                    if(!autoDownload) {
                        ((ConfigEntry)downloadMap.get(gameId)).autoDownload = autoDownload;
                        ((ConfigEntry)downloadMap.get(gameId)).flag = flag;
                    }
                    if(!check) {
                        synchronized(errorSentIds) {
                            if(errorSentIds.contains(gameId)) {
                                publishProgress(gameId, 99, version, level, gameLib);
                            }
                        }
                    }
                    return;
                } else {
                    ConfigEntry entry;
                    // The first download into an empty map takes a fresh partial wake lock,
                    // releasing any leftover one. It also starts the 20-second alarm 5, which
                    // processPendingDownloads cancels once nothing is pending.
                    if(downloadMap.size() == 0) {
                        PowerManager powermanager = (PowerManager)getSystemServiceByName(Context.POWER_SERVICE);

                        if(wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreService");
                        wakeLock.acquire();
                        startAlarm(5);
                    }

                    entry = new ConfigEntry(gameId, gameLib, gamename, urlPath, savePath, null, 0L, version, level, "1", forceUpdate, patch, szOldMd5, szNewMd5, dmd5, autoDownload, flag);
                    downloadMap.put(gameId, entry);
                    Log.d(TAG, "put into downloadMap " + gameId);
                }
            }

            // With no connected network, networkType keeps its previous value.
            NetworkInfo networkinfo = ((ConnectivityManager)getSystemServiceByName(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if(networkinfo != null && networkinfo.isConnected()) {
                if(networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
                    networkType = TYPE_NETWORK_WIFI;
                else if(networkinfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    networkType = TYPE_NETWORK_MOBILE;
            }

            // Old status entries are wiped before each new download thread starts.
            clearDownloadStatus();
            // The entry is already in downloadMap, so a repeated command for this id returns early
            // while this thread runs.
            Thread t = new Thread(new PatchDownloadTask(this, savePath, gameLib, wifiOnly, urlPath, gameId, version, level, autoDownload, dmd5, patch, apkHelper, szOldMd5, szNewMd5, myCfgStore));
            t.start();
        }else {
            new UpdateChecker(this, myCfgStore, alarmCheck, alarmId, check, checkPeriod).start();
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so any Throwable, checked ones included, is
     * thrown unchanged. The caller's throw statement satisfies Java's checked-exception rules.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
