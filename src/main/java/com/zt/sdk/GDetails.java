/*
 * Serializable data holder for one game download: its identity, version and update level, where it
 * comes from and is saved, size, network type, channel, patch checksums and notification text,
 * plus changing progress, status and play time. Three constructors each fill a different subset of
 * the public fields, and any field a constructor leaves unset keeps the Java default of null, 0 or
 * false. The setters only overwrite progress, status and game time, and all fields are public, so
 * callers may also write them directly.
 */
package com.zt.sdk;

import java.io.Serializable;

/**
 * 游戏下载详细实体类
 */
public class GDetails implements Serializable{

    /**游戏Id*/
    public String gameId;
    /**游戏版本*/
    public String version;
    /**游戏更新级别*/
    public String level;
    /**游戏下载地址*/
    public String url;
    /**游戏下载状态*/
    public int downloadStatus;
    /**游戏下载进度*/
    public int downloadProress;
    /**游戏名*/
    public String gameName;
    /**游戏库地址*/
    public String gameLib;
    /**游戏类型*/
    public int gameType;
    public int flag;
    public int sortId;
    public int cid;//channel id
    /**游戏保存路径*/
    public String savePath;
    public boolean autodl;
    public boolean patch;
    /**
     * Only the patch-aware constructor fills these: omd5 from original_md5, nmd5 from target_md5
     * and dmd5 from diff_md5.
     */
    public String nmd5, omd5, dmd5;
    public int nettype;
    /**
     * Held as a long, but the first constructor takes an int Size and widens it. Sizes above
     * Integer.MAX_VALUE bytes can therefore only be passed through the second constructor.
     */
    public long size;
    public int downloadType;
    public int type;
    public int gameTime;
    public String forceUpdate;
    public String cfgPath;
    public String icon;
    public String notifyTitle;
    public String notifyMsg;

    /**
     * 游戏下载对象
     *
     * @param gameId
     *            游戏的id
     * @param gameLibUrl
     *            游戏库地址
     * @param url
     *            游戏下载地址
     * @param gameType
     *            游戏的类型
     * @param nettype
     *            网络类型
     * @param savePath
     *            游戏文件的保存路径
     * @param cfgPath
     *            游戏配置文件的路径
     * @param Size
     *            游戏文件的大小
     * @param version
     *            游戏版本号
     * @param level
     *            游戏级别
     * @param forceUpdate
     *            是否强制更新
     * @param icon
     *            游戏图标
     * @param cid
     *            渠道ID
     */
    public GDetails(String gameId, String gameLibUrl, String gameName,
                    String url, int gameType, int nettype, String savePath, String cfgPath,
                    int Size, String version, String level, String forceUpdate,
                    String icon, int cid) {
        this.gameId = gameId;// 游戏ID
        this.gameLib = gameLibUrl;// 游戏库地址
        this.gameName = gameName;// 游戏名字
        this.url = url;// 游戏下载地址
        this.gameType = gameType;// 游戏类型
        this.nettype = nettype;// 网络类型
        this.savePath = savePath;// 游戏保存路径
        this.cfgPath = cfgPath;// 游戏配置文件路径
        this.size = Size;// 游戏文件的大小
        this.version = version;// 游戏版本号
        this.level = level;// 游戏级别
        this.forceUpdate = forceUpdate;// 是否强制更新
        this.icon = icon;// 游戏图标
        this.cid = cid;// 渠道ID
        // autodl and flag are assigned explicitly here, while patch, the three checksums and the
        // notification title and message keep their defaults.
        this.autodl = false;
        this.flag = 0;
    }

    /**
     * This is the fullest constructor and the only one that sets patch, the checksums and the
     * notification text. It still leaves downloadStatus, downloadProress, sortId, downloadType,
     * type and gameTime at their defaults.
     */
    public GDetails(String gameId, String gameLibUrl, String gameName,
                    String url, int gameType, int nettype, String savePath, String cfgPath,
                    long Size, String version, String level, String forceUpdate,
                    String icon, int cid, boolean patch, String original_md5,
                    String target_md5, String diff_md5, boolean autodl, int flag, String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLib = gameLibUrl;
        this.gameName = gameName;
        this.url = url;
        this.gameType = gameType;
        this.nettype = nettype;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = Size;
        this.version = version;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.icon = icon;
        this.cid = cid;
        this.patch = patch;
        this.omd5 = original_md5;
        this.nmd5 = target_md5;
        this.dmd5 = diff_md5;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }

    /**
     * Unlike the other two, this constructor takes version and level before the name and the lib
     * address. url, savePath, cfgPath, size and icon stay at their defaults.
     */
    public GDetails(String gid, String gversion, String glevel,
                    String gname, String gamelibUrl, int game_type, int gflag,
                    int cid, int game_net) {
        this.gameId = gid;
        this.version = gversion;
        this.level = glevel;
        this.gameName = gname;
        this.gameLib = gamelibUrl;
        this.gameType = game_type;
        this.flag = gflag;
        this.cid = cid;
        this.nettype = game_net;
    }

    /**
     * Stores the value exactly as given with no range check, into the field spelled
     * downloadProress.
     */
    public void setDownloadProgress(int p) {
        this.downloadProress = p;
    }

    public void setDownloadStatus(int s) {
        this.downloadStatus = s;
    }

    public void setGameTime(int t) {
        this.gameTime = t;
    }
}
