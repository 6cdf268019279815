// Stand-in for the ads SDK's internal logger (not served): writes to Logcat.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class jh0 {
    public static void e(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
