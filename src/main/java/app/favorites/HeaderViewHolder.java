/*
 * Holds a header row and sets its text into the headerTitle view, which is looked up once at
 * construction.
 */
package app.favorites;

import android.view.View;
import android.widget.TextView;

import app.res.ViewIds;

public final class HeaderViewHolder extends ItemViewHolder {

    private final TextView titleView;

    HeaderViewHolder(View view) {
        super(view);
        titleView = view.findViewById(ViewIds.headerTitle);
    }

    void setTitle(String title) {
        titleView.setText(title);
    }
}
