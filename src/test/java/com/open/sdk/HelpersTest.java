/*
 * Tests ApkHelper and ConfigStore: the manifest version and channels, where the saved channel is
 * stored and read back from, and the update bundle built from the gameInfo preferences. It also
 * covers config files written and parsed back, and how collectGameConfigs reconciles the config
 * and ready folders. Each test starts from TestSupport.reset and checks preferences and files
 * under the game root.
 */
package com.open.sdk;

import static com.open.sdk.TestSupport.app;
import static com.open.sdk.TestSupport.gameRoot;
import static com.open.sdk.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    ApkHelper helper;

    @Before
    public void setUp() {
        TestSupport.reset();
        helper = ApkHelper.getInstance();
    }

    @Test
    public void versionAndChannelsComeFromTheManifest() {
        // Expected values for the manifest this test runs with; the version name and code both
        // come back as strings.
        assertEquals("1005", ApkHelper.getVersionName(app()));
        assertEquals("1", ApkHelper.getVersionCode(app()));
        assertEquals(31000, helper.getMainChannel());
        assertEquals(1, helper.getSubChannel());
    }

    @Test
    public void savedChannelIsReadFromPreferencesThenFromExternalStorage() throws Exception {
        // Nothing has been saved after reset, so the result is null.
        assertNull(helper.readSavedChannel());
        helper.saveChannel();
        // Saved as "310001", the main channel 31000 followed by sub channel 1, in both the
        // preference and the savedch file.
        assertEquals("310001", prefs("extractInfo").getString("savedch", null));
        File file = new File(gameRoot() + "savedch");
        assertEquals("310001", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        TestSupport.write(file, "42");
        // While the preference exists the file's "42" is ignored; the file is read only after the
        // preference is removed.
        assertEquals("310001", helper.readSavedChannel());
        prefs("extractInfo").edit().remove("savedch").commit();
        assertEquals("42", helper.readSavedChannel());
    }

    @Test
    public void updateBundleTellsWhetherThePendingVersionArrived() {
        String game = app().getApplicationInfo().sourceDir;
        prefs("gameInfo").edit().putString("oldvername", "0.9").putString("newvername", "1.0").commit();
        // The first call sees a pending newvername, so it reports updated and clears newvername
        // from the preferences.
        Bundle first = helper.getUpdateInfo(game);
        assertEquals("0.9", first.getString("oldvername"));
        assertEquals("1.0", first.getString("newvername"));
        assertTrue(first.getBoolean("updated"));
        assertNull(prefs("gameInfo").getString("newvername", null));

        // The second call finds 1.0 as the old version and no pending one, so updated is false.
        Bundle again = helper.getUpdateInfo(game);
        assertEquals("1.0", again.getString("oldvername"));
        assertFalse(again.getBoolean("updated"));
    }

    @Test
    public void writtenConfigReadsBackTheSame() {
        String cfg = gameRoot() + "3rd/config/game.cfg";
        // The name and url hold &, quotes and angle brackets, so the round trip shows they survive
        // writing and parsing.
        ConfigEntry entry = new ConfigEntry("7", "com.game", "Tom & \"Jerry\"", "http://h/game.jar?v=3&k=<1>", gameRoot() + "3rd/jar/game.jar",
                null, 4096, "3", "2", "5", "1", true, "o", "n", "d", true, 4);
        ConfigStore.writeConfig(cfg, entry);
        ConfigEntry read = ConfigStore.parseLocalConfig(cfg);
        // configPath was null when written, but it reads back as the file it was parsed from.
        assertEquals(Arrays.asList("7", "com.game", "Tom & \"Jerry\"", "http://h/game.jar?v=3&k=<1>", gameRoot() + "3rd/jar/game.jar", cfg, 4096L,
                        "3", "2", "5", "1", true, "o", "n", "d", true, 4),
                Arrays.asList(read.gameId, read.gameLib, read.gameName, read.urlPath, read.savePath, read.configPath, read.size,
                        read.version, read.level, read.metaVersion, read.forceUpdate, read.patch, read.oldMd5, read.newMd5,
                        read.diffMd5, read.autoDownload, read.flag));
    }

    @Test
    public void configWithoutASavePathPointsAtItsDownload() {
        String cfg = gameRoot() + "3rd/downloading/game.cfg";
        ConfigEntry entry = new ConfigEntry("7", "1", "1", "1", "Game", "com.game", 0);
        entry.urlPath = "http://h/game.jar";
        ConfigStore.writeConfig(cfg, entry);
        // With no save path given, the parsed one is derived as game.jar from the url, under
        // 3rd/jar, with .dload appended.
        assertEquals(gameRoot() + "3rd/jar/game.jar.dload", ConfigStore.parseLocalConfig(cfg).savePath);
    }

    @Test
    public void collectedConfigsKeepTheNewestPerGameAndDropThoseWithoutAPackage() throws Exception {
        // Game 7 has version 1 installed and version 2 ready; the ready one wins, and the
        // installed jar and config are deleted.
        File oldJar = new File(gameRoot() + "3rd/jar/game.jar");
        File newJar = new File(gameRoot() + "3rd/ready/jar/game.jar");
        TestSupport.write(oldJar, "1");
        TestSupport.write(newJar, "2");
        ConfigStore.writeConfig(gameRoot() + "3rd/config/game.cfg", new ConfigEntry("7", "com.game", "Game", "", oldJar.getPath(),
                null, 1, "1", "1", "1", "0", false, null, null, null, false, 0));
        ConfigStore.writeConfig(gameRoot() + "3rd/ready/config/game.cfg", new ConfigEntry("7", "com.game", "Game", "", newJar.getPath(),
                null, 1, "2", "1", "1", "0", false, null, null, null, false, 0));
        // Game 9 is the reverse: installed version 2 is newer, so ready version 1 and its config
        // are deleted.
        File newerFirst = new File(gameRoot() + "3rd/jar/other.jar");
        File olderLater = new File(gameRoot() + "3rd/ready/jar/other.jar");
        TestSupport.write(newerFirst, "2");
        TestSupport.write(olderLater, "1");
        ConfigStore.writeConfig(gameRoot() + "3rd/config/other.cfg", new ConfigEntry("9", "com.other", "Other", "", newerFirst.getPath(),
                null, 1, "2", "1", "1", "0", false, null, null, null, false, 0));
        ConfigStore.writeConfig(gameRoot() + "3rd/ready/config/other.cfg", new ConfigEntry("9", "com.other", "Other", "", olderLater.getPath(),
                null, 1, "1", "1", "1", "0", false, null, null, null, false, 0));
        // Game 8's config points at a jar that was never written, so it is left out of the map and
        // its config deleted.
        ConfigStore.writeConfig(gameRoot() + "3rd/config/gone.cfg", new ConfigEntry("8", "com.gone", "Gone", "",
                gameRoot() + "3rd/jar/gone.jar", null, 1, "1", "1", "1", "0", false, null, null, null, false, 0));

        Map<String, ConfigEntry> configs = ConfigStore.getInstance().collectGameConfigs();
        assertEquals(2, configs.size());
        assertEquals("2", configs.get("7").version);
        assertEquals("2", configs.get("9").version);
        assertTrue(newerFirst.exists());
        assertFalse(olderLater.exists());
        assertFalse(new File(gameRoot() + "3rd/ready/config/other.cfg").exists());
        assertFalse(oldJar.exists());
        assertFalse(new File(gameRoot() + "3rd/config/game.cfg").exists());
        assertFalse(new File(gameRoot() + "3rd/config/gone.cfg").exists());
    }
}
