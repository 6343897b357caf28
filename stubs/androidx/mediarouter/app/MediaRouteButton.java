package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for androidx.mediarouter's MediaRouteButton (not served): a plain button with the word "Cast";
 * CastButtonFactory.setUpMediaRouteButton makes it offer the cast devices.
 */
public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's button draws a cast icon; this stub shows text.
        setText("Cast");
    }
}
