package com.tornelia.icedroidplus.core.mobilekey.util

/**
 * A value for LiveData that is handled once: contentIfNotHandled gives it the first time only,
 * peekContent always.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}
