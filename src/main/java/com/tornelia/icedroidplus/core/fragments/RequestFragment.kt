/*
 * Shows the user's requests. It sets up a themed list, the close or back controls and a refresh
 * button, then asks RequestFragmentViewModel to load requests and redraws the list whenever that
 * LiveData emits. Each refresh disables the refresh button and shows a spinner until the next
 * emission restores them. Tapping a row puts a RequestDetailFragment holding that row's
 * RequestInfo into the detail container. Tablet and phone layouts get different controls.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity
import com.tornelia.icedroidplus.core.activities.IdleActivity
import com.tornelia.icedroidplus.core.adapters.RequestsAdapter
import com.tornelia.icedroidplus.core.domain.RequestInfo
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.IceDescriptions

class RequestFragment : BaseIceFragment() {
    companion object {
        const val TAG: String = "RequestFragment"
    }

    private lateinit var titleView: TextView
    private lateinit var requestsList: ListView
    private lateinit var progressView: ProgressBar
    private lateinit var refreshButton: ImageButton

    /**
     * Spinner from the hosting activity's layout, looked up only on phones. It stays null on
     * tablets, which is why it is hidden with a safe call.
     */
    private var profileProgress: ProgressBar? = null

    /**
     * Scoped to this fragment by viewModels(), so the loaded list survives configuration changes
     * for as long as the fragment lives.
     */
    private val viewModel: RequestFragmentViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, R.layout.requests_fragment_layout)

        return view
    }

    override fun loadFragment() {
        titleView = view.findViewById(R.id.requestsfragment_title)
        requestsList = view.findViewById(R.id.requestsfragment_requests)

        requestsList.selector = mTheme.profileListItemSelector(context)
        // requireNotNull throws if the divider drawable cannot be loaded. The drawable is tinted
        // with the theme's separator colour, and its intrinsic height sets the divider height.
        val divider = requireNotNull(ContextCompat.getDrawable(requireContext(), R.drawable.bg_list_divider))
        DrawableCompat.setTint(divider, mTheme.separatorBgColor)
        requestsList.dividerHeight = divider.intrinsicHeight
        requestsList.divider = divider

        requestsList.setOnItemClickListener { parent, _, position, _ ->
            val request = parent.adapter.getItem(position)
            setRequestDetail(request as RequestInfo)
        }

        // On tablets the close button is hidden inside DashboardIceActivity and the title bar is
        // hidden inside IdleActivity. On phones a back button instead removes this fragment from
        // its parent manager.
        if (Utility.isTabletDevice(activity)) {
            val closeBtn: ImageButton = view.findViewById(R.id.requestsfragment_close)
            closeBtn.setImageDrawable(mTheme.closeSelector(context))
            if (activity is DashboardIceActivity) {
                closeBtn.visibility = View.GONE
            } else {
                closeBtn.visibility = View.VISIBLE
            }

            closeBtn.setOnClickListener {
                onCloseClick(it)
            }

            val titleContainer: View = view.findViewById(R.id.requestsfragment_title_container)
            if (activity !is IdleActivity) {
                titleContainer.visibility = View.VISIBLE
            } else {
                titleContainer.visibility = View.GONE
            }
        } else {
            profileProgress = requireActivity().findViewById(R.id.ProfileFragmentLayout_Progress)

            val backBtn: ImageButton = view.findViewById(R.id.requestsfragment_back)
            backBtn.setImageDrawable(mTheme.browserBackSelector(context))
            backBtn.setOnClickListener {
                val ft = parentFragmentManager.beginTransaction()
                ft.remove(this)
                ft.commit()
            }
        }

        progressView = view.findViewById(R.id.requestsfragment_progress)

        refreshButton = view.findViewById(R.id.requestsfragment_refresh)
        refreshButton.setImageDrawable(mTheme.browserRefreshSelectorInverse(context))
        refreshButton.setOnClickListener {
            loadRequests()
        }

        // Registered before the first load, so the result of the loadRequests call below reaches
        // it. Bound to viewLifecycleOwner, so updates stop once the view is destroyed. Every
        // emission, whether it succeeded or failed, builds a new adapter and restores the
        // controls.
        viewModel.requests.observe(viewLifecycleOwner) { loadedRequests ->
            requestsList.adapter = RequestsAdapter(requireActivity(), loadedRequests.requests)

            // Gone
            if (!Utility.isTabletDevice(activity)) {
                profileProgress?.visibility = View.GONE
            }

            progressView.visibility = View.GONE
            requestsList.visibility = View.VISIBLE

            // Enable
            refreshButton.isEnabled = true
            refreshButton.alpha = 1f
        }

        // Must run after refreshButton and progressView are assigned, because loadRequests touches
        // both.
        loadRequests()
    }

    override fun setIceDescriptions() {
        titleView.text = IceDescriptions.get("profile", "requestsLabel")
    }

    /**
     * Disables the refresh button and dims it to half opacity, so it cannot be tapped again until
     * the observer re-enables it.
     */
    private fun loadRequests() {
        refreshButton.isEnabled = false
        refreshButton.alpha = 0.5f
        progressView.visibility = View.VISIBLE

        viewModel.loadRequests()
    }

    private fun setRequestDetail(info: RequestInfo) {
        val ft = parentFragmentManager.beginTransaction()

        val fragment = RequestDetailFragment()
        // bundleOf accepts RequestInfo only if it is a type a Bundle can hold, such as Parcelable
        // or Serializable. selectedRequest is the key the detail fragment receives it under.
        fragment.arguments = bundleOf("selectedRequest" to info)

        // replace swaps out whatever detail fragment is already in the container, so selecting
        // another row shows only the newest one.
        ft.replace(R.id.requestsfragment_details, fragment, "RequestDetailFragment")
        ft.commit()
    }
}
