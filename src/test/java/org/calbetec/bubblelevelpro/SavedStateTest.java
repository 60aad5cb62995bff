package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.view.AbsSavedState;

import d.a.a.a.t.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void bundlesSurviveAParcelRoundTrip() {
        a state = new a(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("x", 1);
        Bundle second = new Bundle();
        second.putString("y", "two");
        state.d.put("first", first);
        state.d.put("second", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        a copy = a.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.d.size());
        assertEquals(1, copy.d.get("first").getInt("x"));
        assertEquals("two", copy.d.get("second").getString("y"));
    }
}
