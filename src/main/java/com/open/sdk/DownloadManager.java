/*
 * Runs each download call on its own thread and holds the service through acquire and release
 * around the work. fetch resumes a partial file with an HTTP Range request, streams into the file
 * from its current end, checks the optional MD5 and records the state under apkDownloadStatus in
 * the kxqp preferences.
 */
package com.open.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the shell APK that an .action.apkverchk request names and reports it to the launcher
 * with the com.open.sdk.download.progress, finished and error broadcasts.
 */
final class DownloadManager {
    final ZTService service;
    final Context context;

    DownloadManager(ZTService service, Context context) {
        this.service = service;
        this.context = context;
    }

    /**
     * acquire runs on the caller's thread before the thread starts, and release sits in finally,
     * so the hold ends even when fetch throws.
     */
    final void download(final Intent request) {
        service.acquire(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(request);
                } finally {
                    service.release(DownloadManager.this);
                }
            }
        }).start();
    }

    private void fetch(Intent request) {
        SharedPreferences status = context.getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS);
        File file = new File(request.getStringExtra("filepath"), request.getStringExtra("filename"));
        String md5 = request.getStringExtra("md5");
        // The downloading state is set before any network work; fail removes the key and success
        // sets finished, and the multi-process preferences let other processes read the state.
        status.edit().putString("apkDownloadStatus", "downloading").commit();
        try {
            URL url = new URL(request.getStringExtra("urlpath"));
            HttpURLConnection connection = open(url);
            long downloaded = 0;
            boolean complete = false;
            if (file.exists()) {
                // resume the partial download
                downloaded = file.length();
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                // A reply other than 206 means the range was ignored. A fresh request's
                // Content-Length then decides: 5000 bytes on disk against a length of 5000 skips
                // the transfer, while 4000 deletes the file and reports Download_Error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    connection.disconnect();
                    HttpURLConnection sizeConnection = open(url);
                    complete = downloaded == sizeConnection.getContentLengthLong();
                    sizeConnection.disconnect();
                    if (!complete) {
                        file.delete();
                        fail(request, "Download_Error");
                        return;
                    }
                }
            } else {
                file.getParentFile().mkdirs();
            }
            if (!complete) {
                // The connection's length counts only the remaining bytes, so the bytes already on
                // disk are added back: 3000 on disk plus 7000 remaining gives a total of 10000.
                long total = connection.getContentLengthLong() + downloaded;
                InputStream in = new BufferedInputStream(connection.getInputStream());
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                out.seek(downloaded);
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // The percent is of the whole file, e.g. 5000 of 10000 gives 50; a broadcast
                    // goes out only when the whole percent changes, not for every 8 KB buffer.
                    int progress = (int) (downloaded * 100 / total);
                    if (progress != lastProgress) {
                        context.sendBroadcast(event("progress", request).putExtra("progress", progress));
                        lastProgress = progress;
                    }
                }
                in.close();
                out.close();
                connection.disconnect();
            }
            // An empty or missing md5 skips the check; on a mismatch the file is deleted, so the
            // next attempt does not resume from bad bytes.
            if (md5 != null && md5.length() > 0 && !md5.equals(ApkHelper.fileMd5(file.getPath()))) {
                Log.d("ZTService", "apk md5 mismatch " + file);
                file.delete();
                fail(request, "MD5_mismatch");
                return;
            }
            status.edit().putString("apkDownloadStatus", "finished").commit();
            context.sendBroadcast(event("finished", request));
        } catch (Exception e) {
            e.printStackTrace();
            fail(request, "Download_Error");
        }
    }

    /**
     * Both timeouts are 60 seconds. Identity encoding keeps the body uncompressed, so
     * Content-Length and Range offsets count the file's own bytes.
     */
    private static HttpURLConnection open(URL url) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * reason names a string resource, e.g. Download_Error or MD5_mismatch; its text goes in the
     * error extra that ApkDownloadReceiver shows.
     */
    private void fail(Intent request, String reason) {
        context.getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS).edit().remove("apkDownloadStatus").commit();
        int id = context.getResources().getIdentifier(reason, "string", context.getPackageName());
        context.sendBroadcast(event("error", request).putExtra("error", context.getResources().getString(id)));
    }

    /**
     * The action is com.open.sdk.download. plus name, and the event carries every request extra,
     * such as type, md5 and filepath.
     */
    private static Intent event(String name, Intent request) {
        return new Intent("com.open.sdk.download." + name).putExtras(request);
    }
}
