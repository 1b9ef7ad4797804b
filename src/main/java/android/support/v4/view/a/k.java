package android.support.v4.view.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Platform provider whose overrides each delegate to l, ignoring their own arguments.
 */
final class k extends AccessibilityNodeProvider {
    final l a;

    k(l callbacks) {
        this.a = callbacks;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        // Always returns null whatever c() produced.
        this.a.c();
        return null;
    }

    @Override
    public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        return this.a.b();
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.a.a();
    }
}
