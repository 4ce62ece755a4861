package com.tornelia.icedroidplus.core.mobilekey.util

import android.content.Context

/**
 * The key flow's text for a node, called as context.getIceDescription(node) or
 * getIceDescription(context, node).
 */
val getIceDescription: Context?.(String) -> String = { node ->
    com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription(this, node)
}
