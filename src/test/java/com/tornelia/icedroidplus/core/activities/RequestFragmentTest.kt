/*
 * Hosts RequestFragment in a plain AppCompatActivity against tabletBackend. It checks both sources
 * of the request list: the hotel services for an ordinary guest, and the device's Room table for a
 * global user. isGlobalUser lives in the GlobalSettings singleton, so tearDown resets it before
 * closing the backend; otherwise it would carry over into later tests.
 */
package com.tornelia.icedroidplus.core.activities

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.fragments.RequestFragment
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.tabletBackend
import com.tornelia.icedroidplus.core.utility.db.DatabaseClient
import com.tornelia.icedroidplus.core.utility.db.RequestedInfoItem
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RequestFragmentTest {
    private val backend: AppBackend = tabletBackend()

    @After
    fun tearDown() {
        GlobalSettings.getInstance().isGlobalUser = false
        backend.close()
    }

    private fun requests(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its views exist before the test starts
        // polling them.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, RequestFragment()).commitNow()
        return host
    }

    private fun AppCompatActivity.list() = findViewById<ListView>(R.id.requestsfragment_requests)

    @Test
    fun theGuestsRequestsAreListedShownAndKeptWhenAReloadFails() {
        val host = requests()
        // Loading is asynchronous, so visibility and row count are polled together.
        waitUntil("the requests") { host.list().visibility == View.VISIBLE && host.list().count == 2 }

        // Clicking position 1 opens the second request's detail through a fragment transaction,
        // which executePendingTransactions runs at once.
        host.list().performItemClick(null, 1, 1)
        host.supportFragmentManager.executePendingTransactions()
        assertEquals("Room service: Club sandwich", host.findViewById<TextView>(R.id.requestDetailTitle).text.toString())

        // With the server stopped the reload fails. The refresh button is enabled again once the
        // reload ends, and the two rows loaded earlier remain.
        backend.server.stop()
        host.findViewById<View>(R.id.requestsfragment_refresh).performClick()
        waitUntil("the failed reload") { host.findViewById<View>(R.id.requestsfragment_refresh).isEnabled }
        assertEquals(2, host.list().count)
    }

    @Test
    fun aGlobalUsersRequestsComeFromTheDeviceWithoutStaleOnes() {
        GlobalSettings.getInstance().isGlobalUser = true
        val dao = DatabaseClient.getInstance(backend.app).receiptDatabase.requestedInfoItemDao()
        val now = System.currentTimeMillis()
        // The inserts run on a worker thread, which Room requires unless main-thread queries are
        // allowed. join waits for them to finish.
        thread {
            dao.insert(RequestedInfoItem(description = "Late checkout", type = "Front desk", dueDateTime = Date(now + TimeUnit.HOURS.toMillis(2))))
            // This item fell due two days ago and the other falls due in two hours. Only the
            // future one is listed, and the stale one is also removed from storage.
            dao.insert(RequestedInfoItem(description = "Wake-up call", type = "Front desk", dueDateTime = Date(now - TimeUnit.DAYS.toMillis(2))))
        }.join()

        val host = requests()
        waitUntil("the requests") { host.list().visibility == View.VISIBLE }
        assertEquals(1, host.list().count)
        var stored = 0
        // stored is written on the worker thread and read after join, which makes the write
        // visible here.
        thread { stored = dao.queryAll().size }.join()
        assertEquals(1, stored)
    }
}
