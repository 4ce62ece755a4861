/*
 * Starts the app through its own launcher intent, as the home screen would, then follows it to the
 * mobile key screen and, on time-out, to the idle screen. The launcher activity's class comes from
 * the package manager, so the test follows whatever the manifest declares.
 */
package com.tornelia.icedroidplus.core.activities

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyActivity
import com.tornelia.icedroidplus.core.tabletBackend
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val backend: AppBackend = tabletBackend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun theLauncherIntentStartsTheAppWhichLeadsToTheKeyAndTimesOutToIdle() {
        val launch = backend.app.packageManager.getLaunchIntentForPackage(backend.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()

        assertEquals("Welcome", activity.findViewById<TextView>(R.id.welcomeTitle).text.toString())
        activity.findViewById<View>(R.id.mobileKeyEntry).performClick()
        // nextStartedActivity removes this intent, so the next read below sees only the intent
        // started by the time-out.
        assertEquals(MobileKeyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Advancing the main looper by the time-out manager's whole period lets the time-out fire.
        // It then starts IdleActivity with timeoutFlag 2, the value that IdleActivityTest shows
        // dims the screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(IceTimeoutManager.getInstance().timeoutMillis))
        val idle = shadowOf(activity).nextStartedActivity
        assertEquals(IdleActivity::class.java.name, idle.component!!.className)
        assertEquals(2, idle.getIntExtra("timeoutFlag", 0))
    }
}
