package android.support.v4.view.a;

import java.util.List;

/**
 * Callbacks k forwards to: performAction, findAccessibilityNodeInfosByText and
 * createAccessibilityNodeInfo.
 */
interface l {
    boolean a();

    List b();

    Object c();
}
