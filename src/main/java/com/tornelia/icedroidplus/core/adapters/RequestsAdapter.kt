/*
 * Binds each RequestInfo in the list to a row of item_request: the first text shows its type and
 * description, and the second shows its due date and time on one line.
 */
package com.tornelia.icedroidplus.core.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.RequestInfo

/**
 * The guest's requests, one row each: what and when.
 */
class RequestsAdapter(activity: Activity, requests: List<RequestInfo>) :
    ArrayAdapter<RequestInfo>(activity, R.layout.item_request, requests) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row passed in by the list is reused; only when there is none is a new row
        // inflated.
        val view = convertView ?: View.inflate(context, R.layout.item_request, null)
        val request = getItem(position)!!
        view.findViewById<TextView>(R.id.requestTitle).text = request.toString()
        // Null parts are dropped, so a request with only a due time shows just that time, and one
        // with neither shows an empty line.
        view.findViewById<TextView>(R.id.requestDue).text = listOfNotNull(request.dueDate, request.dueTime).joinToString(" ")
        return view
    }
}
