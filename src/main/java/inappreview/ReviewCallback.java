/*
 * Binder interface through which the review service returns its result as a Bundle.
 */
package inappreview;

import android.os.Bundle;
import android.os.IInterface;

public interface ReviewCallback extends IInterface {

    void onResult(Bundle result);

}
