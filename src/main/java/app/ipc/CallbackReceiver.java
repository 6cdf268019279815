/*
 * Passes a result callback between processes. Writing it to a Parcel exports a ReceiverStub
 * binder, created once and kept in binder. Reading it back yields a copy that holds a proxy to
 * that binder, so send on the copy calls into the original, whose stub hands the code and data to
 * onResult, which subclasses override.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.os.IResultReceiver;

public class CallbackReceiver implements Parcelable {
    /**
     * Rebuilds receivers during Parcel reading; each rebuilt object wraps the binder that
     * writeToParcel wrote.
     */
    public static final Creator<CallbackReceiver> CREATOR = new Creator() {
        @Override
        public CallbackReceiver createFromParcel(Parcel in) {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };
    public IResultReceiver binder;
    public final Handler handler;
    public final boolean runOnHandler=false;

    // Binder that forwards results sent by the remote side to this receiver
    public class ReceiverStub extends IResultReceiver.Stub {
        /**
         * Runs on the thread that delivered the binder call; when a handler is set, onResult is
         * posted to that handler's thread instead.
         */
        @Override
        public void send(int code, Bundle data) {
            if (handler != null) {
                handler.post(new ReceiverTask(code, data));
            } else {
               CallbackReceiver.this.onResult(code, data);
            }
        }
    }

    public class ReceiverTask implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public ReceiverTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResult(this.resultCode, this.resultData);
        }
    }

    /**
     * Copies read from a Parcel have no handler; their send goes through the proxy that
     * asInterface returns.
     */
    public CallbackReceiver(Parcel in) {
        this.handler = null;
        this.binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Locked so two concurrent writes cannot each create a stub; every parcel written from one
        // object carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ReceiverStub();
            }
            out.writeStrongBinder(this.binder.asBinder());
        }
    }

    public void onResult(int resultCode, Bundle resultData) {
    }

    public void send(int resultCode, Bundle resultData) {
        if (this.runOnHandler) {
            if (this.handler != null) {
                this.handler.post(new ReceiverTask(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        } else if (this.binder != null) {
            try {
                // A RemoteException from the binder call is dropped, so the caller gets no sign
                // that the result was not delivered.
                this.binder.send(resultCode, resultData);
            } catch (RemoteException e) {
            }
        }
    }
}
