package android.support.v4.b;

import android.os.Parcel;

/**
 * Reading callbacks that a and c hand their work to.
 */
public interface b {
    Object a(Parcel source, ClassLoader loader);

    Object[] a(int size);
}
