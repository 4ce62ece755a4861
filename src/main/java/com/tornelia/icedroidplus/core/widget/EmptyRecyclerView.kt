/*
 * Swaps visibility between the list and its empty view. updateEmptyView shows the empty view and
 * hides the list only when loading is off and the adapter has no items; otherwise it does the
 * reverse. It reruns whenever the adapter, the empty view or the loading flag is set, and whenever
 * the observer sees items change.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list that shows its empty view in its place while it has no items, once it is no longer
 * loading.
 */
class EmptyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    private var emptyView: View? = null
    /**
     * Starts true, so the empty view stays hidden until a caller reports that loading has ended.
     */
    private var progressShowing = true

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Detaches from the old adapter first, so it can no longer call back into this view.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(view: View) {
        emptyView = view
        updateEmptyView()
    }

    fun setProgressShowing(showing: Boolean) {
        progressShowing = showing
        updateEmptyView()
    }

    private fun updateEmptyView() {
        val empty = !progressShowing && (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
