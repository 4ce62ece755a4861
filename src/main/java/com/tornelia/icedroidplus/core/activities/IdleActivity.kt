/*
 * Runs the idle screen, which rotates background images and a carousel of ads, shows a drawer with
 * message and request tabs, dims on time-out and can exit to the home or dashboard screen. A
 * main-thread handler reposts one shared runnable every 30 seconds to change the background and
 * move the carousel forward. A real user drag on the carousel cancels that timer, and settling
 * restarts it. Ads come from the view model's LiveData into the pager adapter. Drawer and tab
 * state decide when messages are written to the read-cache preferences, whose change listener and
 * the session listener both call messagesReadCacheChanged.
 */
package com.tornelia.icedroidplus.core.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.tabs.TabLayout
import com.tornelia.android.widget.DateViewPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.adapters.IdleActivityFragmentAdapter
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.HomeInfo
import com.tornelia.icedroidplus.core.domain.HotelInformation
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.fragments.MessagesFragment
import com.tornelia.icedroidplus.core.fragments.RequestFragment
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceImageManager
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager
import com.tornelia.icedroidplus.core.utility.Session
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener
import me.relex.circleindicator.CircleIndicator3
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class IdleActivity : BaseIceActivity() {

    companion object {
        /**
         * 30 000 ms, used both for the automatic rotation and as the quiet time after the user
         * stops swiping.
         */
        private val LOAD_NEXT_BACKGROUND_IMAGE_DELAY = TimeUnit.SECONDS.toMillis(30)

        /**
         * Finishes the idle screen and then launches a home/launcher intent with NEW_TASK and
         * CLEAR_TOP. The target is the dashboard only when the device is in-room and the dashboard
         * is enabled; in every other case it is the main activity.
         */
        fun exitIdleActivity(activity: IdleActivity) {
            activity.finish()
            activity.startActivity(Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setComponent(
                    ComponentName(
                        activity,
                        if (GlobalSettings.getInstance().isInRoomDevice && GlobalSettings.getInstance().dashboardEnabled) {
                            DashboardIceActivity::class.java
                        } else {
                            MainIceActivity::class.java
                        }
                    )
                )
            )
        }
    }

    /**
     * Bound to the main looper, so the rotation runnable always runs on the UI thread and may
     * touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whatever is pending. Every
     * scheduler removes it before posting, which keeps at most one rotation queued.
     */
    private val loadNextBackgroundImageDelayed = Runnable {
        loadNextBackgroundImage()
    }

    private lateinit var messagesReadCache: SharedPreferences
    private lateinit var timeDisplay: DateViewPlus

    /**
     * Index of the next background image in HomeImages; it wraps to 0 when it reaches the list
     * size.
     */
    private var currentBackgroundImageIndex = 0
    lateinit var screenCarouselPagerAdapter: IdleActivityFragmentAdapter
    private val viewModel: IdleActivityViewModel by viewModels()
    /**
     * Set in onStop so that onStart waits a full delay instead of changing the background at once
     * when the screen comes back.
     */
    private var userHadLeft = false

    override fun getViews() {}
    override fun setListeners() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_idle)

        messagesReadCache = getSharedPreferences(
            getString(R.string.messages_read_cache),
            Context.MODE_PRIVATE
        )
        timeDisplay = findViewById(R.id.timeClockView)
        updateTimeDisplay(GlobalSettings.getInstance().is24Hour())

        findViewById<ImageButton>(R.id.homeButton).setOnClickListener {
            exitIdleActivity(this)
        }
        findViewById<TextViewPlus>(R.id.messagesButton).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            } else {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
            }
        }

        findViewById<ViewPager2>(R.id.screenCarouselView).offscreenPageLimit = 2
        screenCarouselPagerAdapter = IdleActivityFragmentAdapter(this)
        findViewById<ViewPager2>(R.id.screenCarouselView).adapter = screenCarouselPagerAdapter
        // trackNextPageChange becomes true only when a real, non-fake drag begins, and any idle
        // state clears it. Programmatic setCurrentItem calls therefore never count as impressions.
        // Reaching idle also restarts the 30 s timer, so the carousel rests a full period after
        // each swipe or automatic move.
        findViewById<ViewPager2>(R.id.screenCarouselView).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            private var trackNextPageChange = false

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        trackNextPageChange = false
                        handler.removeCallbacks(loadNextBackgroundImageDelayed)
                        handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
                    }
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        if (findViewById<ViewPager2>(R.id.screenCarouselView).isFakeDragging) {
                            trackNextPageChange = false
                        } else {
                            trackNextPageChange = true
                            handler.removeCallbacks(loadNextBackgroundImageDelayed)
                        }
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // Page 0 records nothing, and page p records ad p-1. For example, swiping to page
                // 3 records ads[2].
                if (position > 0 && trackNextPageChange) {
                    trackImpression(position - 1)
                }
            }

            private fun trackImpression(index: Int) {
                val ads = viewModel.advertisingInfo.value ?: listOf()
                // The bounds check covers an ads list that has changed size since the page was
                // built.
                if (index >= 0 && index < ads.size) {
                    viewModel.recordAdImpression(ads[index])
                }
            }
        })
        // The indicator follows the pager and watches adapter data changes. It stays hidden until
        // populateAdsPager finds at least one ad.
        findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).setViewPager(findViewById(R.id.screenCarouselView))
        screenCarouselPagerAdapter.registerAdapterDataObserver(findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).adapterDataObserver)
        findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).visibility = View.GONE

        findViewById<TabLayout>(R.id.idleDrawerTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Fragments are reused by tag when the fragment manager already holds them;
                // otherwise new ones are created. The chosen fragment is attached if it is
                // detached, or added if it is not yet added. The other one is detached, so only
                // one fragment is live in the drawer pager.
                val messagesFragment = supportFragmentManager.findFragmentByTag("MessagesFragment") ?: MessagesFragment()
                val requestFragment = supportFragmentManager.findFragmentByTag(RequestFragment.TAG) ?: RequestFragment()
                val transaction = supportFragmentManager.beginTransaction()

                if (tab?.position == 0) {
                    if (messagesFragment.isDetached) {
                        transaction.attach(messagesFragment)
                    } else if (!messagesFragment.isAdded) {
                        transaction.add(R.id.idleDrawerPager, messagesFragment, "MessagesFragment")
                    }

                    if (requestFragment.isAdded) {
                        transaction.detach(requestFragment)
                    }
                } else {
                    if (requestFragment.isDetached) {
                        transaction.attach(requestFragment)
                    } else if (!requestFragment.isAdded) {
                        transaction.add(R.id.idleDrawerPager, requestFragment, RequestFragment.TAG)
                    }

                    if (messagesFragment.isAdded) {
                        transaction.detach(messagesFragment)
                    }
                }

                transaction.commit()
                // Runs after the commit so that switching to the messages tab while the drawer is
                // open marks the messages as read.
                markMessagesReadIfSeen()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            // Forwarding reselection makes selecting an already-selected tab still build its
            // fragment, which the initial selectTab below relies on when tab 0 is already current.
            override fun onTabReselected(tab: TabLayout.Tab?) {onTabSelected(tab)}
        })
        findViewById<TabLayout>(R.id.idleDrawerTabs).selectTab(findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0))
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                // Closing the drawer resets it to the messages tab, so the next opening shows
                // messages and can mark them read.
                findViewById<TabLayout>(R.id.idleDrawerTabs).selectTab(findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0))
            }

            override fun onDrawerOpened(drawerView: View) = markMessagesReadIfSeen()
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })

        viewModel.advertisingInfo.observe(this) {
            populateAdsPager(it)
        }
        // The listener is registered first, and then the handler is run once by hand so the unread
        // state is correct before any preference changes.
        messagesReadCache.registerOnSharedPreferenceChangeListener(messagesReadCacheObserver)
        messagesReadCacheChanged(this)

        Session.addOnSessionUpdatedListener(onSessionUpdatedListener)
        // The intent that creates this screen is handled as a new one is, so the first time-out
        // comes up dimmed too (the logo is loaded in onStart).
        handleTimeoutFlag(intent)
    }

    /** The guest sees the messages with the drawer open on the messages tab: they count as read. */
    private fun markMessagesReadIfSeen() {
        // Messages count as read only when the end drawer is open and tab 0 is selected. Every
        // message id is written as true in one editor, saved asynchronously with apply(), which in
        // turn fires messagesReadCacheObserver.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END) &&
            findViewById<TabLayout>(R.id.idleDrawerTabs).selectedTabPosition == 0
        ) {
            messagesReadCache.edit().apply { GuestUserInfo.getInstance().messages.forEach { putBoolean(it.id, true) } }.apply()
        }
    }

    private fun populateAdsPager(ads: List<AdvertisingInfo>) {
        // The adapter is only swapped while the pager is idle. The current page is remembered and
        // restored after the next layout; if it is now past the end, the pager goes back to 0. For
        // example, with page 4 current and a new count of 3, page 0 is shown.
        if (findViewById<ViewPager2>(R.id.screenCarouselView).scrollState == ViewPager2.SCROLL_STATE_IDLE) {
            val currentItem = findViewById<ViewPager2>(R.id.screenCarouselView).currentItem
            screenCarouselPagerAdapter.displayAds(ads) {
                findViewById<ViewPager2>(R.id.screenCarouselView).addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            // One-shot listener: it removes itself so later layouts do not move
                            // the page again.
                            v.removeOnLayoutChangeListener(this)

                            if (currentItem >= screenCarouselPagerAdapter.itemCount) {
                                findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(0, false)
                            } else {
                                findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(currentItem, false)
                            }
                        }
                    }
                )
            }
            findViewById<CircleIndicator3>(R.id.screenCarouselIndicatorView).visibility = if (ads.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            // Defer repopulating until the user stops scrolling the carousel.
            findViewById<ViewPager2>(R.id.screenCarouselView).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        findViewById<ViewPager2>(R.id.screenCarouselView).unregisterOnPageChangeCallback(this)
                        findViewById<ViewPager2>(R.id.screenCarouselView).post {
                            populateAdsPager(viewModel.advertisingInfo.value ?: listOf())
                        }
                    }
                }
            })
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch fades out the dim overlay set by a time-out.
        findViewById<View>(R.id.dimoverlay).animate().alpha(0.0f)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls see it and not the intent that
        // created the screen.
        setIntent(intent)
        loadHotelLogo()
        handleTimeoutFlag(intent)
    }

    private fun handleTimeoutFlag(intent: Intent?) {
        // A missing extra defaults to 1, which starts the window timer. A value of 2 sets dim
        // level 0, shows the overlay at 0.9 alpha only when darkOnTimeout is set, and closes the
        // drawers. Any other value, or a null intent, sets dim level 2.
        val timeoutFlag = intent?.getIntExtra("timeoutFlag", 1)
        if (timeoutFlag != null && timeoutFlag == 1) {
            IceTimeoutManager.getInstance().startWindowTimer(this, window)
        } else if (timeoutFlag != null && timeoutFlag == 2) {
            IceTimeoutManager.getInstance().setDimLevel(this, window, 0)
            if (GlobalSettings.getInstance().darkOnTimeout) {
                findViewById<View>(R.id.dimoverlay).animate().alpha(0.9f)
            } else {
                findViewById<View>(R.id.dimoverlay).animate().alpha(0.0f)
            }
            closeDrawers()
        } else {
            IceTimeoutManager.getInstance().setDimLevel(this, window, 2)
        }
    }

    override fun onStart() {
        super.onStart()

        // Devices that are not in-room reload the app each time the screen starts.
        if (!GlobalSettings.getInstance().isInRoomDevice) {
            reloadApp()
        }

        loadAds()

        loadHotelLogo()
        // On a return after onStop, the background change waits a full delay; on the first start
        // it changes at once, which also schedules the next rotation.
        if (userHadLeft) {
            handler.removeCallbacks(loadNextBackgroundImageDelayed)
            handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
        } else {
            loadNextBackgroundImage()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the rotation while the screen is hidden, so no image loads run in the background.
        handler.removeCallbacks(loadNextBackgroundImageDelayed)
        userHadLeft = true
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when none is open.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END)) {
            closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes both listeners that onCreate registered, so the session and preferences stop
        // calling into a destroyed activity.
        Session.removeOnSessionUpdatedListener(onSessionUpdatedListener)
        messagesReadCache.unregisterOnSharedPreferenceChangeListener(messagesReadCacheObserver)
    }

    override fun setIceDescriptions() {
        // Safe calls leave the labels untouched where a view or tab is missing. Tab 0 gets the
        // messages label and tab 1 the requests label.
        findViewById<TextViewPlus>(R.id.messagesButton)?.text = IceDescriptions.get("idle", "messagesLabel")
        findViewById<TabLayout>(R.id.idleDrawerTabs)?.getTabAt(0)?.text = IceDescriptions.get("idle", "messagesLabel")
        findViewById<TabLayout>(R.id.idleDrawerTabs)?.getTabAt(1)?.text = IceDescriptions.get("idle", "requestsLabel")
    }

    override fun handleMessagesUpdate(unreadCount: Int) {
        // The messages button swaps between the badged and plain icon according to unreadCount.
        findViewById<TextViewPlus>(R.id.messagesButton).setCompoundDrawablesWithIntrinsicBounds(
            0,
            if (unreadCount > 0) R.drawable.ic_messages_with_badge else R.drawable.ic_messages_without_badge,
            0,
            0
        )
        if (unreadCount > 0) {
            // The badge on tab 0 shows the count in theme colours. A horizontal offset of its
            // negative intrinsic width moves it across its own width. The badge is removed when
            // the count is zero or less.
            findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0)?.orCreateBadge?.apply {
                badgeTextColor = mTheme.getActiveBgFontColor()
                backgroundColor = mTheme.getActiveTextColor()
                badgeGravity = BadgeDrawable.TOP_END
                horizontalOffset = -intrinsicWidth
                number = unreadCount
            }
        } else {
            findViewById<TabLayout>(R.id.idleDrawerTabs).getTabAt(0)?.removeBadge()
        }
    }

    private fun loadAds() {
        viewModel.loadAds()
    }

    private fun loadNextBackgroundImage() {
        // The index is clamped to the current list size, because HomeImages may have shrunk since
        // the last call. For example, with 3 images and index 3, image 0 loads next.
        val homeImages = HomeInfo.getInstance().HomeImages
        if (homeImages.isNotEmpty()) {
            if (currentBackgroundImageIndex >= homeImages.size) {
                currentBackgroundImageIndex = 0
            }
            IceImageManager.getInstance().loadImage(
                this,
                homeImages[currentBackgroundImageIndex].ImageXLarge,
                findViewById<ImageView>(R.id.backgroundImg),
                true
            )
            ++currentBackgroundImageIndex
        }

        // The carousel moves forward only when there is more than one page. The last page wraps to
        // 0 without animation; any other page moves to the next one with animation. With 4 pages
        // and page 3 current, page 0 is shown.
        val numPages = findViewById<ViewPager2>(R.id.screenCarouselView).adapter?.itemCount ?: 0
        if (numPages > 1) {
            if (findViewById<ViewPager2>(R.id.screenCarouselView).currentItem >= numPages - 1) {
                findViewById<ViewPager2>(R.id.screenCarouselView).setCurrentItem(0, false)
            } else {
                findViewById<ViewPager2>(R.id.screenCarouselView)
                    .setCurrentItem(findViewById<ViewPager2>(R.id.screenCarouselView).currentItem + 1, true)
            }
        }

        // Reschedules itself, which keeps the rotation running until onStop or a user drag cancels
        // it.
        handler.removeCallbacks(loadNextBackgroundImageDelayed)
        handler.postDelayed(loadNextBackgroundImageDelayed, LOAD_NEXT_BACKGROUND_IMAGE_DELAY)
    }

    private fun loadHotelLogo() {
        IceImageManager.getInstance().loadImage(
            this,
            HotelInformation.getInstance().logo,
            findViewById<ImageView>(R.id.hotelLogoView),
            0
        )
    }

    private fun closeDrawers() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
    }

    /**
     * Reapplies the clock format of the time display.
     * @param use24Hour Whether to use 24 hour time.
     */
    fun updateTimeDisplay(use24Hour: Boolean) {
        if (use24Hour) {
            // 24-hour format gives hours and minutes; otherwise a 12-hour clock with an AM/PM
            // marker is used. updateClock reapplies it at once.
            timeDisplay.setDateString("HH:mm")
        } else {
            timeDisplay.setDateString("hh:mm a")
        }
        timeDisplay.updateClock()
    }

    /**
     * A property initializer that runs at construction, so it already exists when onCreate
     * registers it even though it is declared below.
     */
    private val onSessionUpdatedListener = object : OnSessionUpdatedListener {
        override fun onSessionUpdated(success: Boolean) {
            // Ads are reloaded on the UI thread, while messagesReadCacheChanged runs on whichever
            // thread delivered the session callback.
            runOnUiThread {
                loadAds()
            }
            messagesReadCacheChanged(this@IdleActivity)
        }

        override fun onGuestUserUnavailable() {
            runOnUiThread {
                // Clears the shared ad list before reloading, so the carousel empties when no
                // guest user is available.
                AdvertisingInfo.advertisings = listOf()
                loadAds()
            }
        }
    }

    /**
     * Holding the listener in a property keeps it reachable, since SharedPreferences keeps its
     * change listeners only weakly. Each change starts a new thread that runs
     * messagesReadCacheChanged away from the UI thread.
     */
    private val messagesReadCacheObserver = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        thread {
            messagesReadCacheChanged(this)
        }
    }
}
