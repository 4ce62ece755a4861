/*
 * Covers the ID verification pieces: the backend checks for last name and selfie matching, and the
 * fragment that stores test settings. The checks run against AppBackend's application and are
 * awaited with blockingGet. The settings fragment sits in a small host activity that implements
 * its listener, so each save can be counted and the stored values read back through getSetting.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationTempFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getSetting
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.impl.IdVerificationBackendImpl
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class IdVerificationChecksTest {

    @Test
    fun lastNameAndSelfieMatchesThroughTheSdk() {
        // use closes the backend when the block ends, even if an assertion fails.
        AppBackend().use { backend ->
            val checks = IdVerificationBackendImpl(backend.app)
            // The same document argument passes for r1 and reports a last-name mismatch for r2, so
            // the result depends on the reservation.
            assertEquals(Status.EVERYTHING_OK, checks.checkLastNameAcuant("r1", "doc").blockingGet().status)
            assertEquals(Status.LASTNAME_NOT_MATCH, checks.checkLastNameAcuant("r2", "doc").blockingGet().status)

            // A real 4 by 4 PNG is written to the cache directory. The noise file below holds
            // plain text, and only the real image is expected to match.
            val selfie = File(backend.app.cacheDir, "selfie.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
            assertTrue(checks.matchSelfieWithDocument("r1", selfie.path).blockingGet().isMatch)
            val noise = File(backend.app.cacheDir, "noise.jpg").apply { writeText("noise") }
            assertFalse(checks.matchSelfieWithDocument("r1", noise.path).blockingGet().isMatch)
        }
    }

    /**
     * The fragment reports each save through this listener. configured counts the reports,
     * starting from zero.
     */
    class Host : AppCompatActivity(), IdVerificationTempFragment.IdVerificationTempFragmentListener {
        var configured = 0
        override fun configured() {
            configured++
        }
    }

    @Test
    fun theTestSettingsAreSavedAndATimeOutThatIsNoNumberIsNot() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, IdVerificationTempFragment()).commitNow()
        // Every setting is changed before the first save, so that one save has to store them all.
        host.findViewById<Switch>(R.id.connectionDown).isChecked = true
        host.findViewById<EditText>(R.id.time).setText("1500")
        host.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(1, host.configured)
        // The time field is stored as a Long under timeOut, so 1500 reads back as 1500L.
        assertEquals(1500L, getSetting(host, "timeOut", 0L))
        assertTrue(getSetting(host, "connectionDown", false))

        host.findViewById<Switch>(R.id.validSelfPhoto).isChecked = false
        // A value that is no number: the save still stores the switch and still reports, but
        // timeOut keeps its earlier 1500.
        host.findViewById<EditText>(R.id.time).setText("soon")
        host.findViewById<View>(R.id.saveButton).performClick()
        assertFalse(getSetting(host, "validSelfPhoto", true))
        assertEquals(1500L, getSetting(host, "timeOut", 0L))
        assertEquals(2, host.configured)
    }
}
