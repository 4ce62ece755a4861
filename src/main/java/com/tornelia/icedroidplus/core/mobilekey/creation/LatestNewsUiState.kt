package com.tornelia.icedroidplus.core.mobilekey.creation

/**
 * The state of a one-off request shown by a screen: nothing yet, its result, or its error.
 */
sealed class LatestNewsUiState<out T> {
    object Empty : LatestNewsUiState<Nothing>()
    data class Success<T>(val deppLinkData: T) : LatestNewsUiState<T>()
    data class Error(val exception: Throwable) : LatestNewsUiState<Nothing>()
}
