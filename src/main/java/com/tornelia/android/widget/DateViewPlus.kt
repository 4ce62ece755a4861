package com.tornelia.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The app's TextView, as its layouts use it.
 */
class DateViewPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs)
