package com.tornelia.icedroidplus.core.mobilekey

import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.OnBackPressable

/**
 * An activity of the key flow; its screens live in R.id.fragmentContainer, and one that handles
 * the back button itself gets it first.
 */
abstract class BaseKeyActivity : AppCompatActivity() {
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if ((screen as? OnBackPressable)?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
