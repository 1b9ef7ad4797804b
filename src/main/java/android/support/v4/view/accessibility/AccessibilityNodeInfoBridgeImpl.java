/*
 * Adapts the bridge calls that JellyBeanNodeProvider makes onto the static defaults of
 * AccessibilityNodeProviderCompat, and turns compat node items into the platform objects they
 * wrap. AccessibilityNodeProviderJellyBeanImpl builds one per compat and passes itself as owner.
 */
package android.support.v4.view.accessibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the platform provider calls in JellyBeanNodeProvider to the static methods of
 * AccessibilityNodeProviderCompat.
 */
final class AccessibilityNodeInfoBridgeImpl implements AccessibilityNodeInfoBridge {
    final AccessibilityNodeProviderJellyBeanImpl owner;
    final AccessibilityNodeProviderCompat compat;

    AccessibilityNodeInfoBridgeImpl(AccessibilityNodeProviderJellyBeanImpl owner, AccessibilityNodeProviderCompat info) {
        this.owner = owner;
        this.compat = info;
    }

    @Override
    public final boolean performAction() {
        return AccessibilityNodeProviderCompat.performAction();
    }

    @Override
    public final List findAccessibilityNodeInfosByText() {
        // The static call takes no search text. Each returned AccessibilityNodeInfoCompat is
        // unwrapped with getInfo() into a new list of the same size and order, so an empty result
        // gives an empty list.
        List items = AccessibilityNodeProviderCompat.findAccessibilityNodeInfosByText();
        List texts = new ArrayList();
        int size = items.size();
        for (int index = 0; index < size; index++) {
            Object s = ((AccessibilityNodeInfoCompat) items.get(index)).getInfo();
            texts.add(s);
        }
        return texts;
    }

    @Override
    public final Object createAccessibilityNodeInfo() {
        // Calls AccessibilityNodeProviderCompat.createAccessibilityNodeInfo() for its effect only;
        // the result is always null.
        AccessibilityNodeProviderCompat.createAccessibilityNodeInfo();
        return null;
    }
}
