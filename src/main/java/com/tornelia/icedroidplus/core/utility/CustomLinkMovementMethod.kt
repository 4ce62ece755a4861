package com.tornelia.icedroidplus.core.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod

/**
 * Opens the links of the app's texts in the browser.
 */
class CustomLinkMovementMethod(private val activity: Activity) : LinkMovementMethod() {
    /** True when the link was opened; false for no link or one nothing can open. */
    fun handleUrl(url: String?): Boolean {
        val uri = url?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }?.let { Uri.parse(it) } ?: return false
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
