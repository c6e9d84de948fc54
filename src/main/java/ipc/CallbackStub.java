/*
 * Binder side of a ParcelableCallback: incoming result transactions are unpacked into a code and a
 * Bundle and passed to the callback's onResult, while same-process callers reach send directly
 * through the interface attached in the constructor.
 */
package ipc;

public final class CallbackStub extends android.os.Binder implements android.support.v4.os.IResultReceiver {

    public static final int TRANSACTION_onResult = 0;

    public final ipc.ParcelableCallback callback;

    public CallbackStub(ipc.ParcelableCallback callback) {
        super();
        this.callback = callback;
        // Registers this object under the IResultReceiver descriptor, so a same-process lookup
        // returns it instead of a proxy.
        this.attachInterface(this, android.support.v4.os.IResultReceiver.DESCRIPTOR);
    }

    @Override
    public final android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public final void send(int resultCode, android.os.Bundle resultData) {
        this.callback.onResult(resultCode, resultData);
    }

    /** Default transaction wiring */
    @Override
    public final boolean onTransact(int code, android.os.Parcel request, android.os.Parcel reply, int flags)
            throws android.os.RemoteException {
        String descriptor = android.support.v4.os.IResultReceiver.DESCRIPTOR;

        // Checks the interface token only for call codes; system codes such as
        // INTERFACE_TRANSACTION carry none.
        if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
            request.enforceInterface(descriptor);
        }

        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }

        switch (code) {
            case android.os.IBinder.FIRST_CALL_TRANSACTION:
                // Reads the code, then a Bundle that is null when the writer flagged none; this
                // order must match the sender's.
                int resultCode = request.readInt();
                android.os.Bundle resultData = request.readTypedObject(android.os.Bundle.CREATOR);

                send(resultCode, resultData);

                // Callbacks have no reply status.
                return true;
            default:
                return super.onTransact(code, request, reply, flags);
        }
    }

}
