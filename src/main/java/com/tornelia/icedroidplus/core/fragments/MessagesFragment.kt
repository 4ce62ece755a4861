package com.tornelia.icedroidplus.core.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.GuestUserInfo

/**
 * The guest's messages; showing them marks them read in the messages-read cache.
 */
class MessagesFragment : Fragment(R.layout.fragment_messages) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val messages = GuestUserInfo.getInstance().messages
        view.findViewById<ListView>(R.id.messagesList).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, messages.map { "${it.title}\n${it.body}" })
        requireContext().getSharedPreferences(getString(R.string.messages_read_cache), Context.MODE_PRIVATE).edit().apply {
            messages.forEach { putBoolean(it.id, true) }
        }.apply()
    }
}
