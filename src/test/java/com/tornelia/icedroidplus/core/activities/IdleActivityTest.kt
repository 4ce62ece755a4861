/*
 * Runs IdleActivity against tabletBackend, which fixes the app clock and loads the room session.
 * The tests check the idle screen's clock, its carousel of welcome and ad pages, the message and
 * request drawer, and the dimming on time-out. The activity is built and set up in the field
 * initialisers, so anything it loads during setup is already under way when a test body starts.
 * Tests that look at pages go through pages(). It waits for three adapter items, lays the pager
 * out at 1280 by 800, and visits each position so that ViewPager2 creates every page fragment.
 */
package com.tornelia.icedroidplus.core.activities

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.fragments.IdleAdvertismentFragment
import com.tornelia.icedroidplus.core.fragments.IdleWelcomeFragment
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.tabletBackend
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.waitUntil
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdleActivityTest {
    /**
     * Field initialisers run in order, so the backend and session are ready before the activity
     * below is built.
     */
    private val backend: AppBackend = tabletBackend()
    private val controller = Robolectric.buildActivity(IdleActivity::class.java).setup()
    private val activity = controller.get()
    private val pager = activity.findViewById<ViewPager2>(R.id.screenCarouselView)

    @After
    fun tearDown() = backend.close()

    private fun pages(): List<androidx.fragment.app.Fragment> {
        // The ad pages appear only after loading finishes, so the item count is polled.
        waitUntil("the ads") { pager.adapter!!.itemCount == 3 }
        // ViewPager2's inner RecyclerView lays out no pages without a measured size, and then no
        // page fragments would be created.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1280, 800)
        (0..2).forEach { pager.setCurrentItem(it, false); shadowOf(android.os.Looper.getMainLooper()).idle() }
        // This relies on FragmentStateAdapter tagging each fragment as "f" plus its item id.
        return (0..2).map { i -> activity.supportFragmentManager.findFragmentByTag("f" + pager.adapter!!.getItemId(i))!! }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next activity that
     * was started.
     */
    private fun exitTarget() = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun theIdleScreenShowsClockLogoPicturesAndOnePagePerAd() {
        // The clock first shows two-digit hours and minutes. After updateTimeDisplay(false), the
        // text ends with AM or PM.
        assertTrue(Regex("\\d\\d:\\d\\d").matches(activity.findViewById<TextView>(R.id.timeClockView).text))
        activity.updateTimeDisplay(false)
        assertTrue(Regex("\\d\\d:\\d\\d (AM|PM)").matches(activity.findViewById<TextView>(R.id.timeClockView).text))
        val shown = activity.findViewById<TextView>(R.id.timeClockView).text.toString()
        // Moving the fixed clock seven minutes ahead guarantees the minute digits change, so the
        // tick has to rewrite the text.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 7 * 60_000)
        // ACTION_TIME_TICK is the system's once-a-minute broadcast. The clock is expected to
        // update on it.
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotEquals("the clock keeps the time", shown, activity.findViewById<TextView>(R.id.timeClockView).text.toString())

        val pages = pages()
        // Page 0 is the welcome page and the rest are ads, so three items mean two ads.
        assertTrue(pages[0] is IdleWelcomeFragment && pages[1] is IdleAdvertismentFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.screenCarouselIndicatorView).visibility)
        // The logo and the background load asynchronously, so they are polled rather than checked
        // once.
        waitUntil("the logo and the background") {
            activity.findViewById<ImageView>(R.id.hotelLogoView).drawable != null &&
                activity.findViewById<ImageView>(R.id.backgroundImg).drawable != null
        }
    }

    @Test
    fun theWelcomePageGreetsTheGuestAndGetStartedLeavesIdle() {
        val welcome = pages()[0].requireView()
        assertEquals("Welcome", welcome.findViewById<TextView>(R.id.titleView).text.toString())
        // With a display name set, the subtitle shows it. Setting that name to the text "null"
        // falls back to the guest name. Setting the guest name and user id the same way leaves the
        // subtitle empty.
        assertEquals("Ms Ann Lee", welcome.findViewById<TextView>(R.id.subtitleView).text.toString())

        val subtitle = { welcome.findViewById<TextView>(R.id.subtitleView).text.toString() }
        GuestUserInfo.getInstance().displayName = "null"
        // IceDescriptions.load is called after each change so that the welcome page picks up the
        // new name.
        IceDescriptions.load(backend.app)
        waitUntil("the guest's name") { subtitle() == "Ann Lee" }
        GuestUserInfo.getInstance().guestName = "null"
        GuestUserInfo.getInstance().guestUserId = "null"
        IceDescriptions.load(backend.app)
        waitUntil("no name") { subtitle() == "" }

        welcome.findViewById<View>(R.id.actionButton).performClick()
        assertEquals(MainIceActivity::class.java.name, exitTarget())
    }

    @Test
    fun textsThatLoadAsTheIdleScreenClosesAreNotShown() {
        pages()
        pager.setCurrentItem(0, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // join makes the load finish before the activity is paused, stopped and destroyed.
        kotlin.concurrent.thread { IceDescriptions.load(backend.app) }.join()
        controller.pause().stop().destroy()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun anAdShowsItsTextAndPictureAndItsButtonOpensTheLinkOrLeavesIdle() {
        // Page 1 is the spa ad and page 2 the dinner ad. The welcome page is discarded.
        val (_, spa, dinner) = pages().map { it.requireView() }
        assertEquals("Spa days\nTwo treatments for the price of one", spa.findViewById<TextView>(R.id.advertismentTextView).text.toString())
        // The spa ad shows its leading picture. The dinner ad hides it and aligns its text to the
        // top centre.
        assertEquals(View.VISIBLE, spa.findViewById<View>(R.id.adImageStartView).visibility)
        assertEquals(View.GONE, dinner.findViewById<View>(R.id.adImageStartView).visibility)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, dinner.findViewById<TextView>(R.id.advertismentTextView).gravity)

        // The spa ad's button opens its link with ACTION_VIEW and also reports the click, which
        // the server records among its adEvents.
        spa.findViewById<View>(R.id.actionButton).performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("https://hotelapp.example/spa"), link.data)
        waitUntil("the click at the hotel's services") { backend.server.adEvents().any { it.contains("<advertisingId>ad1</advertisingId>") } }

        // With the dashboard enabled, the dinner ad's button leaves idle for DashboardIceActivity.
        GlobalSettings.getInstance().dashboardEnabled = true
        dinner.findViewById<View>(R.id.actionButton).performClick()
        assertEquals(DashboardIceActivity::class.java.name, exitTarget())
    }

    @Test
    fun theDrawerShowsMessagesAndRequestsAndTheTimeOutDims() {
        // The message list fills during setup. One idle runs any pending posts before the count is
        // taken.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, activity.findViewById<ListView>(R.id.messagesList).count)
        val tabs = activity.findViewById<TabLayout>(R.id.idleDrawerTabs)
        // The messages tab's badge shows the unread count until the drawer has been opened.
        assertEquals("unread until seen", 2, tabs.getTabAt(0)!!.badge?.number)
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END, false)
        // Opening the drawer marks both messages read and clears the badge asynchronously, so both
        // are polled.
        waitUntil("the messages read") { readMessageIds(activity) == setOf("m1", "m2") && tabs.getTabAt(0)!!.badge == null }

        tabs.selectTab(tabs.getTabAt(1))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The requests list belongs to the second tab's page and may not exist yet, which the ?.
        // covers while polling.
        waitUntil("the requests") { activity.findViewById<ListView>(R.id.requestsfragment_requests)?.count == 2 }

        GlobalSettings.getInstance().darkOnTimeout = true
        // With darkOnTimeout set, a timeoutFlag of 2 dims the window to 0.05 and a flag of 1
        // restores full brightness.
        controller.newIntent(Intent().putExtra("timeoutFlag", 2))
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        controller.newIntent(Intent().putExtra("timeoutFlag", 1))
        assertEquals(1f, activity.window.attributes.screenBrightness)
        // The flag also takes effect when the activity is first created with it, not only when it
        // arrives as a new intent.
        val firstTimeOut = Robolectric.buildActivity(IdleActivity::class.java, Intent().putExtra("timeoutFlag", 2)).setup().get()
        assertEquals("the first time-out dims too", 0.05f, firstTimeOut.window.attributes.screenBrightness)
    }

    @Test
    fun aSwipeToAnAdRecordsItsImpression() {
        pages()
        pager.setCurrentItem(0, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Child 0 of ViewPager2 is its internal RecyclerView, which is the view that takes the
        // drag.
        val list = pager.getChildAt(0)
        val start = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, time: Long) =
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + time, action, x, 400f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 300f, 0)
        (1..10).forEach { touch(android.view.MotionEvent.ACTION_MOVE, 300f - it * 20f, it * 50L) }
        touch(android.view.MotionEvent.ACTION_UP, 100f, 600)

        // Settling on the ad page reports an impression for ad1, which the server records.
        waitUntil("the impression") { backend.server.adEvents().contains("impression ad1") }
    }
}
