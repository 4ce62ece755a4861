package com.tornelia.icedroidplus.core.utility.listeners

interface OnSessionUpdatedListener {
    /** The guest's session was (re)loaded; success false when the services could not be reached. */
    fun onSessionUpdated(success: Boolean)

    /** The room has no guest now. */
    fun onGuestUserUnavailable()

    fun onUserUpdated(success: Boolean) = Unit
}
