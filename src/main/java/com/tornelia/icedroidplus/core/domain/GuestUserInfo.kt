package com.tornelia.icedroidplus.core.domain

/**
 * The guest staying in the room, as the hotel's services know them; "null" when there is none.
 */
class GuestUserInfo private constructor() {
    data class Message(val id: String, val title: String, val body: String)

    var guestUserId: String? = "null"
    var displayName: String? = null
    var guestName: String? = null
    var messages: List<Message> = emptyList()

    companion object {
        private val INSTANCE = GuestUserInfo()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
