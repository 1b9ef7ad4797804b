/*
 * Platform AccessibilityNodeProvider that AccessibilityNodeProviderJellyBeanImpl wraps around an
 * AccessibilityNodeInfoBridgeImpl. Each override the framework calls is passed straight to the
 * bridge, without the view id, text, action or arguments.
 */
package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Platform provider whose overrides each delegate to the bridge, ignoring their own arguments.
 */
final class JellyBeanNodeProvider extends AccessibilityNodeProvider {
    final AccessibilityNodeInfoBridge bridge;

    JellyBeanNodeProvider(AccessibilityNodeInfoBridge callbacks) {
        this.bridge = callbacks;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        // Always returns null whatever createAccessibilityNodeInfo() produced.
        this.bridge.createAccessibilityNodeInfo();
        return null;
    }

    @Override
    public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        // The search text and virtualViewId are dropped, so a query for any text gets whatever
        // list the bridge builds.
        return this.bridge.findAccessibilityNodeInfosByText();
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.bridge.performAction();
    }
}
