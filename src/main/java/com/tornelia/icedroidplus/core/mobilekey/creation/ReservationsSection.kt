/*
 * Feeds one titled group of reservations to a sectioned RecyclerView adapter. updateData swaps in
 * the list that the item count and rows are read from, and the header shows a text looked up by
 * the title node. The three subclasses differ only in that node. A tap calls onReservationSelected
 * with this section and the holder's position, and getReservationByPosition indexes straight into
 * this section's own list.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.mobilekey.util.printPeriodStringTo
import io.github.luizgrp.sectionedrecyclerviewadapter.Section

/**
 * One group of the reservation list under its title; a tap on a reservation goes to
 * onReservationSelected with the item's position in the list.
 */
abstract class ReservationsSection(
    private val titleNode: String,
    private val onReservationSelected: (ReservationsSection, Int) -> Unit
) : Section(R.layout.item_reservation, R.layout.item_reservation_header) {
    private var reservations: List<Reservation> = emptyList()

    /**
     * Only replaces the list and does not notify the adapter, so rows change on the next notify or
     * rebind.
     */
    fun updateData(reservations: List<Reservation>) {
        this.reservations = reservations
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until the list's size.
     */
    fun getReservationByPosition(position: Int): Reservation = reservations[position]

    override fun getContentItemsTotal(): Int = reservations.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {
        init {
            // The position is read at tap time, so it follows rows that moved after binding. It is
            // RecyclerView.NO_POSITION when the holder is no longer bound.
            view.setOnClickListener { onReservationSelected(this@ReservationsSection, bindingAdapterPosition) }
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reservation = reservations[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.hotelName).text = reservation.hotel.name
        view.findViewById<TextView>(R.id.roomNumber).text = listOfNotNull(reservation.roomNumber, reservation.roomDescription).joinToString(" · ")
        view.findViewById<TextView>(R.id.stayDates).text =
            reservation.checkInTime.printPeriodStringTo(reservation.checkOutTime, view.context, reservation.parseHotelTimeZone())
    }

    /**
     * The header layout's root must be a TextView, or the cast below fails.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder.itemView as TextView).text = holder.itemView.context.getIceDescription(titleNode)
    }
}

class CurrentReservationsSection(onReservationSelected: (ReservationsSection, Int) -> Unit) :
    ReservationsSection("reservationListCurrentTitle", onReservationSelected)

class UpcomingReservationsSection(onReservationSelected: (ReservationsSection, Int) -> Unit) :
    ReservationsSection("reservationListUpcomingTitle", onReservationSelected)

class PastReservationsSection(onReservationSelected: (ReservationsSection, Int) -> Unit) :
    ReservationsSection("reservationListPastTitle", onReservationSelected)
