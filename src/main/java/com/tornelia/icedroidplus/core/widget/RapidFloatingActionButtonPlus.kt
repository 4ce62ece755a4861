package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.util.AttributeSet
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton

/**
 * The floating key button.
 */
class RapidFloatingActionButtonPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RapidFloatingActionButton(context, attrs) {
    /** Stops the button's open/close turn where it is, back at rest. */
    fun endAnimation() {
        centerDrawableIv.animate().cancel()
        centerDrawableIv.rotation = 0f
    }
}
