/*
 * Sends launchReviewFlow to a remote review service as one-way transaction 2.
 */
package inappreview;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ReviewServiceProxy extends ProxyBase implements ReviewService {

    ReviewServiceProxy(IBinder binder) {
        super(binder, "com.google.android.play.core.inappreview.protocol.IInAppReviewService");
    }

    @Override
    public final void launchReviewFlow(
            String packageName, Bundle arguments, ReviewCallback callback) throws RemoteException {

        // The writes go in this order: package name, Bundle, then callback binder, and the service
        // reads them in that same order. The result arrives later through the callback, not from
        // this call.
        final Parcel data = createRequestParcel();
        data.writeString(packageName);
        ReviewParcelUtils.writeParcelable(data, arguments);
        ReviewParcelUtils.writeBinder(data, callback);
        transact(2, data);
    }

}
