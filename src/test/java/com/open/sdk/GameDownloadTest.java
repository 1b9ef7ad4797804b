/*
 * Drives ZTService's game download end to end under Robolectric. Each test writes a downloading
 * config, serves bytes from a local TestSupport.Server and sends the .action.gameverchk start
 * command. It then checks the files, configs, preferences and broadcasts left behind. A whole
 * download ends as the installed jar plus its config, and a patch is applied to the installed jar.
 * Checksum, network and cancel failures end with an error broadcast and no new jar. Tests wait on
 * the service or on CoreService.downloadMap, because the work runs off the test thread.
 */
package com.open.sdk;

import static com.open.sdk.TestSupport.broadcasts;
import static com.open.sdk.TestSupport.gameRoot;
import static com.open.sdk.TestSupport.md5;
import static com.open.sdk.TestSupport.prefs;
import static com.open.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zt.sdk.PTdk;

import io.sigpipe.jbsdiff.Diff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
    /**
     * Action of the error broadcast; errorText reads its "error" extra.
     */
    static final String ERROR = "com.open.sdkcom.open.sdk.downloadcomponent.error";
    static final String PROGRESS = "com.open.sdk.action.downloadcomponent.progress";

    ServiceController<ZTService> service;
    TestSupport.Server server;
    /**
     * The installed jar and its in-progress .dload file, both under the game root.
     */
    final File jar = new File(gameRoot() + "3rd/jar/com.open.sdk.jar");
    final File dload = new File(gameRoot() + "3rd/jar/com.open.sdk.jar.dload");

    @Before
    public void setUp() {
        TestSupport.reset();
        service = Robolectric.buildService(ZTService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels any download still running and waits for the map to empty, so no worker from
        // this test writes files during the next one.
        CoreService.cancelRequested = true;
        waitFor(() -> CoreService.downloadMap.isEmpty());
        if (server != null) {
            server.close();
        }
    }

    /** Sends .action.gameverchk as LoadingTextAnimator's version check does, after its downloading config. */
    private void request(byte[] served, String dmd5, boolean patch, String omd5, String nmd5) throws Exception {
        // There is one server per test: a second request reuses it, so its recorded ranges cover
        // every request in the test.
        if (server == null) {
            server = new TestSupport.Server(served);
        }
        // The entry's save path is the .dload file and its size is the served length; patch and
        // the three md5 values pass through unchanged.
        ConfigEntry entry = new ConfigEntry("20000", "com.open.sdk", "Game", server.url("game.jar"), dload.getPath(),
                null, served.length, "2", "1", "1", "0", patch, omd5, nmd5, dmd5, false, 0);
        ConfigStore.writeConfig(gameRoot() + "3rd/downloading/com.open.sdk.cfg", entry);
        // The same fields go out as extras, and startCommand uses flags 0 and start id 1.
        service.withIntent(new Intent("com.open.sdk.action.gameverchk")
                .putExtra("gameid", "20000").putExtra("version", "2").putExtra("level", "1")
                .putExtra("gamelib", "com.open.sdk").putExtra("gamename", "Game").putExtra("urlpath", entry.urlPath)
                .putExtra("savePath", entry.savePath).putExtra("patch", patch).putExtra("omd5", omd5)
                .putExtra("nmd5", nmd5).putExtra("dmd5", dmd5).putExtra("autodl", false).putExtra("flag", 0))
                .startCommand(0, 1);
    }

    private void waitForEnd() throws Exception {
        TestSupport.waitForService();
    }

    private static String errorText() {
        List<Intent> errors = broadcasts(ERROR);
        // The latest error wins, so a test that requests twice sees the second outcome; null means
        // no error broadcast has arrived yet.
        return errors.isEmpty() ? null : errors.get(errors.size() - 1).getStringExtra("error");
    }

    @Test
    public void wholePackageIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] game = TestSupport.bytes(50000, 1);
        request(game, md5(game), false, null, null);
        waitForEnd();

        assertArrayEquals(game, Files.readAllBytes(jar.toPath()));
        assertFalse(dload.exists());
        assertFalse(new File(gameRoot() + "3rd/downloading/com.open.sdk.cfg").exists());
        ConfigEntry installed = ConfigStore.parseLocalConfig(gameRoot() + "3rd/config/com.open.sdk.cfg");
        assertEquals(jar.getPath(), installed.savePath);
        assertEquals("2", installed.version);
        assertEquals("com.open.sdk.cfg", prefs("extractInfo").getString("components", null));
        assertEquals(gameRoot(), prefs("extractInfo").getString("resExtracted", null));
        // The first call in PTdk.callsOf(30) had the .dload path as its first argument.
        assertEquals(dload.getPath(), PTdk.callsOf(30).get(0)[0]);
        // Progress must never decrease across broadcasts and must end at 100; last starts at -1,
        // so a first value of 0 passes.
        int last = -1;
        for (Intent progress : broadcasts(PROGRESS)) {
            assertTrue(progress.getIntExtra("progress", 0) >= last);
            last = progress.getIntExtra("progress", 0);
        }
        assertEquals(100, last);
    }

    @Test
    public void updateOfARunningGameWaitsInReady() throws Exception {
        // A running game id plus DoActivity as the top task send the finished download to the
        // ready folder instead of replacing the jar.
        prefs("gameInfo").edit().putString("runningGameId", "20000").commit();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.open.sdk", "com.open.sdk.DoActivity");
        ActivityManager am = (ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        byte[] game = TestSupport.bytes(5000, 2);
        request(game, md5(game), false, null, null);
        File ready = new File(gameRoot() + "3rd/ready/jar/com.open.sdk.jar");
        waitFor(() -> ready.exists() && CoreService.downloadMap.isEmpty());

        assertArrayEquals(game, Files.readAllBytes(ready.toPath()));
        assertTrue(new File(gameRoot() + "3rd/ready/config/com.open.sdk.cfg").exists());
        assertFalse(jar.exists());
        assertTrue(PTdk.callsOf(30).isEmpty());
        // PTdk.callsOf(30) stayed empty, and a main-looper task is left scheduled 300000 ms, or
        // five minutes, ahead.
        assertEquals(300000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - android.os.SystemClock.uptimeMillis());
    }

    @Test
    public void patchIsAppliedToTheInstalledJar() throws Exception {
        byte[] old = TestSupport.bytes(40000, 3);
        byte[] updated = old.clone();
        // Overwrites 3000 bytes at offset 10000, so the updated jar differs from the old one only
        // in bytes 10000 to 12999.
        System.arraycopy(TestSupport.bytes(3000, 4), 0, updated, 10000, 3000);
        byte[] patch = diff(old, updated);
        Files.createDirectories(jar.toPath().getParent());
        Files.write(jar.toPath(), old);

        request(patch, md5(patch), true, md5(old), md5(updated));
        waitForEnd();

        assertArrayEquals(updated, Files.readAllBytes(jar.toPath()));
        assertFalse(dload.exists());
        assertFalse(new File(gameRoot() + "3rd/jar/com.open.sdk_new.jar").exists());
        assertEquals(jar.getPath(), ConfigStore.parseLocalConfig(gameRoot() + "3rd/config/com.open.sdk.cfg").savePath);
        assertEquals(100, broadcasts(PROGRESS).get(broadcasts(PROGRESS).size() - 1).getIntExtra("progress", 0));
        assertEquals(null, errorText());
    }

    @Test
    public void patchErrors() throws Exception {
        byte[] old = TestSupport.bytes(20000, 5);
        byte[] updated = TestSupport.bytes(20000, 6);
        byte[] patch = diff(old, updated);
        Files.createDirectories(jar.toPath().getParent());
        // 100 unrelated bytes make the installed jar's md5 differ from omd5, so the patch is
        // refused before it is applied.
        Files.write(jar.toPath(), TestSupport.bytes(100, 7));
        request(patch, md5(patch), true, md5(old), md5(updated));
        waitForEnd();
        assertEquals("MD5_of_original_file_mismatch", errorText());
        assertFalse(dload.exists());

        Files.write(jar.toPath(), old);
        // nmd5 is md5(old) with "0" appended, which the patched file's md5 does not match, so the
        // service reports new_file_md5_mismatch and leaves the old jar in place.
        request(patch, md5(patch), true, md5(old), md5(old) + "0");
        waitForEnd();
        assertEquals("new_file_md5_mismatch", errorText());
        assertArrayEquals(old, Files.readAllBytes(jar.toPath()));
    }

    @Test
    public void downloadWhoseMd5DiffersIsAnError() throws Exception {
        byte[] game = TestSupport.bytes(3000, 8);
        // dmd5 is the md5 of a single zero byte, not of the 3000 served bytes, so the check after
        // download fails and neither file remains.
        request(game, md5(new byte[1]), false, null, null);
        waitForEnd();
        assertEquals("MD5_mismatch", errorText());
        assertFalse(dload.exists());
        assertFalse(jar.exists());
    }

    @Test
    public void onAMobileNetworkTheDownloadWaitsWithItsStatusKept() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        CoreService.downloadMap.put("20001", null); // another game's download still runs
        request(TestSupport.bytes(100, 1), null, false, null, null);
        // On a mobile connection the request ends with an error broadcast and 20000 drops out of
        // the map, with no .dload written.
        waitFor(() -> errorText() != null && !CoreService.downloadMap.containsKey("20000"));
        CoreService.downloadMap.remove("20001");
        assertFalse(dload.exists());
        // The download status "2" stays in userinfo.cfg, so the stopped download is still
        // recorded.
        assertTrue(new String(Files.readAllBytes(new File(gameRoot() + "userinfo.cfg").toPath()))
                .contains("downloadstatus=\"2\""));
    }

    @Test
    public void interruptedDownloadResumesWithARange() throws Exception {
        byte[] game = TestSupport.bytes(30000, 9);
        Files.createDirectories(dload.toPath().getParent());
        // A .dload holding the first 12000 bytes makes the service ask for bytes=12000- and finish
        // with the remaining 18000.
        Files.write(dload.toPath(), java.util.Arrays.copyOf(game, 12000));
        request(game, md5(game), false, null, null);
        waitForEnd();
        assertEquals(Collections.singletonList("bytes=12000-"), server.ranges);
        assertArrayEquals(game, Files.readAllBytes(jar.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndARepeatedRequestIsNotStartedTwice() throws Exception {
        byte[] game = TestSupport.bytes(200000, 10);
        server = new TestSupport.Server(game);
        // delayMs slows the server, so the download is still running when the repeat request and
        // the cancel arrive.
        server.delayMs = 20;
        request(game, md5(game), false, null, null);
        waitFor(() -> dload.exists());
        // An identical request while the first one runs must not open a second connection, so
        // server.ranges ends with one entry.
        request(game, md5(game), false, null, null);
        // The cancel command carries only canceldownloading and uses start id 2.
        service.withIntent(new Intent("com.open.sdk.action.gameverchk").putExtra("canceldownloading", true))
                .startCommand(0, 2);
        waitForEnd();
        assertEquals(1, server.ranges.size());
        assertFalse(jar.exists());
        assertTrue(broadcasts(PROGRESS).stream().noneMatch(i -> i.getIntExtra("progress", 0) == 100));
    }

    /**
     * Writes jbsdiff's patch from from to to into memory and returns its bytes.
     */
    static byte[] diff(byte[] from, byte[] to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(from, to, out);
        return out.toByteArray();
    }
}
