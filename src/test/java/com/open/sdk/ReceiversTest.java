/*
 * Drives the launcher's broadcast receivers and crash handler on Robolectric and checks what they
 * leave behind: services started with a given action, calls recorded by PTdk, shared preferences,
 * sent broadcasts, files on external storage and whether the process was killed. Timed behaviour
 * is tested by moving the main looper's clock with later() rather than by sleeping, so delays are
 * counted in exact seconds. Each test starts from TestSupport.reset() and an empty list of started
 * services. launch() waits for the app's own threads to finish before a test sends its broadcasts.
 */
package com.open.sdk;

import static com.open.sdk.TestSupport.app;
import static com.open.sdk.TestSupport.broadcasts;
import static com.open.sdk.TestSupport.gameRoot;
import static com.open.sdk.TestSupport.prefs;
import static com.open.sdk.TestSupport.startCalls;
import static com.open.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.obnotix.CrashHandler;
import com.zt.sdk.PTdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Without this, service starts recorded by a previous test would also be matched by
        // started().
        shadowOf(app()).clearStartedServices();
    }

    /**
     * Runs every main-looper task that falls due within the given number of seconds, advancing the
     * shadow clock instead of waiting in real time.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Filters all recorded service starts, in order, by exact action; an intent with no action
     * never matches, because equals is called on the argument.
     */
    private static List<Intent> started(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Builds and resumes a DoActivity, then waits up to 20 s until the platform has been asked to
     * start a game and ApkHelper no longer reports itself started, so extraction is over before
     * the test goes on.
     */
    private static DoActivity launch() throws Exception {
        DoActivity activity = Robolectric.buildActivity(DoActivity.class).setup().get();
        waitFor(() -> !startCalls().isEmpty() && !ApkHelper.getInstance().isStarted());
        return activity;
    }

    @Test
    public void platformReceiverAsksForAPeriodicCheckOnceTheGameIsExtracted() {
        // Without the resExtracted preference, no periodic check is expected even 10 s after a
        // connection change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(10);
        assertTrue(started("com.open.sdk.action.gameverchk").isEmpty());

        // From here the delay is expected to restart with each broadcast. The second one comes 5 s
        // after the first; 9 s later (14 s after the first) nothing has started; 1 s more, 10 s
        // after the last broadcast, exactly one check with checkPeriod set has started.
        prefs("extractInfo").edit().putString("resExtracted", gameRoot()).commit();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(5);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(9);
        assertTrue(started("com.open.sdk.action.gameverchk").isEmpty());
        later(1);
        List<Intent> checks = started("com.open.sdk.action.gameverchk");
        assertEquals(1, checks.size());
        assertTrue(checks.get(0).getBooleanExtra("checkPeriod", false));
    }

    @Test
    public void platformReceiverEndsTheProcessWhenTheGameExits() {
        // State 3 must not end the process, while state 2 must both start a version check carrying
        // the check extra and kill the process.
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 3));
        TestSupport.idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 2));
        TestSupport.idle();
        assertTrue(started("com.open.sdk.action.gameverchk").get(0).getBooleanExtra("check", false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void messagesReceiverPassesProgressInStepsOfTwenty() {
        String action = "com.open.sdk.action.downloadcomponent.progress";
        // This first broadcast carries no gameid; it is handled and its service starts are then
        // cleared, so only the sequence below is counted.
        app().sendBroadcast(new Intent(action).putExtra("progress", 100));
        TestSupport.idle();
        shadowOf(app()).clearStartedServices();
        // Each value is expected to be floored to a multiple of 20 and reported only when that
        // multiple changes. 3 gives 0, 10 repeats 0, 21 gives 20, 30 and 39 repeat it, 45 gives
        // 40, 61 gives 60, 85 gives 80 and 100 gives 100, hence six reports.
        for (int progress : new int[]{3, 10, 21, 30, 39, 45, 61, 70, 85, 90, 95, 100}) {
            app().sendBroadcast(new Intent(action).putExtra("gameid", "20000").putExtra("progress", progress));
            TestSupport.idle();
        }
        List<Integer> reported = new ArrayList<Integer>();
        for (Intent intent : started("com.open.sdk.action.actlbs2")) {
            assertEquals("20000", intent.getStringExtra("gameId"));
            reported.add(intent.getIntExtra("progress", -1));
        }
        assertEquals(java.util.Arrays.asList(0, 20, 40, 60, 80, 100), reported);
    }

    @Test
    public void messagesReceiverHandsABurstOfConnectionsToThePlatformOnce() {
        // Three broadcasts 2 s apart span 6 s without a platform call; the single call is expected
        // within the following 10 s.
        for (int i = 0; i < 3; i++) {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            later(2);
        }
        assertTrue(PTdk.callsOf(PTdk.HANDLE_SDK_RECEIVER).isEmpty());
        later(10);
        assertEquals(1, PTdk.callsOf(PTdk.HANDLE_SDK_RECEIVER).size());

        // With no active network, a further connection broadcast must not reach the platform
        // again.
        TestSupport.network(-1);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(10);
        assertEquals(1, PTdk.callsOf(PTdk.HANDLE_SDK_RECEIVER).size());
    }

    @Test
    public void crashOfAGameWhoseFilesChangedDeletesThemAndFinishes() throws Exception {
        DoActivity activity = launch();
        File jar = new File(gameRoot() + "3rd/jar/com.open.sdk.jar");
        File cfg = new File(gameRoot() + "3rd/config/com.open.sdk.cfg");
        // The config records the jar's real MD5, so a crash (state 2, error 1) finishes the
        // activity but keeps the jar.
        TestSupport.write(cfg, "<game><ginfo id=\"20000\" version=\"1\" level=\"1\" name=\"Game\" abbr=\"com.open.sdk\" savepath=\""
                + jar + "\" nmd5=\"" + ApkHelper.fileMd5(jar.getPath()) + "\" /></game>");
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 2).putExtra("error", 1));
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        assertTrue(jar.exists());

        DoActivity other = launch();
        // This time the recorded digest does not match the jar, and the same crash is expected to
        // delete both the jar and the config.
        TestSupport.write(cfg, "<game><ginfo id=\"20000\" version=\"1\" level=\"1\" name=\"Game\" abbr=\"com.open.sdk\" savepath=\""
                + jar + "\" nmd5=\"0123456789abcdef0123456789abcdef\" /></game>");
        app().sendBroadcast(new Intent("com.open.sdk.action.appstate").putExtra("state", 2).putExtra("error", 1));
        TestSupport.idle();
        assertTrue(other.isFinishing());
        assertFalse(jar.exists());
        assertFalse(cfg.exists());
    }

    @Test
    public void deletingTheExtractedGameEndsTheProcesses() throws Exception {
        // Clearing the observers lets the launch create new ones, which the test stops at the end
        // so they do not keep watching afterwards.
        CoActivity.gameResObserver = null;
        CoActivity.gameJarObserver = null;
        launch();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Deleting the jar alone is expected to kill the process and clear runningGameId.
        new File(gameRoot() + "3rd/jar/com.open.sdk.jar").delete();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertNull(prefs("gameInfo").getString("runningGameId", null));
        CoActivity.gameResObserver.stopWatching();
        CoActivity.gameJarObserver.stopWatching();
    }

    @Test
    public void crashHandlerCountsTheCrashOfTheCurrentGameOnce() throws Exception {
        // A do-nothing default handler is put in place before init(), so the test runner's own
        // handler is not the one installed while the crash handler is set up; the previous handler
        // is restored at the end.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        // The game path is the app's own APK path; it is expected back as the apk extra of the
        // state broadcast.
        String game = app().getApplicationInfo().sourceDir;
        prefs("gameInfo").edit().putString("currentGamePath", game).putString("currentGameId", "20000").commit();
        CrashHandler.getInstance().init(app());
        // Calls the handler that init() installed directly, on the current thread, instead of
        // throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // One crash should set the entry under "com.open.sdk/1.0" to 1, count it once, clear both
        // game preferences, broadcast state 2 with error 1 for the game path, and kill the
        // process.
        assertEquals(1, prefs("platform_apps").getInt("com.open.sdk/1.0", -1));
        assertEquals(1, prefs("platform_apps_count").getInt("com.open.sdk/1.0", 0));
        assertNull(prefs("gameInfo").getString("currentGamePath", null));
        assertNull(prefs("gameInfo").getString("currentGameId", null));
        Intent state = broadcasts("com.open.sdk.action.appstate").get(0);
        assertEquals(game, state.getStringExtra("apk"));
        assertEquals(2, state.getIntExtra("state", 0));
        assertEquals(1, state.getIntExtra("error", 0));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Only currentGamePath is set again, with no currentGameId, and a second crash is expected
        // to add neither a count nor a broadcast.
        prefs("gameInfo").edit().putString("currentGamePath", game).commit();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        assertEquals(1, prefs("platform_apps_count").getInt("com.open.sdk/1.0", 0));
        assertEquals(1, broadcasts("com.open.sdk.action.appstate").size());
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
