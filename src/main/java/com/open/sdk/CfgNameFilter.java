package com.open.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class CfgNameFilter implements FilenameFilter {
    final ConfigStore configManager;

    CfgNameFilter(ConfigStore configstore) {
        configManager = configstore;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".cfg");
    }
}
