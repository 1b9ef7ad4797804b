package android.support.v4.os;

import android.os.Parcel;

/**
 * Reading callbacks that CompatCreator and ParcelableCompatCreatorHoneycombMR2 hand their work to.
 */
public interface ParcelableCompatCreatorCallbacks {
    /**
     * loader may be null, and CompatCreator always passes null.
     */
    Object createFromParcel(Parcel source, ClassLoader loader);

    Object[] newArray(int size);
}
