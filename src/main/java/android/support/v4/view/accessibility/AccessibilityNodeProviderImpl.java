package android.support.v4.view.accessibility;

/**
 * Builds the platform provider object for AccessibilityNodeProviderCompat.
 */
abstract class AccessibilityNodeProviderImpl {
    /**
     * The result is the platform provider object, typed as Object.
     */
    public abstract Object newAccessibilityNodeProviderBridge(AccessibilityNodeProviderCompat info);
}
