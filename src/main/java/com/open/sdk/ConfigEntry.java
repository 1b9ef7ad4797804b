/*
 * Plain holder for one game's settings. Its public, mutable fields are read and set directly by
 * callers, and there are two constructors: one fills a full download record, the other only the
 * identity and version fields.
 */
package com.open.sdk;

import java.io.Serializable;

/**
 * One game entry as a .cfg file holds it; it travels in Intent extras, hence Serializable.
 */
public final class ConfigEntry implements Serializable {
    public String gameId;
    public String gameLib;
    public String gameName;
    public String urlPath;
    public String savePath;
    public long size;
    public String version;
    public String level;
    public String metaVersion;
    public String forceUpdate;
    public String configPath;
    public boolean patch;
    public String oldMd5;
    public String newMd5;
    public String diffMd5;
    public boolean autoDownload;
    public int flag;
    /**
     * Neither constructor sets inApk or mobileFlag, so they start as false and null until a caller
     * assigns them.
     */
    public boolean inApk;
    public String mobileFlag;

    /**
     * The argument order differs from the field order: configPath comes right after savePath and
     * before size, so callers must pass it there.
     */
    public ConfigEntry(String gameId, String gameLib, String gameName, String urlPath, String savePath,
                       String configPath, long size, String version, String level, String metaVersion,
                       String forceUpdate, boolean patch, String oldMd5, String newMd5, String diffMd5,
                       boolean autoDownload, int flag) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.urlPath = urlPath;
        this.savePath = savePath;
        this.configPath = configPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.oldMd5 = oldMd5;
        this.newMd5 = newMd5;
        this.diffMd5 = diffMd5;
        this.autoDownload = autoDownload;
        this.flag = flag;
    }

    /**
     * Short form: urlPath, savePath, configPath and the checksums stay null, size stays 0 and the
     * booleans stay false, so code reading those fields must not expect a download record.
     */
    public ConfigEntry(String gameId, String version, String level, String metaVersion, String gameName,
                       String gameLib, int flag) {
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.gameName = gameName;
        this.gameLib = gameLib;
        this.flag = flag;
    }
}
