/*
 * Result callback that can travel in a Parcel: writing it sends a CallbackStub built around this
 * object, whose incoming results land in onResult, and sendResult forwards through whichever
 * receiver binder holds.
 */
package ipc;

public class ParcelableCallback implements android.os.Parcelable {

    public static final android.os.Parcelable.Creator<ipc.ParcelableCallback> CREATOR =
            new parcelables.ParcelableCreator(9);

    public android.support.v4.os.IResultReceiver binder;

    /** Override to receive the results delivered through the binder. */
    public void onResult(int resultCode, android.os.Bundle resultData) {

    }

    public final void sendResult(int resultCode, android.os.Bundle resultData) {
        // Reads the field once, so a change between the null check and the call cannot cause a
        // null dereference.
        android.support.v4.os.IResultReceiver binderCopy = binder;
        if (binderCopy != null) {
            try {
                binderCopy.send(resultCode, resultData);
            } catch (android.os.RemoteException e) {
                // The receiving side is gone; the result is dropped.
            }
        }
    }
    @Override public final int describeContents() { return 0; }
    @Override public final void writeToParcel(android.os.Parcel parcel, int flags) {
        // Locked so concurrent writes create a single stub and each parcel carries the same
        // binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new CallbackStub(this);
            }
            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }
}
