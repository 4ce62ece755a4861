package com.tornelia.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * The app's Button, as its layouts use it.
 */
class ActiveButtonPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs)
