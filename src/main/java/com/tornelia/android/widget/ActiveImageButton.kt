package com.tornelia.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

/**
 * The app's ImageButton, as its layouts use it.
 */
class ActiveImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageButton(context, attrs)
