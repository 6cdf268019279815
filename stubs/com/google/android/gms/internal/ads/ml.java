// Stand-in for the ads SDK's internal clearcut interface (not served).
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface ml extends IInterface {
}
