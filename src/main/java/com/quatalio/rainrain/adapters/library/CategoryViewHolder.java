/*
 * Holds a category header row's title view, looked up once at construction so each bind only has
 * to set its text.
 */
package com.quatalio.rainrain.adapters.library;

import res.ViewIds;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;

    public CategoryViewHolder(View root) {
        super(root);
        titleView = root.findViewById(ViewIds.categoryTitle);
    }
}
