package android.support.v4.view.accessibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Node-provider compat whose static calls give the defaults of a platform without the feature.
 */
class AccessibilityNodeProviderCompat {
    static Object createAccessibilityNodeInfo() {
        return null;
    }

    static boolean performAction() {
        return false;
    }

    /**
     * Each call returns a new empty list, so callers may add to it.
     */
    static List findAccessibilityNodeInfosByText() {
        return new ArrayList();
    }
}
