/*
 * Receives the review result over Binder. It handles only transaction code 2: it reads the Bundle,
 * checks the parcel for leftover data, and then calls onResult.
 */
package inappreview;

import android.os.Bundle;
import android.os.Parcel;

public abstract class ReviewCallbackStub extends StubBase implements ReviewCallback {

    public ReviewCallbackStub() {
        super("com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int transaction, Parcel data, Parcel reply, int flags) {
        // Any other code returns false, which Binder treats as unhandled.
        if (transaction != 2) {
            return false;
        }
        Bundle result = (Bundle) ReviewParcelUtils.readParcelable(data, Bundle.CREATOR);
        ReviewParcelUtils.checkFullyRead(data);
        onResult(result);
        return true;
    }

}
