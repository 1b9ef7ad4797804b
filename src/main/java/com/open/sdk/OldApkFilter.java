/*
 * File name filter that accepts any name ending in .apk, case-sensitively; the directory and the
 * held activity are ignored.
 */
package com.open.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class OldApkFilter implements FilenameFilter {
    final CoActivity activity;

    OldApkFilter(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".apk");
    }
}
