package android.support.v4.view.a;

/**
 * Builds the platform provider object for f.
 */
abstract class j {
    public abstract Object a(f info);
}
