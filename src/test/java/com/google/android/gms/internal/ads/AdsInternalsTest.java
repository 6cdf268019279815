/*
 * Checks two ad-library classes from inside their own package. The first test covers the lookup
 * from a binder to its interface, for null, a local binder and a plain Binder. The second covers
 * o00 applying string-map styling keys to a p00 and a wm0, recorded as one ordered list of calls.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsInternalsTest {
    @Test
    public void asInterfaceGivesTheLocalInterfaceOrAProxy() {
        ll local = new ll() {
        };
        // Attaching under this descriptor makes the binder's queryLocalInterface return the object
        // itself; this is what separates the local case from the bare Binder below.
        local.attachInterface(local, "com.google.android.gms.ads.clearcut.IClearcut");
        // A bare Binder has no attached interface.
        Binder remote = new Binder();

        assertNull(ll.P6(null));
        assertSame(local, ll.P6(local));
        assertTrue(ll.P6(remote) instanceof kl);
        assertSame(remote, ll.P6(remote).asBinder());
    }

    @Test
    public void appliesTransparencyAndBlurToTheAdView() {
        // Both fakes append to one shared list, so the assertion checks the order of calls across
        // them as well as their values.
        List<String> calls = new ArrayList<>();
        p00 style = new p00() {
            @Override
            public void b(boolean blur, float blurRadius) {
                calls.add("blur " + blur + " " + blurRadius);
            }

            @Override
            public void c(boolean transparentBackground) {
                calls.add("transparent " + transparentBackground);
            }
        };
        wm0 view = transparent -> calls.add("view " + transparent);

        new o00(style).a(view, Map.of("transparentBackground", "1", "blur", "1", "blurRadius", "2.5"));
        // The expected list shows that only "1" turns a flag on, "true" does not. A missing blur
        // key gives false, and an unparsable radius such as "wide" gives 0.0.
        new o00(style).a(view, Map.of("transparentBackground", "true", "blurRadius", "wide"));

        assertEquals(List.of("transparent true", "blur true 2.5", "view true",
                "transparent false", "blur false 0.0", "view false"), calls);
    }
}
