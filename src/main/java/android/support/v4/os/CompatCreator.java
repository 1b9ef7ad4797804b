package android.support.v4.os;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that hands all reading to its callbacks; createFromParcel always passes a
 * null class loader.
 */
public final class CompatCreator implements Parcelable.Creator {
    final ParcelableCompatCreatorCallbacks callbacks;

    public CompatCreator(ParcelableCompatCreatorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // The one-argument platform call carries no class loader, so the callbacks always receive
        // null here.
        return this.callbacks.createFromParcel(source, null);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.callbacks.newArray(size);
    }
}
