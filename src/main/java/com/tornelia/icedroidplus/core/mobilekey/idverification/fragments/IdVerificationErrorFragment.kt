/*
 * Shows an error title and message taken from its arguments. Its button pops the fragment and runs
 * the callback given to newInstance. Title and message survive recreation because they live in the
 * arguments, but the callback is a plain field, so a recreated instance runs its empty default.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/**
 * An ID verification step that went wrong: its title and message, and a button that hands back
 * to the step (the callback).
 */
class IdVerificationErrorFragment : Fragment(R.layout.fragment_id_verification_error) {
    private var callback: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.title).text = requireArguments().getString(ARG_TITLE)
        view.findViewById<TextView>(R.id.text).text = requireArguments().getString(ARG_MESSAGE)
        view.findViewById<View>(R.id.button_action).setOnClickListener {
            // The pop is only queued, so callback() runs while this fragment is still added.
            parentFragmentManager.popBackStack()
            callback()
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        fun newInstance(title: String, message: String, callback: () -> Unit) = IdVerificationErrorFragment().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_MESSAGE to message)
            this.callback = callback
        }
    }
}
