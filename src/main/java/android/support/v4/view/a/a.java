package android.support.v4.view.a;

/**
 * A node item whose a() gives the platform object it wraps.
 */
class a {
    Object a() {
        return null;
    }
}
