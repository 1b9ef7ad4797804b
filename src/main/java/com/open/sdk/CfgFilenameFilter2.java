package com.open.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class CfgFilenameFilter2 implements FilenameFilter {
    final CoActivity activity;

    CfgFilenameFilter2(CoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".cfg");
    }
}
