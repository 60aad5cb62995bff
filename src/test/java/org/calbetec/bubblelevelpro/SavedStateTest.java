/*
 * Fills an ExtendableSavedState with two named bundles, writes it to a Parcel, and reads it back
 * through its CREATOR. The test then checks that the copy has both entries and each bundle's
 * value.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.view.AbsSavedState;

import com.google.android.material.stateful.ExtendableSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void bundlesSurviveAParcelRoundTrip() {
        // EMPTY_STATE stands in as the parent state, so only the added bundles are stored.
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("x", 1);
        Bundle second = new Bundle();
        second.putString("y", "two");
        state.extendableStates.put("first", first);
        state.extendableStates.put("second", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end; it must be rewound or createFromParcel
        // would read nothing.
        parcel.setDataPosition(0);
        ExtendableSavedState copy = ExtendableSavedState.CREATOR.createFromParcel(parcel);

        // Two entries are expected, so neither key may be lost or doubled on the way through the
        // parcel.
        assertEquals(2, copy.extendableStates.size());
        assertEquals(1, copy.extendableStates.get("first").getInt("x"));
        assertEquals("two", copy.extendableStates.get("second").getString("y"));
    }
}
