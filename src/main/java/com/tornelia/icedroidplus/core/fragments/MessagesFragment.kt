/*
 * Shows the messages held by the shared GuestUserInfo as a list, read once when the view is
 * created.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.GuestUserInfo

/**
 * The guest's messages; the idle screen marks them read when the guest sees them.
 */
class MessagesFragment : Fragment(R.layout.fragment_messages) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val messages = GuestUserInfo.getInstance().messages
        // Each message becomes one string, title and body split by a newline, placed in text1 of
        // simple_list_item_2, so both lines share the first text view.
        view.findViewById<ListView>(R.id.messagesList).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, messages.map { "${it.title}\n${it.body}" })
    }
}
