/*
 * Robolectric checks that GameApi forwards each call to PTdk.sdkAction under a fixed action number
 * with the arguments given. They also check that PTdk's app maps become GDetails with every field
 * copied, that file and stream MD5 agree, and that unZipFile unpacks an archive and refuses
 * entries that escape the target folder. The version check shows the built-in component and main
 * versions replacing lower values in compVersion and verinfo.cfg, while higher values there are
 * returned. setUp runs sdkInit on the singleton, so PTdk's recorded calls already hold one init
 * call.
 */
package com.zt.sdk;

import static com.open.sdk.TestSupport.app;
import static com.open.sdk.TestSupport.gameRoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.open.sdk.ApkHelper;
import com.open.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameApiTest {
    GameApi api;

    @Before
    public void setUp() {
        TestSupport.reset();
        api = GameApi.getInstance();
        api.sdkInit(app());
    }

    /**
     * callsOf returns the args arrays of one action in call order, so the last one is the latest
     * call. With no calls, get(-1) throws IndexOutOfBoundsException.
     */
    private static List<Object> last(int action) {
        List<Object[]> calls = PTdk.callsOf(action);
        Object[] args = calls.get(calls.size() - 1);
        return args == null ? null : Arrays.asList(args);
    }

    @Test
    public void platformCallsReachThePlatformWithTheirArguments() throws Exception {
        // sdkInit in setUp is recorded under action 0 with the application as its only argument.
        assertEquals(Arrays.asList(app()), last(0));
        File game = new File(gameRoot() + "game.jar");
        TestSupport.write(game, "game");
        Bundle bundle = new Bundle();
        assertTrue(api.startApp(game.getPath(), bundle));
        assertEquals(game.getPath(), last(2).get(0));
        assertTrue(((Intent) last(2).get(1)).getBundleExtra("param") != null);
        // preStart also goes through action 2, and its Intent carries extra.subCmd 1.
        assertTrue(api.preStart(game.getPath()));
        assertEquals(1, ((Intent) last(2).get(1)).getIntExtra("extra.subCmd", 0));
        // PTdk answers TRUE for every action 2 call, so this false shows GameApi rejects the
        // missing file itself.
        assertFalse(api.startApp(gameRoot() + "missing.jar"));

        api.stopApp("a");
        assertEquals(Arrays.asList("a"), last(29));
        api.clearAppData("b");
        assertEquals(Arrays.asList("b"), last(4));
        api.clearAppDataByPkgName("c");
        assertEquals(Arrays.asList("c"), last(7));
        api.backupAppData("d", "/to");
        assertEquals(Arrays.asList("d", "/to"), last(5));
        api.restoreAppData("e", "/from");
        assertEquals(Arrays.asList("e", "/from"), last(6));
        api.backup("/bk", 3, true);
        assertEquals(Arrays.asList("/bk", 3, true), last(26));
        api.restore("/bk", 4);
        assertEquals(Arrays.asList("/bk", 4), last(28));
        api.setBackupPath("/bk");
        assertEquals(Arrays.asList("/bk"), last(25));
        // PTdk answers FALSE for action 21, and isEncrypted passes that answer through.
        assertFalse(api.isEncrypted(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(21));
        api.encrypt(game.getPath());
        assertEquals(Arrays.asList(game.getPath()), last(22));
        api.decrypt(game.getPath());
        assertEquals(Arrays.asList(game.getPath()), last(23));
        api.doDexOpt("/dex", "/odex", "/lib");
        assertEquals(Arrays.asList("/dex", "/odex", "/lib"), last(30));
        api.makeCache("/dex2", "/odex2", "/lib2");
        assertEquals(Arrays.asList("/dex2", "/odex2", "/lib2"), last(31));
        assertTrue(api.makeAppCache(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(3));
        assertTrue(api.isVmRunnable(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(8));
        assertTrue(api.downloadApp(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(13));
        assertTrue(api.downloadAppIcon(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(15));
        api.stopDownloadingApp(game.getPath());
        assertEquals(Arrays.asList(game.getPath()), last(14));
        api.removeApp(game.getPath());
        assertEquals(Arrays.asList(game.getPath()), last(16));
        api.addToWhiteList("com.white");
        assertEquals(Arrays.asList("com.white"), last(24));
        api.setGameUrl("http://game");
        assertEquals(Arrays.asList("http://game"), last(17));
        api.setPlatformUrl("http://plat");
        assertEquals(Arrays.asList("http://plat"), last(18));
        api.useCustomizedDownloadNotify(true);
        assertEquals(Arrays.asList(true), last(19));
        api.setEnable(1);
        assertEquals(Arrays.asList(1), last(34));
        // The resume constant reaches the platform as 2 under action 32.
        api.notifyState(GameApi.ACTIVITY_STATE_TYPE_RESUME);
        assertEquals(Arrays.asList(2), last(32));
        // The 1 is PTdk's answer for action 36.
        assertEquals(1, api.sdkAppCheck(game.getPath()));
        assertEquals(Arrays.asList(game.getPath()), last(36));
        assertTrue(api.allowPreStart());
        assertTrue(api.supportTest());
        api.sdkExit();
        // sdkExit is recorded once under action 1.
        assertEquals(1, PTdk.callsOf(1).size());
    }

    @Test
    public void appListsBecomeDetailsWithEveryField() {
        // All 28 keys are set with distinct values, so a field copied from the wrong key would
        // fail the comparison.
        Map<String, Object> app = new HashMap<String, Object>();
        app.put("type", 1);
        app.put("gameId", "20000");
        app.put("gameLib", "com.game");
        app.put("gameName", "Game");
        app.put("url", "http://game/1.jar");
        app.put("gameType", 2);
        app.put("nettype", 3);
        app.put("savePath", "/save");
        app.put("size", 1234L);
        app.put("version", "5");
        app.put("level", "6");
        app.put("forceUpdate", "1");
        app.put("icon", "/icon");
        app.put("cid", 7);
        app.put("cfgPath", "/cfg");
        app.put("downloadType", 8);
        app.put("patch", true);
        app.put("omd5", "o");
        app.put("nmd5", "n");
        app.put("dmd5", "d");
        app.put("autodl", true);
        app.put("notifyTitle", "title");
        app.put("notifyMsg", "msg");
        app.put("flag", 9);
        app.put("downloadStatus", 10);
        app.put("downloadProress", 11);
        app.put("sortId", 12);
        app.put("gameTime", 13);
        PTdk.apps.put("20000", app);

        // Actions 10, 11 and 12 each return a copy of PTdk.apps, so each list holds one GDetails
        // built from the map above.
        for (List list : Arrays.asList(api.getLocalAppList(), api.getServerAppList(), api.getAllAppList())) {
            assertEquals(1, list.size());
            GDetails details = (GDetails) list.get(0);
            assertEquals(Arrays.asList(1, "20000", "com.game", "Game", "http://game/1.jar", 2, 3, "/save", 1234L, "5", "6", "1",
                    "/icon", 7, "/cfg", 8, true, "o", "n", "d", true, "title", "msg", 9, 10, 11, 12, 13),
                    Arrays.asList(details.type, details.gameId, details.gameLib, details.gameName, details.url, details.gameType,
                            details.nettype, details.savePath, details.size, details.version, details.level, details.forceUpdate,
                            details.icon, details.cid, details.cfgPath, details.downloadType, details.patch, details.omd5, details.nmd5, details.dmd5,
                            details.autodl, details.notifyTitle, details.notifyMsg, details.flag, details.downloadStatus,
                            details.downloadProress, details.sortId, details.gameTime));
        }
        // Action 27 returns the ids of PTdk.apps, here just "20000".
        assertEquals(Arrays.asList("20000"), api.getCachedAppList());
    }

    @Test
    public void md5OfAFileAndOfAStream() throws Exception {
        byte[] data = TestSupport.bytes(5000, 41);
        File file = new File(gameRoot() + "data.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // The file digest, the stream digest and ApkHelper.fileMd5 must all agree with the digest
        // TestSupport computes.
        assertEquals(TestSupport.md5(data), api.computeFileMd5(file.getPath()));
        assertEquals(TestSupport.md5(data), api.computeStreamMd5(new ByteArrayInputStream(data)));
        assertEquals(ApkHelper.fileMd5(file.getPath()), api.computeFileMd5(file.getPath()));
    }

    /**
     * Arguments come in name and text pairs; a name ending in "/" becomes a directory entry and
     * its text is not written.
     */
    private static File zip(String... namesAndTexts) throws IOException {
        File zip = File.createTempFile("game", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (!namesAndTexts[i].endsWith("/")) {
                    out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                }
            }
        }
        return zip;
    }

    @Test
    public void unZipFileUnpacksAndRefusesEntriesOutsideTheFolder() throws Exception {
        File dest = new File(gameRoot() + "unzipped");
        // The "dir/" entry comes before "dir/a.txt", and "b.txt" sits at the top level.
        api.unZipFile(zip("dir/", "", "dir/a.txt", "alpha", "b.txt", "beta"), dest.getPath());
        assertArrayEquals("alpha".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "dir/a.txt").toPath()));
        assertArrayEquals("beta".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "b.txt").toPath()));

        File outside = new File(dest.getParentFile(), "evil.txt");
        try {
            // "../evil.txt" resolves to dest's parent folder; unZipFile must throw IOException
            // there and leave no file behind.
            api.unZipFile(zip("../evil.txt", "evil"), dest.getPath());
            fail("an entry outside the folder was unpacked");
        } catch (IOException expected) {
            assertFalse(outside.exists());
        }
    }

    @Test
    public void versionsComeFromTheBuildAndTheVersionFiles() throws Exception {
        File compFile = new File(gameRoot() + "compVersion");
        File mainFile = new File(gameRoot() + "verinfo.cfg");
        // The built-in values are 14307 and 50, and reading them also writes them to the two
        // version files.
        assertEquals(14307, api.getCompVersion());
        assertEquals(50, api.getMainVersion());
        assertEquals(14307, api.getCurrentCompVersion());
        assertEquals("50", api.getCurrentMainVersion());
        assertEquals("14307", new String(Files.readAllBytes(compFile.toPath()), "UTF-8"));
        assertTrue(new String(Files.readAllBytes(mainFile.toPath()), "UTF-8").contains("<main version=\"50\""));

        // Lower values in both files are ignored and overwritten with the built-in ones.
        TestSupport.write(compFile, "100");
        TestSupport.write(mainFile, "<verinfo><main version=\"3\" /></verinfo>");
        assertEquals(14307, api.getCurrentCompVersion());
        assertEquals("50", api.getCurrentMainVersion());
        assertEquals("14307", new String(Files.readAllBytes(compFile.toPath()), "UTF-8"));
        assertTrue(new String(Files.readAllBytes(mainFile.toPath()), "UTF-8").contains("<main version=\"50\""));

        // Higher values in the files are returned in place of the built-in ones.
        TestSupport.write(compFile, "20000");
        TestSupport.write(mainFile, "<verinfo><main version=\"60\" /></verinfo>");
        assertEquals(20000, api.getCurrentCompVersion());
        assertEquals("60", api.getCurrentMainVersion());
    }
}
