/*
 * Common base type that the favorites adapter casts header and sound holders to.
 */
package app.favorites;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    ItemViewHolder(View itemView) {
        super(itemView);
    }

}
