package com.tornelia.icedroidplus.core.utility

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Window
import com.tornelia.icedroidplus.core.activities.IdleActivity

/**
 * The tablet's idle time-out: after timeoutMillis without use, the idle screen comes up dimmed;
 * the screen's brightness has three levels (0 dim, 1 half, 2 full).
 */
class IceTimeoutManager private constructor() {
    var timeoutMillis = 120_000L
    private val handler = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null

    /** (Re)starts the time-out at full brightness. */
    fun startWindowTimer(activity: Activity, window: Window) {
        setDimLevel(activity, window, 2)
        timeout?.let { handler.removeCallbacks(it) }
        timeout = Runnable {
            activity.startActivity(Intent(activity, IdleActivity::class.java).putExtra("timeoutFlag", 2)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }.also { handler.postDelayed(it, timeoutMillis) }
    }

    fun stopWindowTimer() {
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
    }

    fun setDimLevel(activity: Activity, window: Window, level: Int) {
        window.attributes = window.attributes.apply { screenBrightness = DIM_LEVELS[level.coerceIn(0, 2)] }
    }

    companion object {
        private val DIM_LEVELS = floatArrayOf(0.05f, 0.5f, 1f)
        private val INSTANCE = IceTimeoutManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
