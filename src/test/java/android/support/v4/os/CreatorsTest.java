/*
 * Checks with a real Parcel under Robolectric that both creator wrappers hand reading and array
 * creation to the same callbacks object. It also checks which class loader each wrapper passes on.
 */
package android.support.v4.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreatorsTest {

    /** Reads one string and remembers the loader it was given. */
    static final class Reader implements ParcelableCompatCreatorCallbacks {
        ClassLoader loader;

        @Override
        public Object createFromParcel(Parcel source, ClassLoader loader) {
            this.loader = loader;
            return source.readString();
        }

        @Override
        public Object[] newArray(int size) {
            return new String[size];
        }
    }

    @Test
    public void creatorsHandReadingToTheirCallbacks() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("one");
        parcel.writeString("two");
        // Rewinds to the start, so the first read returns "one" and the second read continues at
        // "two".
        parcel.setDataPosition(0);
        Reader reader = new Reader();
        ClassLoader loader = getClass().getClassLoader();

        assertEquals("one", new CompatCreator(reader).createFromParcel(parcel));
        // The one-argument createFromParcel path gives the callback a null loader.
        assertNull(reader.loader);
        assertEquals("two", new ParcelableCompatCreatorHoneycombMR2(reader).createFromParcel(parcel, loader));
        assertEquals(loader, reader.loader);
        // newArray goes through to the callbacks, so both wrappers return String arrays of the
        // requested length.
        assertArrayEquals(new String[3], new CompatCreator(reader).newArray(3));
        assertArrayEquals(new String[2], new ParcelableCompatCreatorHoneycombMR2(reader).newArray(2));
        parcel.recycle();
    }
}
