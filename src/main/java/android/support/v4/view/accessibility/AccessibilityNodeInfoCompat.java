package android.support.v4.view.accessibility;

/**
 * A node item whose getInfo() gives the platform object it wraps.
 */
class AccessibilityNodeInfoCompat {
    /**
     * Returns null unless a subclass overrides it, so unwrapped lists can hold nulls.
     */
    Object getInfo() {
        return null;
    }
}
