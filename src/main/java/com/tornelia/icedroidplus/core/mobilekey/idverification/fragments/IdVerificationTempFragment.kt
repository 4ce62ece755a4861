/*
 * Edits five stored settings, four switches and a time-out, through getSetting and saveSetting,
 * and then tells the host the edit is done. On view creation, each control is filled from storage
 * with defaults of true, true, true, false and 5000. Save writes every value back and calls
 * configured. The host must implement IdVerificationTempFragmentListener, which is checked in
 * onAttach, so the listener is set before any click can happen.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getSetting
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.saveSetting

class IdVerificationTempFragment : Fragment() {

    /**
     * Assigned in onAttach only after the interface check passes.
     */
    private lateinit var listener: IdVerificationTempFragmentListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_id_verification_temp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each key is read with the default shown beside it when nothing is stored yet.
        requireView().findViewById<Switch>(R.id.validDocumentPhoto).isChecked = getSetting(requireContext(), "validDocumentPhoto", true)
        requireView().findViewById<Switch>(R.id.lastNameMatch).isChecked = getSetting(requireContext(), "lastNameMatch", true)
        requireView().findViewById<Switch>(R.id.validSelfPhoto).isChecked = getSetting(requireContext(), "validSelfPhoto", true)
        requireView().findViewById<Switch>(R.id.connectionDown).isChecked = getSetting(requireContext(), "connectionDown", false)
        // timeOut is stored as a Long and shown as text, so the default appears as "5000".
        requireView().findViewById<EditTextPlus>(R.id.time).setText(getSetting(requireContext(), "timeOut", 5000L).toString())

        requireView().findViewById<TextView>(R.id.saveButton).setOnClickListener {
            saveSetting(requireContext(), "validDocumentPhoto", requireView().findViewById<Switch>(R.id.validDocumentPhoto).isChecked)
            saveSetting(requireContext(), "lastNameMatch", requireView().findViewById<Switch>(R.id.lastNameMatch).isChecked)
            saveSetting(requireContext(), "validSelfPhoto", requireView().findViewById<Switch>(R.id.validSelfPhoto).isChecked)
            saveSetting(requireContext(), "connectionDown", requireView().findViewById<Switch>(R.id.connectionDown).isChecked)
            // Empty or non-numeric text keeps the saved time-out; the switches are saved either way.
            requireView().findViewById<EditTextPlus>(R.id.time).text.toString().toLongOrNull()?.let { saveSetting(requireContext(), "timeOut", it) }
            // Called after the saves even when the time-out text was rejected and left unsaved.
            listener.configured()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach with a RuntimeException rather than later at the first save click.
        if (context !is IdVerificationTempFragmentListener)
            throw RuntimeException("$context must implement IdVerificationTempFragmentListener")

        listener = context
    }

    /**
     * configured is the only callback, fired once per Save click.
     */
    interface IdVerificationTempFragmentListener {
        fun configured()
    }
}
