package com.tornelia.icedroidplus.core.global.utility

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads pictures of the hotel's services (by URL) into image views, off the main thread.
 */
class IceImageManager private constructor() {
    private val executor = Executors.newFixedThreadPool(2)
    private val mainThread = Handler(Looper.getMainLooper())

    fun loadImage(context: Context, url: String?, view: ImageView) = loadImage(context, url, view, 0)

    /** fade: the new picture fades in over the old one (background pictures). */
    fun loadImage(context: Context, url: String?, view: ImageView, fade: Boolean) = load(url, view, fade, 0)

    /** placeholder: a drawable shown until the picture is there (0: none). */
    fun loadImage(context: Context, url: String?, view: ImageView, placeholder: Int) = load(url, view, false, placeholder)

    private fun load(url: String?, view: ImageView, fade: Boolean, placeholder: Int) {
        if (placeholder != 0) view.setImageResource(placeholder)
        if (isBlankOrEqualsNull(url)) return
        view.tag = url
        executor.execute {
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull() ?: return@execute
            mainThread.post {
                if (view.tag != url) return@post
                view.setImageBitmap(bitmap)
                if (fade) {
                    view.alpha = 0f
                    view.animate().alpha(1f)
                }
            }
        }
    }

    companion object {
        private val INSTANCE = IceImageManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
