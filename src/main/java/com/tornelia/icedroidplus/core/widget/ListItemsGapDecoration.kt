/*
 * Adds the same bottom gap under every item, the last included, read once from the dimension
 * resource and rounded to whole pixels; the other offsets are left unchanged.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A gap of the given size below every list item.
 */
class ListItemsGapDecoration(@DimenRes gapRes: Int, context: Context) : RecyclerView.ItemDecoration() {
    private val gap = context.resources.getDimensionPixelSize(gapRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = gap
    }
}
