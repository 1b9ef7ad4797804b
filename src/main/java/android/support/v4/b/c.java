package android.support.v4.b;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class-loader-aware creator; both createFromParcel overloads go to the same b method, the
 * one-argument form with a null loader.
 */
public final class c implements Parcelable.ClassLoaderCreator {
    private final b a;

    public c(b callbacks) {
        this.a = callbacks;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return this.a.a(source, null);
    }

    @Override
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        return this.a.a(source, loader);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.a.a(size);
    }
}
