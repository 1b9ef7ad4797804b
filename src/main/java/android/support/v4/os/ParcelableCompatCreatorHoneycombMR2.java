package android.support.v4.os;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class-loader-aware creator; both createFromParcel overloads go to the same callbacks method, the
 * one-argument form with a null loader.
 */
public final class ParcelableCompatCreatorHoneycombMR2 implements Parcelable.ClassLoaderCreator {
    private final ParcelableCompatCreatorCallbacks callbacks;

    public ParcelableCompatCreatorHoneycombMR2(ParcelableCompatCreatorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // A platform call without a loader reaches the callbacks with null, the same as
        // CompatCreator.
        return this.callbacks.createFromParcel(source, null);
    }

    @Override
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        // The loader is passed through unchanged and may itself be null.
        return this.callbacks.createFromParcel(source, loader);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.callbacks.newArray(size);
    }
}
