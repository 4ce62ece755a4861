package com.tornelia.icedroidplus.core.utility

/**
 * A screen that handles the back button itself; true when it did.
 */
interface OnBackPressable {
    fun onBackPressed(): Boolean
}
