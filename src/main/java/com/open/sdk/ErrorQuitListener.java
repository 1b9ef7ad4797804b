package com.open.sdk;

/**
 * Quits after an error the launcher cannot go on from.
 */
final class ErrorQuitListener extends UpdateQuitListener {
    ErrorQuitListener(CoActivity activity) {
        super(activity);
    }
}
