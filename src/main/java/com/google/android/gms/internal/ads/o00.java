/*
 * Reads three keys from map and applies them: transparentBackground and blur are true only for the
 * exact string "1", and blurRadius is a float. All three go to a, and transparentBackground also
 * goes to obj through S0.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

public final class o00 implements n00 {
    public final p00 a;

    public o00(p00 styleController) {
        this.a=styleController;
    }

    @Override
    public final void a(Object obj, Map map) {
        wm0 adWebView = (wm0) obj;
        boolean transparentBackground = "1".equals(map.get("transparentBackground"));
        boolean blur = "1".equals(map.get("blur"));
        float blurRadius = 0;
        // A missing blurRadius leaves 0, and an unparsable value such as "abc" is logged and also
        // leaves 0.
        try {
            if (map.get("blurRadius") != null) {
                blurRadius = Float.parseFloat((String) map.get("blurRadius"));
            }
        } catch (NumberFormatException e) {
            jh0.e("Fail to parse float", e);
        }
        this.a.c(transparentBackground);
        this.a.b(blur, blurRadius);
        adWebView.S0(transparentBackground);
    }
}
