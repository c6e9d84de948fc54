package parcelables;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

import ipc.ParcelableCallback;

/** Rebuilds a ParcelableCallback on the receiving side of a Parcel. */
public final class ParcelableCreator implements Parcelable.Creator<ParcelableCallback> {
    /** kind tells which parcelable is built; 9, ParcelableCallback, is the only one in this app. */
    public ParcelableCreator(int kind) {
    }

    @Override
    public ParcelableCallback createFromParcel(Parcel parcel) {
        ParcelableCallback callback = new ParcelableCallback();
        // The local CallbackStub in the same process, a proxy that transacts with it otherwise.
        callback.binder = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
        return callback;
    }

    @Override
    public ParcelableCallback[] newArray(int size) {
        return new ParcelableCallback[size];
    }
}
