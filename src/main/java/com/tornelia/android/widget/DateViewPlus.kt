/*
 * A TextView clock that registers for the system minute tick on attach and unregisters on detach,
 * so the receiver lives only while the view is in a window. Each tick, and each attach, formats
 * the current time again with the pattern in force.
 */
package com.tornelia.android.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.widget.TextView
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager

/**
 * Shows the time (or date) in a pattern, as of updateClock; while it is shown, each minute.
 */
class DateViewPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {
    private var pattern = "HH:mm"

    /**
     * Takes effect at the next updateClock or minute tick; the text is not redrawn here.
     */
    fun setDateString(pattern: String) {
        this.pattern = pattern
    }

    fun updateClock() {
        text = IceCalendarManager.getDateTimeFormatICS(pattern).print(IceCalendarManager.getInstance())
    }

    private val minuteTick = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateClock()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.registerReceiver(minuteTick, IntentFilter(Intent.ACTION_TIME_TICK))
        updateClock()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(minuteTick)
    }
}
