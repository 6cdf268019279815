// Stand-in for the ads SDK's internal message handler interface (not served).
package com.google.android.gms.internal.ads;

import java.util.Map;

public interface n00 {
    void a(Object obj, Map map);
}
