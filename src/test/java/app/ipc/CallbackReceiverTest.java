/*
 * Checks that a CallbackReceiver still works after parcelling. The original is written to a Parcel
 * and a copy is made through CREATOR. A send on the copy must then reach the original's onResult.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackReceiverTest {
    @Test
    public void aResultSentThroughAParcelledCopyReachesTheOriginal() {
        List<String> results = new ArrayList<>();
        // The constructor takes a Parcel, so it gets one holding only a null binder, rewound to
        // position 0 so the read starts at the beginning.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        CallbackReceiver original = new CallbackReceiver(empty) {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                results.add(resultCode + ":" + resultData.getString("title"));
            }
        };

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds the parcel before CREATOR reads it back.
        parcel.setDataPosition(0);
        CallbackReceiver copy = CallbackReceiver.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        data.putString("title", "Song");
        copy.send(7, data);

        // Exactly one result, with code 7 and title "Song", proves the copy's send reached the
        // original.
        assertEquals(List.of("7:Song"), results);
    }
}
