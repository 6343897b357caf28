/*
 * Converts a raw IBinder into a ReviewService.
 */
package inappreview;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ReviewServiceStub extends StubBase implements ReviewService {

    /**
     * Returns null for a null binder. If the binder is a local object implementing the interface,
     * that object is returned directly; otherwise a proxy is returned that sends calls across
     * processes.
     */
    public static ReviewService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queried = binder.queryLocalInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
        if (queried instanceof ReviewService) {
            return (ReviewService) queried;
        }
        return new ReviewServiceProxy(binder);
    }

    protected ReviewServiceStub() {
        super("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
    }

}
