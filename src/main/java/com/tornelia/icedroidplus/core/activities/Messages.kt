package com.tornelia.icedroidplus.core.activities

import android.content.Context
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.GuestUserInfo

/**
 * The ids of the guest's messages already read, kept in the messages-read cache.
 */
fun readMessageIds(context: Context): Set<String> =
    context.getSharedPreferences(context.getString(R.string.messages_read_cache), Context.MODE_PRIVATE).all.keys

/**
 * Tells the screen how many of the guest's messages are unread now.
 */
fun messagesReadCacheChanged(activity: BaseIceActivity) {
    val read = readMessageIds(activity)
    val unread = GuestUserInfo.getInstance().messages.count { it.id !in read }
    activity.runOnUiThread { activity.handleMessagesUpdate(unread) }
}
