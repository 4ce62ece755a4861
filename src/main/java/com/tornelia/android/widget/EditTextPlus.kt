package com.tornelia.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * The app's EditText, as its layouts use it.
 */
class EditTextPlus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : EditText(context, attrs)
