package com.tornelia.icedroidplus.core.global.utility

/**
 * True for null, blank text and the text "null" that some services send for a missing value.
 */
fun isBlankOrEqualsNull(value: String?): Boolean = value.isNullOrBlank() || value.trim().equals("null", ignoreCase = true)
