package com.quatalio.rainrain.widgets

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical [LinearLayoutManager] that tells its listener when a layout pass has completed.
 */
class RRLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    interface OnLayoutCompleteListener {
        fun onLayoutComplete()
    }

    var onLayoutCompleteListener: OnLayoutCompleteListener? = null

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        // This runs after super, so the listener sees the finished layout. It fires on every
        // layout pass, not only the first.
        onLayoutCompleteListener?.onLayoutComplete()
    }
}
