/*
 * Robolectric checks of how ZTService and its CoreService deal with game updates and pending
 * downloads. A version 2 left under 3rd/ready must be moved into 3rd/jar on an exit check, by the
 * launcher and by the periodic kill task, but must stay put on a plain alarm check. Each pending
 * download must start once per trigger: dmchk, the binder and a connectivity broadcast. An idle
 * service must ask the launcher to unbind before it stops itself. Work runs on other threads, so
 * results are polled with waitFor from files under gameRoot(), preferences, PTdk's recorded calls,
 * the alarm shadow and the started-service queue.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zt.sdk.PTdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Created (onCreate run) in setUp; each test then sends its own start command, binds, or calls
     * into the service directly.
     */
    ServiceController<ZTService> service;

    @Before
    public void setUp() {
        // Reset runs before the service is built, so whatever onCreate reads is the reset state
        // rather than what an earlier test left.
        TestSupport.reset();
        service = Robolectric.buildService(ZTService.class).create();
    }

    /**
     * A scheduled alarm is what several tests wait for as the sign that a version check has run to
     * its end.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Puts version 2 of the carried game into ready/, as a download during play leaves it. */
    private static File readyUpdate() throws Exception {
        // The ready config's savepath names this ready jar. The exit-check test expects the
        // installed config to name the 3rd/jar path instead, so applying the update rewrites it.
        File readyJar = new File(gameRoot() + "3rd/ready/jar/com.open.sdk.jar");
        TestSupport.write(readyJar, "version 2");
        TestSupport.write(new File(gameRoot() + "3rd/ready/config/com.open.sdk.cfg"),
                "<game><ginfo id=\"20000\" version=\"2\" level=\"1\" name=\"Game\" abbr=\"com.open.sdk\" savepath=\""
                        + readyJar + "\" /></game>");
        return readyJar;
    }

    private static String read(File file) throws Exception {
        // Whole file as UTF-8, which is enough to tell "version 1" from "version 2".
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static List<Intent> startedDownloads() {
        List<Intent> found = new ArrayList<Intent>();
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so a later call of this
        // helper only sees services started since the last one.
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            // Only intents carrying a gameid count as download requests; other service starts are
            // consumed and dropped.
            if (started.getStringExtra("gameid") != null) {
                found.add(started);
            }
        }
        return found;
    }

    /**
     * A queued entry whose savePath ends in .dload under 3rd/jar. Its id also appears in the
     * package name and the URL path, so each id gives distinct values.
     */
    private static ConfigEntry pending(String id) {
        return new ConfigEntry(id, "game" + id, "Game", "http://127.0.0.1:9/" + id, gameRoot() + "3rd/jar/game" + id + ".jar.dload",
                null, 10, "2", "1", "1", "0", false, null, null, null, true, 0);
    }

    @Test
    public void exitCheckMovesTheReadyUpdateIntoPlace() throws Exception {
        File jar = new File(gameRoot() + "3rd/jar/com.open.sdk.jar");
        TestSupport.write(jar, "version 1");
        readyUpdate();

        // The "check" extra set to true is what separates this exit check from the plain alarm
        // check in the next test, which sends the same action without it.
        service.withIntent(new Intent("com.open.sdk.action.gameverchk").putExtra("check", true)).startCommand(0, 1);
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);

        assertEquals("version 2", read(jar));
        // Applying the update also removes the ready config, so the same update is not applied a
        // second time.
        assertFalse(new File(gameRoot() + "3rd/ready/config/com.open.sdk.cfg").exists());
        ConfigEntry installed = ConfigStore.parseLocalConfig(gameRoot() + "3rd/config/com.open.sdk.cfg");
        assertEquals("2", installed.version);
        assertEquals(jar.getPath(), installed.savePath);
        // extractInfo records the component config name and the root it was extracted under.
        assertEquals("com.open.sdk.cfg", prefs("extractInfo").getString("components", null));
        assertEquals(gameRoot(), prefs("extractInfo").getString("resExtracted", null));
        // Action 30 is what GameApi.doDexOpt records in GameApiTest, so the moved jar is passed on
        // for dex optimisation with its installed path first.
        assertEquals(jar.getPath(), PTdk.callsOf(30).get(0)[0]);
        // 8 × 3600 × 1000 = 28,800,000 ms, so the next check repeats every eight hours.
        assertEquals(8 * 3600 * 1000L, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void alarmCheckLeavesTheInstalledGameWhileAnUpdateWaits() throws Exception {
        File jar = new File(gameRoot() + "3rd/jar/com.open.sdk.jar");
        TestSupport.write(jar, "version 1");
        File cfg = new File(gameRoot() + "3rd/config/com.open.sdk.cfg");
        // Unlike the exit-check test, a version 1 config is already installed here.
        TestSupport.write(cfg, "<game><ginfo id=\"20000\" version=\"1\" level=\"1\" name=\"Game\" abbr=\"com.open.sdk\" savepath=\""
                + jar + "\" /></game>");
        readyUpdate();

        service.withIntent(new Intent("com.open.sdk.action.gameverchk")).startCommand(0, 1);
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);

        // Without the check extra, the installed jar, its config and the waiting ready jar are all
        // left as they were.
        assertEquals("version 1", read(jar));
        assertTrue(cfg.exists());
        assertTrue(new File(gameRoot() + "3rd/ready/jar/com.open.sdk.jar").exists());
    }

    @Test
    public void launcherMovesAReadyUpdateOfTheCarriedGameBeforeStartingIt() throws Exception {
        // The first launch only sets up the carried game; the wait holds until it has been started
        // and ApkHelper reports it is no longer starting.
        Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !startCalls().isEmpty() && !ApkHelper.getInstance().isStarted());
        // The recorded platform calls are cleared so the start call read below belongs to the
        // second launch.
        PTdk.calls.clear();
        readyUpdate();

        Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !startCalls().isEmpty());
        String started = (String) startCalls().get(0)[0];
        // The game starts from the installed path, and that path already holds the version 2
        // bytes, so the move happens before the start.
        assertEquals(gameRoot() + "3rd/jar/com.open.sdk.jar", started);
        assertEquals("version 2", read(new File(started)));
        assertFalse(new File(gameRoot() + "3rd/ready/jar/com.open.sdk.jar").exists());
    }

    @Test
    public void pendingDownloadsRunOnceForDmchkBinderAndNetwork() throws Exception {
        CoreService.pendingMap.put("1", pending("1"));
        service.withIntent(new Intent("com.open.sdk.action.dmchk")).startCommand(0, 1);
        // dmchk drains the queue on a worker, so the wait covers both an empty map and coreBusy
        // dropping back to false.
        waitFor(() -> CoreService.pendingMap.isEmpty() && !service.get().coreBusy);
        List<Intent> started = startedDownloads();
        assertEquals(1, started.size());
        assertEquals("1", started.get(0).getStringExtra("gameid"));
        assertEquals(pending("1").savePath, started.get(0).getStringExtra("savePath"));
        assertTrue(started.get(0).getBooleanExtra("autodl", false));
        // A download also leaves a game<id>.cfg under 3rd/downloading.
        assertTrue(new File(gameRoot() + "3rd/downloading/game1.cfg").exists());

        CoreService.pendingMap.put("2", pending("2"));
        CoreService.pendingMap.put("3", pending("3"));
        IComponent binder = ComponentStub.asInterface(service.get().onBind(new Intent()));
        // Holding the map's monitor while both calls are made keeps any code that synchronizes on
        // pendingMap from running between them.
        synchronized (CoreService.pendingMap) {
            binder.runComponent();
            binder.runComponent();
        }
        waitFor(() -> !service.get().coreBusy);
        // Two queued entries and two binder calls still give one download, with one entry left
        // queued.
        assertEquals(1, startedDownloads().size());
        assertEquals(1, CoreService.pendingMap.size());

        // The connectivity broadcast is the third trigger; idle delivers it on the main looper,
        // and it starts the entry the binder left.
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        waitFor(() -> CoreService.pendingMap.isEmpty() && !service.get().coreBusy);
        assertEquals(1, startedDownloads().size());
    }

    @Test
    public void pendingDownloadOnAMobileNetworkNeedsTheMobileFlag() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        ConfigEntry mobile = pending("5");
        // Only entry 5 gets flag 4.
        mobile.flag = 4;
        CoreService.pendingMap.put("4", pending("4"));
        CoreService.pendingMap.put("5", mobile);
        // Starts the worker directly instead of through an intent.
        ZTService.startServiceThread(service.get());
        waitFor(() -> CoreService.pendingMap.isEmpty() && !service.get().coreBusy);
        List<Intent> started = startedDownloads();
        // On a mobile network only the entry with flag 4 starts, yet the map still ends empty, so
        // entry 4 is dropped rather than kept for later.
        assertEquals(1, started.size());
        assertEquals("5", started.get(0).getStringExtra("gameid"));
    }

    @Test
    public void gameKillTaskAppliesTheUpdateOnceTheAppIsInTheBackground() throws Exception {
        prefs("gameInfo").edit().putString("runningGameId", "20000").commit();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top task is the launcher's own activity, so the app counts as in the foreground.
        task.topActivity = new ComponentName("com.open.sdk", "com.open.sdk.DoActivity");
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        File jar = new File(gameRoot() + "3rd/jar/com.open.sdk.jar");
        TestSupport.write(jar, "version 1");
        readyUpdate();
        CoreService core = service.get().coreService;
        // Marks the core busy as if a message were being handled, so ZTService.isBusy stays true
        // until the kill task releases it.
        core.busyTracker.acquireForMessage(core, 1);
        // The 300,000 ms delay equals the 300 s the main looper is advanced below; the second
        // advance needs the task to run again, so it has to reschedule itself.
        core.handler.postDelayed(core.periodicTask, 300000);

        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
        // While the game's activity is on top, the jar is not replaced and the core stays busy.
        assertEquals("version 1", read(jar));
        assertTrue(ZTService.isBusy());

        // With another package's activity on top, the next run applies the update, clears
        // runningGameId and releases the busy mark.
        task.topActivity = new ComponentName("com.other", "com.other.Home");
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
        assertEquals("version 2", read(jar));
        assertNull(prefs("gameInfo").getString("runningGameId", null));
        assertFalse(ZTService.isBusy());
    }

    @Test
    public void idleServiceAsksTheLauncherToUnbindAndStops() throws Exception {
        Robolectric.buildActivity(DoActivity.class).setup();
        waitFor(() -> !startCalls().isEmpty() && !ApkHelper.getInstance().isStarted());
        // Lets the launcher's bind to this service connect, which is why downloadService is
        // non-null after the next idle.
        TestSupport.bindable(service.get());

        service.withIntent(new Intent("com.open.sdk.action.gameverchk").putExtra("check", true)).startCommand(0, 1);
        waitFor(() -> alarms().peekNextScheduledAlarm() != null && !ZTService.isBusy());
        TestSupport.idle();
        assertNotNull(CoActivity.downloadService);

        // secondLater comes first and always returns true, so each poll advances the clock one
        // second before checking for the unbind request.
        waitFor(() -> secondLater() && !broadcasts("com.open.sdk.action.unbindreq").isEmpty());
        // the broadcast is listed when it is sent, before the main looper delivers it
        waitFor(() -> CoActivity.downloadService == null);
        // The launcher unbinds first; the service has not yet stopped itself at that point.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> secondLater() && shadowOf(service.get()).isStoppedBySelf());
    }

    /** Moves the clock on by a second; the service's delayed messages run on its own looper. */
    private static boolean secondLater() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return true;
    }
}
