package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.RequestInfo

/** The requests last loaded; success false when the last load failed. */
data class LoadedRequests(val requests: List<RequestInfo>, val success: Boolean)

/**
 * The selected request ("selectedRequest"): what, its state and when it is due.
 */
class RequestDetailFragment : Fragment(R.layout.fragment_request_detail) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val request = requireArguments().getParcelable<RequestInfo>("selectedRequest")!!
        view.findViewById<TextView>(R.id.requestDetailTitle).text = request.toString()
        view.findViewById<TextView>(R.id.requestDetailStatus).text = request.status
        view.findViewById<TextView>(R.id.requestDetailDue).text = listOfNotNull(request.dueDate, request.dueTime).joinToString(" ")
    }
}
