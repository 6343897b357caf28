/*
 * Server-side Binder base that registers itself under a descriptor, so queryLocalInterface can
 * find it, and routes incoming calls to dispatchTransaction.
 */
package inappreview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class StubBase extends Binder implements IInterface {

    protected StubBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int transaction, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system codes, which Binder tries to handle first.
        // User codes must carry the matching interface token, or enforceInterface throws
        // SecurityException.
        if (transaction > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(transaction, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // Calls that are not fully handled above all reach the subclass here.
        return dispatchTransaction(transaction, data, reply, flags);
    }

    protected abstract boolean dispatchTransaction(int transaction, Parcel data, Parcel reply, int flags);

}
