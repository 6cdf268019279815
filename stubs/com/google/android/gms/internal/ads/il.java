// Stand-in for the ads SDK's internal binder base class (not served): a Binder that is its own interface.
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class il extends Binder implements IInterface {
    protected il(String descriptor) {
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
