package android.support.v4.view.a;

/**
 * Builds an AccessibilityNodeProvider for the given f by wrapping it in i and then k.
 */
final class h extends j {
    @Override
    public final Object a(f info) {
        return new k(new i(this, info));
    }
}
