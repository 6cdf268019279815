// Stand-in for the ads SDK's internal style controller (not served).
package com.google.android.gms.internal.ads;

public interface p00 {
    void b(boolean blur, float blurRadius);

    void c(boolean transparentBackground);
}
