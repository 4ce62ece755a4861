/*
 * Checks the reservation list of MobileKeyActivity for different accounts: grouping into section
 * headers and rows, opening a tapped row, pull-to-refresh, the empty state, and a load failure
 * that reaches the host. launch builds a new AppBackend for the given account before it builds the
 * activity, and tearDown closes that backend.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportControllerFragment
import com.tornelia.icedroidplus.core.screen
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReservationListTest {
    /**
     * Nullable because each test assigns it. aLoadErrorReachesTheHost builds it itself so it can
     * stop the server before the activity starts.
     */
    private var backend: AppBackend? = null

    @After
    fun tearDown() = backend!!.close()

    private fun launch(email: String): MobileKeyActivity {
        backend = AppBackend(email)
        return Robolectric.buildActivity(MobileKeyActivity::class.java).setup().get()
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 5000 so the RecyclerView creates its
     * children. Only laid-out children are counted, so the tall height is what lets every row
     * appear. Header rows are plain TextViews. Reservation rows are read from their roomNumber
     * view.
     */
    private fun MobileKeyActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.reservationList)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            (row as? TextView)?.text?.toString() ?: row.findViewById<TextView>(R.id.roomNumber).text.toString()
        }
    }

    @Test
    fun reservationsAreGroupedAndATapOpensOne() {
        val activity = launch("ann@hotelapp.example")
        // Eight children are expected: three section headers and five reservations.
        waitUntil("the list") { activity.rows().size == 8 }

        assertEquals(
            listOf("Current stay", "101 · Double room with lake view", "404", "Upcoming", "202 · Suite", "Chalet", "Past stays", "303"),
            activity.rows()
        )
        val list = activity.findViewById<RecyclerView>(R.id.reservationList)
        // Adapter position 4 is the suite row, which the test expects to be r2.
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        waitUntil("the reservation") { activity.screen is ReservationDetailsFragment }
        assertEquals("r2", activity.screen!!.requireArguments().getString("reservation_id"))
    }

    @Test
    fun pullToRefreshReloadsFromTheBackEnd() {
        val activity = launch("bob@hotelapp.example")
        waitUntil("the list") { activity.rows().size == 3 }
        // The reservation is imported through the SDK directly, not through the UI, so only a
        // reload can bring it into the list.
        backend!!.glue.sdk.blockingGet().importReservation("C1003", "Lee").blockingGet()

        // The listener is read from SwipeRefreshLayout's private mListener field by reflection.
        // This depends on that field's name in the library.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        // a pull calls the layout's refresh listener
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }

        waitUntil("the imported reservation") { "Chalet" in activity.rows() }
    }

    @Test
    fun noReservationsShowsTheEmptyViewAndItsImportButton() {
        val activity = launch("cara@hotelapp.example")
        waitUntil("the empty view") { activity.findViewById<View>(R.id.noReservationsView).visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.manualImportBtn).performClick()
        waitUntil("the import screen") { activity.screen is ReservationImportControllerFragment }
    }

    @Test
    fun aLoadErrorReachesTheHost() {
        backend = AppBackend("ann@hotelapp.example")
        // The server stops before the activity exists, so the very first load fails.
        backend!!.server.stop()
        val activity = Robolectric.buildActivity(MobileKeyActivity::class.java).setup().get()

        waitUntil("the no-connection screen") { activity.screen is MobileKeyInfoScreen }
        assertEquals("No connection", activity.findViewById<TextView>(R.id.title).text.toString())
    }
}
