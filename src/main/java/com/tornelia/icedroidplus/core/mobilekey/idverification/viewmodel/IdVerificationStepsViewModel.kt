/*
 * Writes the document bitmap and a copy of the selfie into the reservation's photos folder and
 * records each as an attachment through the mobile key persister. It then runs both backend checks
 * and saves the outcome in the flow state. The store functions return cold flows on
 * Dispatchers.IO, so nothing is written until a caller collects them. The selfie must be stored
 * before setFromDocument(false), because runChecks needs selfiePath. The activity observes
 * selfieStep and finished to switch fragments.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister.IdVerificationFlowState
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.impl.IdVerificationBackendImpl
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * The steps of one reservation's ID verification (the activity's reservation): the document's
 * photo, then the selfie, both kept as the reservation's check-in attachments, then the checks.
 */
class IdVerificationStepsViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * The handle holds the activity's intent extras; the !! throws when the reservation ID is
     * missing.
     */
    private val reservationId: String = handle[IdVerificationActivity.EXTRA_RESERVATION_ID]!!
    private val flowState = IdVerificationFlowStatePersister(application, reservationId)
    private val persister = IceApp.get(application).iceAllatroGlue.mobileKeyStatePersister
    private val subscriptions = CompositeDisposable()
    /**
     * Set only by storeCapturedSelfie and kept in memory, not in the handle, so a new instance
     * starts with null.
     */
    private var selfiePath: String? = null
    private val backend: IdVerificationBackend = IdVerificationBackendImpl(application)

    /** True once the document is stored and the selfie is next. */
    private val mutableSelfieStep = MutableLiveData(false)
    val selfieStep: LiveData<Boolean> get() = mutableSelfieStep

    private val mutableFinished = MutableLiveData(false)
    val finished: LiveData<Boolean> get() = mutableFinished

    fun storeCapturedDocument(bitmap: Bitmap): Flow<String> = store("document.jpg") { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // blockingAwait is acceptable here because flowOn runs this block on an IO thread.
        persister.saveIdDocumentAttachment(reservationId, attachment(file)).blockingAwait()
    }

    fun storeCapturedSelfie(path: String): Flow<String> = store("selfie.jpg") { file ->
        File(path).copyTo(file, overwrite = true)
        persister.saveSelfieFileAttachment(reservationId, attachment(file)).blockingAwait()
        selfiePath = file.path
    }

    private fun store(name: String, write: (File) -> Unit): Flow<String> = flow {
        // For reservation "r1" this gives filesDir/id_verification/r1/document.jpg; mkdirs runs on
        // each store, and the path is emitted only after the write succeeds.
        val file = File(flowState.photosDir().apply { mkdirs() }, name)
        write(file)
        emit(file.path)
    }.flowOn(Dispatchers.IO)

    private fun attachment(file: File) = ReservationCapturedIdAttachment(Uri.fromFile(file), "image/jpeg")

    /** After the document, the selfie; after the selfie, the checks. */
    fun setFromDocument(fromDocument: Boolean) {
        // true moves the flow to the selfie; false starts the checks.
        if (fromDocument) {
            mutableSelfieStep.value = true
        } else {
            runChecks()
        }
    }

    /** Both the last name and the selfie must match for the verification to pass. */
    private fun runChecks() {
        // Saved first, so the result panel shows the in-progress state while the checks run.
        flowState.saveState(IdVerificationFlowState.SCANNING_IN_PROGRESS)
        // setValue requires the main thread; the second signal comes from an IO thread and
        // therefore uses postValue.
        mutableFinished.value = true
        Single.zip(
            backend.checkLastNameAcuant(reservationId, reservationId),
            backend.matchSelfieWithDocument(reservationId, selfiePath!!)
        ) { document, selfie -> document.status == Status.EVERYTHING_OK && selfie.isMatch }
            .onErrorReturnItem(false)
            .subscribeOn(Schedulers.io())
            .subscribe { passed ->
                flowState.saveState(if (passed) IdVerificationFlowState.RESULT_SUCCESS else IdVerificationFlowState.RESULT_FAIL)
                mutableFinished.postValue(true)
            }
            .addTo(subscriptions)
    }

    /**
     * Disposing drops checks still pending, and their result is never saved.
     */
    override fun onCleared() = subscriptions.dispose()
}
