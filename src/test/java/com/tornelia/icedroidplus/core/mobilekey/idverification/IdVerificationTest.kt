/*
 * Drives the ID verification activity under Robolectric through its landing, document photo,
 * selfie and result screens. Camera permission is granted, and a flow state can be saved, before
 * the activity is built. Each camera request is answered by hand with a file path, and waitUntil
 * polls until the expected text or fragment shows. Reservations r1 and r2 differ only in how the
 * selfie checks end. A new backend is made per test and closed after it.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationErrorFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationSelfPhotoFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister.IdVerificationFlowState
import com.tornelia.icedroidplus.core.screen
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IdVerificationTest {
    /**
     * Each test instance gets its own backend, and tearDown closes it so no stored state reaches
     * the next test.
     */
    private val backend = AppBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * The state is saved before the activity is built, so the activity finds it when it starts; a
     * saved RESULT_FAIL opens straight on the result screen. With null nothing is saved, and a new
     * flow starts at the landing. Camera permission is granted first, so no permission request
     * comes before the first camera request.
     */
    private fun flow(reservationId: String, state: IdVerificationFlowState? = null): IdVerificationActivity {
        shadowOf(backend.app).grantPermissions(Manifest.permission.CAMERA)
        state?.let { IdVerificationFlowStatePersister(backend.app, reservationId).saveState(it) }
        return Robolectric.buildActivity(IdVerificationActivity::class.java, IdVerificationActivity.intent(backend.app, reservationId))
            .setup().get()
    }

    /**
     * Gives null for a missing or hidden view, so a waitUntil condition cannot be met by a label
     * that is still set on an invisible view.
     */
    private fun IdVerificationActivity.text(id: Int) = findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString()

    /**
     * When readable, writes an 8x8 ARGB PNG into the cache dir; otherwise writes plain text, which
     * the document step cannot read as a picture. The file's content decides this, not its
     * extension.
     */
    private fun picture(name: String, readable: Boolean = true) = File(backend.app.cacheDir, name).apply {
        if (readable) outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        else writeText("not a picture")
    }

    /** The camera's answer, as the system hands it back to the step that asked. */
    private fun IdVerificationActivity.camera(resultCode: Int, picture: File? = null) {
        // Takes the request the activity last started for a result, and fails if it did not target
        // TakeIdPictureActivity.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(TakeIdPictureActivity::class.java.name, request.intent.component!!.className)
        // The path travels as EXTRA_PATH. A null picture gives null data, which is how a failed or
        // cancelled capture comes back.
        shadowOf(this).receiveResult(request.intent, resultCode, picture?.let { Intent().putExtra(TakeIdPictureActivity.EXTRA_PATH, it.path) })
    }

    /**
     * Reads the attachments the flow stored for the reservation, blocking until the persister
     * answers.
     */
    private fun attachments(reservationId: String) =
        backend.glue.mobileKeyStatePersister.getReservationAttachments(reservationId).blockingGet()

    @Test
    fun aNewFlowStartsAtTheLandingAndAcceptingShowsTheSteps() {
        val activity = flow("r2")
        waitUntil("the landing") { activity.text(R.id.acceptButton) == "Start" }
        // Equal colors would make the test settings label invisible against the content
        // background.
        assertNotEquals("the test settings can be read", activity.getColor(R.color.theme_content_bg),
            activity.findViewById<TextView>(R.id.testSettingsButton).currentTextColor)

        activity.findViewById<View>(R.id.acceptButton).performClick()
        waitUntil("the document step") { activity.text(R.id.idvTakePhotoTitle) == "Photo of your ID" }
        // Accepting saves STEPS, so a later launch resumes at the steps and skips the landing.
        assertEquals(IdVerificationFlowState.STEPS, IdVerificationFlowStatePersister(backend.app, "r2").getState().blockingGet())
    }

    @Test
    fun aSavedResultShowsTheResultScreen() {
        val activity = flow("r2", IdVerificationFlowState.RESULT_FAIL)
        waitUntil("the result") { activity.text(R.id.result) == "Your ID could not be verified" }
    }

    @Test
    fun theDocumentPhotoIsEvaluatedPreviewedAndStored() {
        // Stores reservation r2 from the SDK first, because the confirmed document photo is saved
        // as one of its attachments and is read back at the end.
        backend.glue.mobileKeyStatePersister.persistReservation(backend.glue.sdk.blockingGet().getReservationById("r2").blockingGet()).blockingAwait()
        val activity = flow("r2", IdVerificationFlowState.STEPS)
        waitUntil("the document step") { activity.findViewById<View>(R.id.shutterButton) != null }

        activity.findViewById<View>(R.id.shutterButton).performClick()
        activity.camera(Activity.RESULT_OK, picture("document.png"))
        waitUntil("the preview") { activity.findViewById<View>(R.id.confirmButton).isShown }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.confirmationImage).visibility)

        // On the preview, R.id.button takes the photo again; the unreadable file then leads to the
        // retake screen instead of a preview.
        activity.findViewById<View>(R.id.button).performClick()
        activity.camera(Activity.RESULT_OK, picture("unreadable.jpg", readable = false))
        waitUntil("the retake screen") { activity.text(R.id.retakePhotoTitle) == "The photo could not be read" }

        activity.findViewById<View>(R.id.retakeButton).performClick()
        activity.camera(Activity.RESULT_OK, picture("document.png"))
        waitUntil("the preview again") { activity.findViewById<View>(R.id.confirmButton).isShown }

        activity.findViewById<View>(R.id.confirmButton).performClick()
        waitUntil("the selfie step") { activity.screen is IdVerificationSelfPhotoFragment }
        // The stored name is document.jpg although document.png was supplied, so the flow saves
        // the photo under a name and extension of its own.
        assertEquals("document.jpg", attachments("r2").idAttachment!!.name)
        // The progress view must be gone once the selfie step shows.
        assertEquals("no progress over the selfie step", View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    /**
     * Starts at the document step and swaps the selfie fragment in with commitNow, so the selfie
     * shutter exists at once and the document photo is skipped.
     */
    private fun selfie(reservationId: String, picture: File): IdVerificationActivity {
        val activity = flow(reservationId, IdVerificationFlowState.STEPS)
        waitUntil("the document step") { activity.findViewById<View>(R.id.shutterButton) != null }
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, IdVerificationSelfPhotoFragment()).commitNow()
        activity.findViewById<View>(R.id.selfieShutterButton).performClick()
        activity.camera(Activity.RESULT_OK, picture)
        return activity
    }

    @Test
    fun theSelfieIsStoredAndTheChecksPass() {
        val activity = selfie("r1", picture("selfie.png"))
        waitUntil("the result") { activity.text(R.id.result) == "Your ID is verified" }
        assertEquals("selfie.jpg", attachments("r1").selfieAttachment!!.name)
    }

    @Test
    fun aLastNameThatDoesNotMatchFailsTheChecks() {
        // Same selfie as the passing test; only the reservation differs, and r2's last name does
        // not match.
        val activity = selfie("r2", picture("selfie.png"))
        waitUntil("the result") { activity.text(R.id.result) == "Your ID could not be verified" }
    }

    @Test
    fun aFailedOrCancelledSelfieCaptureShowsItsError() {
        val activity = flow("r1", IdVerificationFlowState.STEPS)
        waitUntil("the document step") { activity.findViewById<View>(R.id.shutterButton) != null }
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, IdVerificationSelfPhotoFragment()).commitNow()
        activity.findViewById<View>(R.id.selfieShutterButton).performClick()
        // A capture that fails and returns no picture shows an error as a child of the selfie
        // fragment, which stays on screen.
        activity.camera(TakeIdPictureActivity.RESULT_FAILED)

        val selfieStep = activity.screen as IdVerificationSelfPhotoFragment
        waitUntil("the error") { selfieStep.childFragmentManager.fragments.any { it is IdVerificationErrorFragment } }
        assertEquals("Selfie failed", activity.text(R.id.title))

        // The error's action button starts the capture again, as camera checks. A cancelled
        // capture then shows a different message from a failed one.
        activity.findViewById<View>(R.id.button_action).performClick()
        activity.camera(Activity.RESULT_CANCELED)
        waitUntil("the cancelled capture's error") { activity.text(R.id.title) == "No photo was taken." }
    }
}
