/*
 * Copies dimension resource ids from the generated R class into static fields, under the names the
 * code reads them by.
 */
package res;

import com.quatalio.rainrain.R;

public final class DimenIds {
    public static final int maxContentWidth = R.dimen.maxContentWidth;
    public static final int max_content_width = R.dimen.max_content_width;
    public static final int soundRowHeight = R.dimen.soundRowHeight;
}
