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
        List items = f.d();
        List texts = new ArrayList();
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
