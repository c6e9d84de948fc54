/*
 * Checks that a ParcelableCallback copied through a Parcel delivers sendResult to the object that
 * was written. The copy's binder comes from asInterface on the strong binder read back, which in
 * one process yields the local object. A proxy IBinder whose queryLocalInterface returns null
 * forces the transaction path instead.
 */
package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.support.v4.os.IResultReceiver;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A callback written into a Parcel delivers results to the original object. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableCallbackTest {
    /**
     * Records the last result so a test can see which object received it. code starts at -1 to
     * show that no call arrived.
     */
    static final class Recorder extends ParcelableCallback {
        int code = -1;
        Bundle data;

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    /**
     * Writes with writeParcelable and reads back with readParcelable, the path a framework Parcel
     * takes, then returns the binder of the copy.
     */
    private static IBinder writeAndReadBinder(ParcelableCallback callback) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(callback, 0);
        parcel.setDataPosition(0);
        ParcelableCallback copy = parcel.readParcelable(ParcelableCallback.class.getClassLoader(), ParcelableCallback.class);
        parcel.recycle();
        return copy.binder.asBinder();
    }

    @Test
    public void copyReadThroughCreatorReachesTheOriginal() {
        Recorder original = new Recorder();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Calls CREATOR directly after writeToParcel, without the class-name header that
        // writeParcelable adds.
        ParcelableCallback copy = ParcelableCallback.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Bundle bundle = new Bundle();
        bundle.putString("station", "Jazz FM");
        copy.sendResult(7, bundle);
        assertEquals(7, original.code);
        assertEquals("Jazz FM", original.data.getString("station"));
        // The original's binder field equals the binder read back from a written copy, so within
        // one process the copy reaches that same object.
        assertEquals(original.binder, writeAndReadBinder(original));
    }

    @Test
    public void resultThroughABinderTransactionArrives() {
        Recorder original = new Recorder();
        IBinder local = writeAndReadBinder(original);
        // A binder that is not local to this process, so asInterface hands back a proxy.
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface")
                        ? null : method.invoke(local, args));
        // Built by hand rather than through CREATOR so that asInterface sees the non-local binder
        // and returns a proxy. sendResult then goes through transact, which the proxy forwards to
        // the local binder.
        ParcelableCallback copy = new ParcelableCallback();
        copy.binder = IResultReceiver.Stub.asInterface(remote);
        Bundle bundle = new Bundle();
        bundle.putInt("volume", 3);
        copy.sendResult(2, bundle);
        assertEquals(2, original.code);
        // The Bundle's contents survive the marshalling across the transaction.
        assertEquals(3, original.data.getInt("volume"));
    }

    @Test
    public void sendResultBeforeAnyWriteDoesNothing() {
        Recorder unwritten = new Recorder();
        // Before any write, the test expects sendResult to leave onResult uncalled and the binder
        // null.
        unwritten.sendResult(1, new Bundle());
        assertEquals(-1, unwritten.code);
        assertNull(unwritten.binder);
    }
}
