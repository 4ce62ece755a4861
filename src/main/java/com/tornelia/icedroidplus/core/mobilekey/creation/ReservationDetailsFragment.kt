/*
 * Shows one reservation and turns its view model's screen events into screen updates or calls to
 * the host activity. onViewCreated wires five action buttons to the ReservationDetailsViewModel
 * and asks it to load the reservation. Each ReservationLoaded event redraws the texts and decides
 * which buttons are visible from the reservation's state and flags. Outcomes the fragment does not
 * show itself (card needed, key created, key and network errors) go to the host's
 * ReservationDetailsListener. Check-in and check-out results reload the reservation so the buttons
 * follow its new state.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen
import com.tornelia.icedroidplus.core.mobilekey.RequestLocationAccessActivity
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.mobilekey.util.printPeriodStringTo
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import java.util.Date

/**
 * One reservation: its room, dates and state, and what the guest can do with it now (get the
 * key, check in, ask for the room early, check out).
 */
class ReservationDetailsFragment : Fragment(R.layout.fragment_reservation_details) {
    /**
     * Set only through create(). A fragment built any other way has no argument and throws on
     * first use.
     */
    private val reservationId: String by lazy { requireArguments().getString(ARG_RESERVATION_ID)!! }

    /**
     * ViewModelProvider keeps one model per fragment across configuration changes, so this factory
     * runs only when none exists yet. The ID verification persister is bound to this reservation's
     * id.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val application = requireActivity().application
                val glue = IceApp.get(application).iceAllatroGlue
                return ReservationDetailsViewModel(
                    application,
                    glue.mobileKeyStatePersister,
                    IdVerificationFlowStatePersister(application, reservationId),
                    glue.logger
                ) as T
            }
        }).get(ReservationDetailsViewModel::class.java)
    }

    /** Key creation for a geofenced reservation waits for location access. */
    private val locationAccess = registerForActivityResult(RequestLocationAccessActivity.RequestLocationAccessContract()) { granted ->
        if (granted) viewModel.createKey(reservationId) else showMessage(R.string.action_failed)
    }

    interface ReservationDetailsListener {
        fun creditCardNeeded(reservationId: String)
        fun keyCreated(reservationId: String)
        fun showInfoScreen(screen: Fragment)
    }

    /**
     * Casts the host activity on every access. A host that does not implement
     * ReservationDetailsListener throws ClassCastException.
     */
    private val listener get() = requireActivity() as ReservationDetailsListener

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val theme = IceThemeUtils(requireContext())
        // All five buttons take the theme's active color as a rounded-rectangle background.
        listOf(R.id.createKeyButton, R.id.verifyIdButton, R.id.checkInButton, R.id.expeditedCheckInButton, R.id.checkOutButton).forEach {
            view.findViewById<View>(it).background = theme.rectRoundCornerActiveColor(requireContext())
        }
        view.findViewById<View>(R.id.createKeyButton).setOnClickListener {
            // For a geofenced key the location request runs first, and createKey follows only if
            // access is granted. Otherwise a failure message shows.
            if (viewModel.isKeyActivationGeofenced()) locationAccess.launch(Unit) else viewModel.createKey(reservationId)
        }
        view.findViewById<View>(R.id.verifyIdButton).setOnClickListener {
            startActivity(IdVerificationActivity.intent(requireContext(), reservationId))
        }
        view.findViewById<View>(R.id.checkInButton).setOnClickListener { viewModel.requestMobileCheckIn(reservationId) }
        view.findViewById<View>(R.id.expeditedCheckInButton).setOnClickListener {
            // Requests expedited check-in for the time the view model's expedited window gives,
            // turned into a Date from its millis.
            viewModel.requestExpeditedCheckIn(reservationId, Date(viewModel.expeditedCheckInWindow.millis), "")
        }
        view.findViewById<View>(R.id.checkOutButton).setOnClickListener { viewModel.requestMobileCheckOut(reservationId) }
        // Events come wrapped. A null contentIfNotHandled is skipped, so only events not yet
        // handled reach show().
        viewModel.screenState.observe(viewLifecycleOwner) { event -> event.contentIfNotHandled?.let { show(it) } }
        // Runs on every view creation, including a return from the back stack, so the reservation
        // is reloaded each time the screen comes back.
        viewModel.updateReservation(reservationId)
    }

    private fun show(state: ReservationDetailsScreenState) {
        // The progress bar shows only for ActionIsInProgress. Any other state hides it before
        // being handled.
        requireView().findViewById<View>(R.id.detailsProgress).visibility =
            if (state == ReservationDetailsScreenState.ActionIsInProgress) View.VISIBLE else View.GONE
        when (state) {
            is ReservationDetailsScreenState.ReservationLoaded -> showReservation(state.reservation)
            ReservationDetailsScreenState.MobileCheckInCreditCardIsNeeded -> listener.creditCardNeeded(reservationId)
            is ReservationDetailsScreenState.KeyWasCreated -> listener.keyCreated(reservationId)
            ReservationDetailsScreenState.KeyCreationErrorOutsideOfProperty ->
                listener.showInfoScreen(MobileKeyInfoScreen.createKeyCreationErrorOutsideOfProperty())
            ReservationDetailsScreenState.KeyCreationErrorCheckedOut ->
                listener.showInfoScreen(MobileKeyInfoScreen.createReservationIsCheckedOutFragment())
            ReservationDetailsScreenState.KeyCreationError ->
                listener.showInfoScreen(MobileKeyInfoScreen.createKeyNoLongerAvailableFragment())
            ReservationDetailsScreenState.ErrorSate ->
                listener.showInfoScreen(MobileKeyInfoScreen.createNoInternetConnectionFragment())
            // After an expedited request the reservation is reread from the cache, while the
            // check-in and check-out results below reread it from the network.
            ReservationDetailsScreenState.ExpeditedCheckInSuccess -> {
                showMessage(R.string.expedited_check_in_sent)
                viewModel.getReservationFromCache(reservationId)
            }
            ReservationDetailsScreenState.MobileCheckInSuccess,
            ReservationDetailsScreenState.MobileCheckOutSuccess -> viewModel.getReservationFromNetwork(reservationId)
            // A new check-in or check-out clears the message left by an earlier attempt.
            ReservationDetailsScreenState.MobileCheckInIsInitiated,
            ReservationDetailsScreenState.MobileCheckOutIsInitiated -> requireView().findViewById<TextView>(R.id.actionMessage).text = null
            // Errors also reload from the network, so the buttons match the server's state after a
            // failed action.
            ReservationDetailsScreenState.MobileCheckInError,
            ReservationDetailsScreenState.MobileCheckOutError -> {
                showMessage(R.string.action_failed)
                viewModel.getReservationFromNetwork(reservationId)
            }
            ReservationDetailsScreenState.ExpeditedCheckInError -> showMessage(R.string.action_failed)
            else -> Unit
        }
    }

    private fun showReservation(reservation: Reservation) {
        val view = requireView()
        view.findViewById<TextView>(R.id.hotelName).text = reservation.hotel.name
        // Joins whichever of room number and description exist. "204" and "Deluxe" give "204 ·
        // Deluxe", a description alone gives just that, and neither gives an empty text.
        view.findViewById<TextView>(R.id.roomNumber).text = listOfNotNull(reservation.roomNumber, reservation.roomDescription).joinToString(" · ")
        view.findViewById<TextView>(R.id.stayDates).text =
            reservation.checkInTime.printPeriodStringTo(reservation.checkOutTime, requireContext(), reservation.parseHotelTimeZone())
        // An enum name such as CHECKED_IN shows as CHECKED IN.
        view.findViewById<TextView>(R.id.reservationState).text = reservation.state.name.replace('_', ' ')
        val checkedIn = reservation.state == AllatroReservationState.CHECKED_IN
        // These are the states before check-in. Verify ID, check-in and expedited check-in are
        // offered only in these.
        val reserved = reservation.state in setOf(AllatroReservationState.RESERVED, AllatroReservationState.PRE_CHECKED_IN, AllatroReservationState.PENDING)
        // Each button below is shown only when all its conditions hold, and is GONE otherwise. The
        // key needs a checked-in stay with a lock.
        view.findViewById<View>(R.id.createKeyButton).visibleIf(checkedIn && reservation.isLockPresent)
        view.findViewById<View>(R.id.verifyIdButton).visibleIf(reserved &&
            reservation.idVerificationRequirement == IdVerificationRequirement.CAPTURE &&
            reservation.idVerificationState != IdVerificationState.DOCUMENTS_CAPTURED)
        view.findViewById<View>(R.id.checkInButton).visibleIf(reserved && reservation.canCheckIn && !reservation.checkInInProgress)
        view.findViewById<View>(R.id.expeditedCheckInButton).visibleIf(reserved && !reservation.checkInInProgress && viewModel.isExpeditedCheckInAllowedNow())
        view.findViewById<View>(R.id.checkOutButton).visibleIf(checkedIn && reservation.canCheckOut && !reservation.checkOutInProgress)
    }

    /**
     * Writes into the single actionMessage line, replacing any earlier message.
     */
    private fun showMessage(message: Int) {
        requireView().findViewById<TextView>(R.id.actionMessage).setText(message)
    }

    private fun View.visibleIf(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_RESERVATION_ID = "reservation_id"

        fun create(reservationId: String) = ReservationDetailsFragment().apply {
            arguments = bundleOf(ARG_RESERVATION_ID to reservationId)
        }
    }
}
