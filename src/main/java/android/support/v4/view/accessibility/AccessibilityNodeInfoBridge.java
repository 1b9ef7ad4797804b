package android.support.v4.view.accessibility;

import java.util.List;

/**
 * Callbacks JellyBeanNodeProvider forwards to: performAction, findAccessibilityNodeInfosByText and
 * createAccessibilityNodeInfo.
 */
interface AccessibilityNodeInfoBridge {
    boolean performAction();

    /**
     * Returns the platform node objects, not compat wrappers.
     */
    List findAccessibilityNodeInfosByText();

    Object createAccessibilityNodeInfo();
}
