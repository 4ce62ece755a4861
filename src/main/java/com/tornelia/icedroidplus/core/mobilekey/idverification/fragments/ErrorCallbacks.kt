package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import androidx.fragment.app.Fragment

/**
 * An error screen's retry, run only while the step that showed it is still there.
 */
class ErrorCallbackWrapper(private val callback: () -> Unit, private val fragment: Fragment) : () -> Unit {
    override fun invoke() {
        if (fragment.isAdded) callback()
    }
}

/** The retry of an error screen that has nothing to retry: closing it is enough. */
object ErrorDefaultCallback : () -> Unit {
    override fun invoke() = Unit
}
