package com.tornelia.icedroidplus.core.mobilekey.creation.manual

/**
 * What the import screens hand back to the host.
 */
interface ReservationImportControllerFragmentListener {
    /** A reservation the guest can use now was imported. */
    fun onReservationImported(reservationId: String)

    /** Only reservations that cannot be checked into yet were imported. */
    fun onUpcomingReservationImported()

    fun onReservationImportFailed()
}
