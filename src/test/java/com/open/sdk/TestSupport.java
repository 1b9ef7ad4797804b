/*
 * Holds the helpers every test here relies on, in the order they assume. reset() comes first,
 * clearing the statics the app keeps between tests; the app is then driven through the Robolectric
 * application and main looper. Waiting is done by polling waitFor, which also runs the main
 * looper, because downloads and extraction run on the app's own threads. Server answers every path
 * with one byte array and keeps each request's Range header for tests to compare.
 */
package com.open.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.zt.sdk.PTdk;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the tests: a mounted external storage, fresh singletons, a chosen network,
 * waiting for the app's own threads, and a small HTTP server on 127.0.0.1.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Mounts external storage and clears what the app keeps in statics between runs. */
    public static void reset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulling the ApkHelper singleton and emptying the maps and sets below keep one test's
        // state out of the next.
        ApkHelper.instance = null;
        ConfigStore.getInstance().setContext(RuntimeEnvironment.getApplication());
        PTdk.calls.clear();
        PTdk.apps.clear();
        CoreService.downloadMap.clear();
        CoreService.pendingMap.clear();
        CoreService.errorSentIds.clear();
        CoreService.cancelRequested = false;
        network(ConnectivityManager.TYPE_WIFI);
        // These fields are reached through reflection by name, so a renamed field fails here with
        // an AssertionError.
        setStatic(ZTService.class, "busyCount", 0);
        setStatic(ZTService.class, "busyMessages", new java.util.HashSet());
        setStatic(CoActivity.class, "mDownloadSrvConn", null);
        CoActivity.downloadService = null;
    }

    /**
     * Works on static fields only, since the target object is null; a missing field or denied
     * access becomes an AssertionError, so the test fails at once.
     */
    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the launcher's bindService reach this service's binder, as Android would. */
    public static void bindable(ZTService service) {
        // The action and package must match the intent the activity binds with, for Robolectric to
        // hand out this binder.
        Intent bind = new Intent("com.open.sdk.action.apkverchk").setPackage("com.open.sdk");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(app(), ZTService.class), service.onBind(bind));
    }

    /** Waits until the service has handled every command and no download is left. */
    public static void waitForService() throws Exception {
        // Both conditions are checked in the same poll, right after the main looper has run.
        waitFor(() -> !ZTService.isBusy() && CoreService.downloadMap.isEmpty());
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /** The game folder the app uses on external storage. */
    public static String gameRoot() {
        // The path ends with a slash, so callers append "3rd/..." directly.
        return Environment.getExternalStorageDirectory() + "/.com.open.sdk/game_res/";
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all, so getActiveNetworkInfo returns null;
        // any other value gives a connected network of that type.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    public static void idle() {
        // Runs only main-looper tasks that are already due; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s for the app's threads, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 polls at 100 ms give the 20 s limit. The condition is checked right after each idle,
        // so one that is already true returns without sleeping.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Calls recorded by PTdk under code 2 are the requests to start a game.
     */
    public static List<Object[]> startCalls() {
        return PTdk.callsOf(2);
    }

    /** Serves one file, honouring "Range: bytes=N-", and records the Range header of each request. */
    public static final class Server implements AutoCloseable {
        final HttpServer server;
        /**
         * body and delayMs are volatile because the server's handler thread reads them while a
         * test may change them.
         */
        volatile byte[] body;
        /** Milliseconds to wait after each KiB sent, so a download can be caught while it runs. */
        volatile int delayMs;
        /**
         * Synchronized because the server's threads add entries while the test thread reads them.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

        public Server(byte[] body) throws Exception {
            this.body = body;
            // Port 0 lets the system choose a free port; url() reads the chosen port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // A request without a Range header is recorded as the string "null".
                ranges.add(String.valueOf(range));
                byte[] data = this.body;
                // For "bytes=15000-", the text between the six-character prefix and the trailing
                // dash gives 15000; only this open-ended form is parsed.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                // A start at or past the end gets 416 and no body; a request without a Range
                // header always falls through to the 200 branch.
                if (from >= data.length && range != null) {
                    exchange.sendResponseHeaders(416, -1);
                } else {
                    // A range gets 206 and the exact remaining length: 40000 bytes starting from
                    // 15000 send 25000, as 24 chunks of 1024 and one of 424.
                    exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                    try (OutputStream out = exchange.getResponseBody()) {
                        for (int at = from; at < data.length; at += 1024) {
                            out.write(data, at, Math.min(1024, data.length - at));
                            out.flush();
                            if (delayMs > 0) {
                                Thread.sleep(delayMs);
                            }
                        }
                    } catch (Exception e) {
                        // the client went away
                    }
                }
                // Closing the exchange ends every request, the 416 case included.
                exchange.close();
            });
            server.start();
        }

        public String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still running.
            server.stop(0);
        }
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Gives 32 lowercase hex characters, two per digest byte.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A fixed seed gives the same bytes on every run.
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // The list is copied first, so broadcasts sent meanwhile by the app's threads do not
        // disturb the loop.
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    public static void write(File file, String text) throws Exception {
        // Creates any missing folders and overwrites an existing file, writing the text as UTF-8.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
