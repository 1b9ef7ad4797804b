/*
 * Builds the platform provider through the JellyBean bridge around a default
 * AccessibilityNodeProviderCompat. It checks that each call returns the compat default: false for
 * an action, null for a node and an empty list for a text search.
 */
package android.support.v4.view.accessibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void providerAnswersThroughTheCompatDefaults() {
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) new AccessibilityNodeProviderJellyBeanImpl()
                .newAccessibilityNodeProviderBridge(new AccessibilityNodeProviderCompat());
        assertFalse(provider.performAction(0, 0, null));
        assertNull(provider.createAccessibilityNodeInfo(0));
        assertTrue(provider.findAccessibilityNodeInfosByText("x", 0).isEmpty());
    }
}
