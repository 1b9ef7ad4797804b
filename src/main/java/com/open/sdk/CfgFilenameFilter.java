/*
 * Accepts only file names ending in ".cfg", in any directory.
 */
package com.open.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class CfgFilenameFilter implements FilenameFilter {
    final ConfigStore configManager;

    CfgFilenameFilter(ConfigStore configstore) {
        configManager = configstore;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // The match is case-sensitive, so "X.CFG" is rejected.
        return name.endsWith(".cfg");
    }
}
