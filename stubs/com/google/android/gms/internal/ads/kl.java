// Stand-in for the ads SDK's internal proxy (not served): the ml of a binder in another process.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public class kl implements ml {
    public final IBinder a;

    public kl(IBinder remote) {
        this.a = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }
}
