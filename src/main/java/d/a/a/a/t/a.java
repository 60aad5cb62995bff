package d.a.a.a.t;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved view state that carries a map of String keys to Bundles on top of the parent's saved
 * state.
 */
public class a extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> d;

    public a(Parcelable superState) {
        super(superState);
        this.d = new SimpleArrayMap<>();
    }

    //region Parcelable
    //---------------------------------------------------------------------------------------------- PARCELABLE

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Write order is count, then all keys, then all bundles, with matching indexes. The
        // private constructor reads them back in the same order, so both sides must change
        // together.
        final int n = d.size();
        out.writeInt(n);
        String[] keys = new String[n];
        Bundle[] bundles = new Bundle[n];
        for (int i = 0; i < n; i++) {
            keys[i] = d.keyAt(i);
            bundles[i] = d.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(bundles, 0);
    }

    public static final Parcelable.Creator<a> CREATOR
            = new Parcelable.ClassLoaderCreator<a>() {

        @Override
        public a createFromParcel(Parcel parcel, ClassLoader loader) {
            return new a(parcel, loader);
        }

        @Override
        public a createFromParcel(Parcel parcel) {
            return new a(parcel, null);
        }

        @Override
        public a[] newArray(int size) {
            return new a[size];
        }
    };

    private a(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count sizes both arrays. Key i is paired with bundle i, so the arrays must come back
        // in the order they were written.
        final int n = source.readInt();
        String[] keys = new String[n];
        source.readStringArray(keys);
        Bundle[] bundles = new Bundle[n];
        source.readTypedArray(bundles, Bundle.CREATOR);
        d = new SimpleArrayMap<>(n);
        for (int i = 0; i < n; i++) {
            d.put(keys[i], bundles[i]);
        }
    }

    //---------------------------------------------------------------------------------------------- PARCELABLE
    //endregion

    @Override
    public String toString() {
        // The identity hash tells apart instances whose maps are equal.
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + d + "}";
    }
}
