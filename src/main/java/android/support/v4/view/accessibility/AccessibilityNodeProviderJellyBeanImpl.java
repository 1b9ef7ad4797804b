package android.support.v4.view.accessibility;

/**
 * Builds an AccessibilityNodeProvider for the given compat by wrapping it in
 * AccessibilityNodeInfoBridgeImpl and then JellyBeanNodeProvider.
 */
final class AccessibilityNodeProviderJellyBeanImpl extends AccessibilityNodeProviderImpl {
    @Override
    public final Object newAccessibilityNodeProviderBridge(AccessibilityNodeProviderCompat info) {
        // The bridge holds info and this factory, and the provider holds the bridge.
        return new JellyBeanNodeProvider(new AccessibilityNodeInfoBridgeImpl(this, info));
    }
}
