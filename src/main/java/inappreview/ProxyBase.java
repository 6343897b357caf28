/*
 * Client-side base for Binder proxies. A subclass obtains a Parcel that already starts with the
 * interface descriptor, writes its arguments, and sends the parcel with transact.
 */
package inappreview;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ProxyBase implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    protected ProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transact(int transaction, Parcel data) throws RemoteException {
        try {
            // FLAG_ONEWAY with a null reply means the call does not wait for the remote side or
            // return a result. The request parcel is recycled even if the call throws, so callers
            // must not touch it afterward.
            binder.transact(transaction, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

}
