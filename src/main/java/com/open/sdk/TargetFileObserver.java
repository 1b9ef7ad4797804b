package com.open.sdk;

import android.os.FileObserver;
import android.util.Log;

/**
 * Watches dir for name; once it is deleted or moved away the running game has lost its files,
 * so every process ends and the next start extracts again.
 */
final class TargetFileObserver extends FileObserver {
    final String name;
    final int type;

    TargetFileObserver(String dir, String name, int type) {
        // Only delete and move-out events are requested.
        super(dir, FileObserver.DELETE | FileObserver.MOVED_FROM);
        this.name = name;
        this.type = type;
    }

    @Override
    public final void onEvent(int event, String path) {
        // path is relative to the watched dir, so name must be a bare file name.
        if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0 && name.equals(path)) {
            Log.d("CoActivity", "target removed: " + path + ", type=" + type);
            ApkHelper.getInstance().killAllProcesses();
        }
    }
}
