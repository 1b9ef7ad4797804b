/*
 * Plain field holder for one update; the constructor fills every field except level, which stays
 * null until some code assigns it.
 */
package com.open.sdk;

/**
 * A shell update as the "updateInfo" preferences describe it.
 */
final class UpdateInfo {
    String type;
    boolean force;
    String url;
    String version;
    String size;
    String md5;
    String level;

    UpdateInfo(String type, boolean force, String url, String version, String size, String md5) {
        this.type = type;
        this.force = force;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
