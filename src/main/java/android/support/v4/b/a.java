package android.support.v4.b;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that hands all reading to b; createFromParcel always passes a null class
 * loader.
 */
public final class a implements Parcelable.Creator {
    final b a;

    public a(b callbacks) {
        this.a = callbacks;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return this.a.a(source, null);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.a.a(size);
    }
}
