package android.support.v4.view.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Node-provider compat whose static calls give the defaults of a platform without the feature.
 */
class f {
    static Object b() {
        return null;
    }

    static boolean c() {
        return false;
    }

    static List d() {
        return new ArrayList();
    }
}
