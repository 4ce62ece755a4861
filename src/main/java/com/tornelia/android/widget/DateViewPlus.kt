package com.tornelia.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager

/**
 * Shows the time (or date) in a pattern, as of updateClock.
 */
class DateViewPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {
    private var pattern = "HH:mm"

    fun setDateString(pattern: String) {
        this.pattern = pattern
    }

    fun updateClock() {
        text = IceCalendarManager.getDateTimeFormatICS(pattern).print(IceCalendarManager.getInstance())
    }
}
