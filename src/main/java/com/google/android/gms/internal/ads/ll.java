/*
 * Turns an IBinder into an ml: null for null, the same-process object when queryLocalInterface
 * finds one implementing ml, and otherwise a new kl around the binder.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ll extends il implements ml{
    public static ml P6(IBinder b) {
        if (b == null) {
            return null;
        }
        IInterface iinterface = b.queryLocalInterface("com.google.android.gms.ads.clearcut.IClearcut");
        if (iinterface instanceof ml) {
            return (ml) iinterface;
        }
        return new kl(b);
    }

    protected ll() {
        super(null);
    }

}
