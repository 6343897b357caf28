/*
 * Binder interface that asks the review service to launch its review flow, with results reported
 * through a callback.
 */
package inappreview;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ReviewService extends IInterface {

    void launchReviewFlow(String packageName, Bundle arguments, ReviewCallback callback) throws RemoteException;

}
