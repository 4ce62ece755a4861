/*
 * Shows the user's reservations in a sectioned RecyclerView split into current, upcoming and past
 * groups, and hands taps, load failures and manual-import requests to the host activity.
 * onViewCreated builds the adapter and its three sections, then observes two LiveData streams from
 * the view model. Screen-state events drive the swipe-refresh spinner, error forwarding and the
 * empty view, while each reservations list is filtered by date and state into the sections. A
 * remote reload starts on every onStart and every pull-to-refresh, and onAttach requires the host
 * to implement the listener.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.ActivityAccess
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.EmptyRecyclerView
import com.tornelia.icedroidplus.core.widget.ListItemsGapDecoration
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

// This class implements a fragment that lists reservations grouped into current, upcoming and past sections.
// pull down to refresh is supported to load a new set of reservations from the remote API.
class ReservationSelectFragment : Fragment() {

  /**
   * Built lazily on first access (onViewCreated or onStart), so the factory receives a fragment
   * that is already attached.
   */
  private val viewModel by lazy {
    val viewModelFactory = ReservationSelectFragmentViewModelFactory(this)
    ViewModelProvider(this, viewModelFactory).get(ReservationSelectViewModel::class.java)
  }

  /**
   * Assigned in onAttach; any callback fired before attach would throw because the lateinit field
   * is unset.
   */
  private lateinit var listener: ReservationSelectFragmentListener
  /**
   * Created in initSectionedAdapter, which must run before initReservationsList assigns it to the
   * RecyclerView.
   */
  private lateinit var sectionedReservationsListAdapter: SectionedRecyclerViewAdapter
  /**
   * The three section fields are filled together in initSectionedAdapter and refilled with data on
   * every list emission.
   */
  private lateinit var currentReservationsSection: CurrentReservationsSection
  private lateinit var upcomingReservationsSection: UpcomingReservationsSection
  private lateinit var pastReservationsSection: PastReservationsSection

  /**
   * Resolved on first use, which in this class happens only after the view exists.
   */
  private val theme by lazy {
    IceThemeUtils(context)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_reservation_select,
                            container,
                            false)
  }

  override fun onStart() {
    super.onStart()

    // UI requests new list of reservations via API whenever the screen starts.  This will force-reload
    // the current list of reservations.
    viewModel.loadRemoteReservations()
  }

  override fun onResume() {
    super.onResume()
    activity?.let { MobileKeyEventHandler.getInstance().onReservationListScreen(it) }
  }

  /**
   * Order matters: the adapter and sections must exist before the list is wired and before the
   * observers can push data into them.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    setIceDescriptions()
    initSectionedAdapter()
    initTryManualImportFooter()

    initNoReservationsView()
    initReservationsList()

    viewModel.reservationSelectState.observe(viewLifecycleOwner) {
      // Null events or already-handled content are ignored, so each state is acted on once.
      val state = it?.contentIfNotHandled ?: return@observe

      when (state) {
        ReservationSelectViewModel.ReservationSelectScreenState.LoadingReservationList ->
          showReservationLoadProgress()

        is ReservationSelectViewModel.ReservationSelectScreenState.ReservationListLoaded ->
          hideReservationLoadProgress()

        is ReservationSelectViewModel.ReservationSelectScreenState.ReservationsLoadError -> {
          hideReservationLoadProgress()
          listener.reservationsLoadFailed(state.error)
        }

        is ReservationSelectViewModel.ReservationSelectScreenState.ReservationListEmpty -> {
          hideReservationLoadProgress()
          // Swaps the list for the empty view, then rebinds the import button's click handler and
          // themed background.
          requireView().findViewById<View>(R.id.noReservationsView).visibility = View.VISIBLE
          requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).visibility = View.GONE
          initNoReservationsView()
        }
      }
    }

    // Each emitted list is redistributed across all three sections from scratch.
    viewModel.observeReservationsList().observe(viewLifecycleOwner) { reservationsList ->
      updateSectionsWithNewData(reservationsList)
    }
  }

  private fun setIceDescriptions() {
    requireView().findViewById<TextViewPlus>(R.id.selectYourReservation)
      .text = getIceDescription(context, "reservationListHeaderTitle")

    requireView().findViewById<TextViewPlus>(R.id.noReservationsTitle)
      .text = getIceDescription(context, "noReservationMainTitle")

    requireView().findViewById<TextViewPlus>(R.id.noReservationsDescription)
      .text = getIceDescription(context, "noReservationDescriptionTitle")

    requireView().findViewById<ActiveButtonPlus>(R.id.manualImportBtn)
      .text = getIceDescription(context, "noReservationButtonTitle")
  }

  /**
   * The button is looked up inside noReservationsView, so only the copy in that container is
   * bound.
   */
  private fun initNoReservationsView() {
    requireView().findViewById<View>(R.id.noReservationsView)
      .findViewById<ActiveButtonPlus>(R.id.manualImportBtn).setOnClickListener {
      listener.manualImportSelected()
    }

    requireView().findViewById<View>(R.id.noReservationsView)
      .findViewById<ActiveButtonPlus>(R.id.manualImportBtn).background =
      theme.rectRoundCornerActiveColor(context)
  }

  private fun initTryManualImportFooter() {
    // Append a solid arrow to the footer message
    val descriptionText = SpannableString("${getIceDescription(context, "reservationListFooterTitle")} ▶")

    // Search for the CTA in the footer message
    val ctaPosition = descriptionText.indexOf(getIceDescription(context,
                                                                "reservationListFooterTitleLink"),
                                              ignoreCase = true)

    // indexOf returns -1 when the link text is missing, leaving the footer unhighlighted. Example:
    // "Can't find it? Import manually ▶" with link "import manually" matches at 15 ignoring case,
    // so the span covers 15..32, arrow included.
    if (ctaPosition >= 0 && ctaPosition < descriptionText.length) {

      // Highlight from the CTA to the end of the message, including the arrow
      descriptionText.setSpan(ForegroundColorSpan(theme.activeBgColor),
                              ctaPosition,
                              descriptionText.length,
                              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    requireView().findViewById<TextViewPlus>(R.id.tryManualImportView).text = descriptionText
    // The whole footer view is clickable, not just the highlighted part.
    requireView().findViewById<TextViewPlus>(R.id.tryManualImportView).setOnClickListener { v: View ->
      listener.manualImportSelected()
    }
  }

  private fun initReservationsList() {
    // Pull-to-refresh triggers the same remote load as onStart; the spinner is turned off again by
    // the state observer.
    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener { viewModel.loadRemoteReservations() }
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).visibility = View.VISIBLE
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).layoutManager =
      LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).adapter =
      sectionedReservationsListAdapter
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).addItemDecoration(
      ListItemsGapDecoration(R.dimen.reservations_list_items_gap, requireContext()))
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).setEmptyView(requireView().findViewById<View>(R.id.noReservationsView))
  }

  private fun initSectionedAdapter() {
    this.sectionedReservationsListAdapter = SectionedRecyclerViewAdapter()

    // Shared by all three sections. The position is adapter-wide, so getPositionInSection converts
    // it to an index within the tapped section before lookup. Any failure is recorded and the tap
    // is dropped rather than crashing.
    val selectedReservationAction: (ReservationsSection, Int) -> Unit = { reservationsSection: ReservationsSection, position: Int ->
      try {
        val reservation =
          reservationsSection.getReservationByPosition(
            sectionedReservationsListAdapter.getPositionInSection(position))
        listener.reservationSelected(reservation.id)
      } catch (t: Throwable) {
        ActivityAccess.getInstance().recordException(IllegalStateException("Bug in SectionedRecyclerViewAdapter",
                                                                           t))
      }
    }
    currentReservationsSection =
      CurrentReservationsSection(selectedReservationAction)
    upcomingReservationsSection =
      UpcomingReservationsSection(selectedReservationAction)
    pastReservationsSection =
      PastReservationsSection(selectedReservationAction)

    // Sections display in the order added: current, upcoming, then past.
    with(sectionedReservationsListAdapter) {
      addSection(currentReservationsSection)
      addSection(upcomingReservationsSection)
      addSection(pastReservationsSection)
    }
  }

  private fun updateSectionsWithNewData(reservationsList: List<Reservation>) {
    // The two date tests together mean the check-in date is today or later, compared via
    // IceCalendarManager.getDate on both sides. A RESERVED reservation whose check-in date has
    // already passed matches neither this filter nor the past filter, so it appears in no section.
    upcomingReservationsSection.updateData(reservationsList.filter { reservation ->
      // Upcoming: Reservations whose checkin date is in the future...
      (IceCalendarManager.getDate(reservation.checkInTime.toEpochMilli()).time -
          IceCalendarManager.getDate(IceCalendarManager.getInstance().millis).time > 0) ||
        (// Or it's a same-day check-in
          IceCalendarManager.getDate(reservation.checkInTime.toEpochMilli())
            .time - IceCalendarManager.getDate(IceCalendarManager.getInstance().millis).time ==
            0.toLong())
    }.filter { reservation ->
      // ... and whose state is reserved, pre-checked in or pending
      reservation.state == AllatroReservationState.RESERVED ||
        reservation.state == AllatroReservationState.PRE_CHECKED_IN ||
        reservation.state == AllatroReservationState.PENDING
    })

    // Current is chosen by state alone, whatever the dates.
    currentReservationsSection.updateData(reservationsList.filter { reservation ->
      reservation.state == AllatroReservationState.CHECKED_IN
    })

    // Past is also chosen by state alone, so a canceled future reservation lands here.
    pastReservationsSection.updateData(reservationsList.filter { reservation ->
      // State is checked out, archived or canceled
      reservation.state == AllatroReservationState.CHECKED_OUT ||
        reservation.state == AllatroReservationState.ARCHIVED ||
        reservation.state == AllatroReservationState.CANCELED
    })

    // A single refresh after all three sections are updated, so the list never renders a
    // half-updated mix.
    sectionedReservationsListAdapter.notifyDataSetChanged()
    // GONE only when all three sections are empty, and VISIBLE otherwise.
    val headerAndFooterVisibility = if (upcomingReservationsSection.sectionItemsTotal == 0 &&
      currentReservationsSection.sectionItemsTotal == 0 &&
      pastReservationsSection.sectionItemsTotal == 0
    ) {
      View.GONE
    } else {
      View.VISIBLE
    }
    // Header title and footer are shown or hidden together.
    requireView().findViewById<TextViewPlus>(R.id.tryManualImportView).visibility = headerAndFooterVisibility
    requireView().findViewById<TextViewPlus>(R.id.selectYourReservation).visibility = headerAndFooterVisibility
  }

  /**
   * Fails fast with a RuntimeException if the host context does not implement the listener,
   * instead of failing later on the first callback.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is ReservationSelectFragmentListener) {
      listener = context
    } else {
      throw RuntimeException(
        context.toString() + " must implement ReservationSelectFragmentListener")
    }
  }

  private fun showReservationLoadProgress() {
    this.setReservationLoadProgressVisible(true)
  }

  /**
   * Also clears the list's own progress indicator, which the show path does not set.
   */
  private fun hideReservationLoadProgress() {
    this.setReservationLoadProgressVisible(false)
    requireView().findViewById<EmptyRecyclerView>(R.id.reservationList).setProgressShowing(false)
  }

  private fun setReservationLoadProgressVisible(visible: Boolean) {
    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setRefreshing(visible)
  }

  /**
   * Implemented by the host context, which receives all navigation and error outcomes from this
   * screen.
   */
  interface ReservationSelectFragmentListener {
    /// Called with the id of the reservation the user tapped.
    fun reservationSelected(reservationId: String)
    /**
     * Receives the error carried by a ReservationsLoadError state, after the spinner is hidden.
     */
    fun reservationsLoadFailed(error: Throwable)
    /**
     * Fired both by the empty-view button and by the footer link.
     */
    fun manualImportSelected()
  }
}
