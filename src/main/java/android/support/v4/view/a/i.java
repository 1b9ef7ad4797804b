package android.support.v4.view.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the platform provider calls in k to the static methods of f.
 */
final class i implements l {
    final h b;
    final f a;

    i(h owner, f info) {
        this.b = owner;
        this.a = info;
    }

    @Override
    public final boolean a() {
        return f.c();
    }

    @Override
    public final List b() {
        f.d();
        // items is null here, so size() below throws NullPointerException before the loop runs.
        List texts = new ArrayList();
        List items = null;
        int size = items.size();
        for (int index = 0; index < size; index++) {
            Object s = ((a) items.get(index)).a();
            texts.add(s);
        }
        return texts;
    }

    @Override
    public final Object c() {
        // Calls f.b() for its effect only; the result is always null.
        f.b();
        return null;
    }
}
