/*
 * Routes suppressed-exception recording to the platform's Throwable.addSuppressed when the running
 * SDK level allows it, and otherwise to the inherited Kotlin platform implementation. The nested
 * SdkVersion holder reads the SDK level once, during its class initialization, and addSuppressed
 * checks it through isAtLeastSdk.
 */
package app.compat;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppressor extends kotlin.internal.PlatformImplementations {
    /* SdkVersion reads Build.VERSION.SDK_INT via reflection; null when unavailable or not positive. */
    public static final class SdkVersion {
        public static final SdkVersion INSTANCE;
        public static final Integer sdkInt;

        static {
            Integer intOrNull;
            INSTANCE = new SdkVersion();
            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    intOrNull = (Integer) value;
                } else {
                    intOrNull = null;
                }
            } catch (Throwable unused) {
                intOrNull = null;
            }
            // Zero, negative or non-Integer values become null, as does any failure of the
            // reflective lookup.
            sdkInt = (intOrNull != null && intOrNull.intValue() > 0) ? intOrNull : null;
        }
    }

    /* Uses addSuppressed when the SDK supports it, otherwise falls back to the parent. */
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isAtLeastSdk(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    public final boolean isAtLeastSdk(int minSdk) {
        Integer num = SdkVersion.sdkInt;
        // An unknown level counts as new enough, so when sdkInt is null addSuppressed uses the
        // platform method.
        return num == null || num.intValue() >= minSdk;
    }
}
