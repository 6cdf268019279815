// Stand-in for the ads SDK's internal ad web view (not served).
package com.google.android.gms.internal.ads;

public interface wm0 {
    void S0(boolean transparentBackground);
}
