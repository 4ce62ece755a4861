/*
 * Backs the document photo screen. evaluateImage decodes a picture file into a Bitmap on a
 * background thread and publishes success or failure through image. Navigation requests go out
 * separately through event, which takeDocumentBackSidePhoto sets.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import io.reactivex.disposables.CompositeDisposable
import kotlin.concurrent.thread

class IdVerificationDocumentPhotoViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val subscriptions = CompositeDisposable()

    private val mutablePreparedImage = MutableLiveData<ImageEvaluationResult>()
    val image: LiveData<ImageEvaluationResult> get() = mutablePreparedImage

    private val mutableEvent = MutableLiveData<Event<IdVerificationActivityEvent>>()
    val event: LiveData<Event<IdVerificationActivityEvent>> get() = mutableEvent

    fun takeDocumentBackSidePhoto() {
        // Assigning value must happen on the main thread, unlike the postValue calls in
        // evaluateImage.
        mutableEvent.value = Event(IdVerificationActivityEvent.DocumentBackSidePhotoScreen)
    }

    fun evaluateImage(path: String?) {
        // Null, empty or whitespace-only paths post an error at once, without starting a thread.
        if (path.isNullOrBlank()) {
            mutablePreparedImage.postValue(ImageEvaluationResult.ImageEvaluationError(IllegalArgumentException("Image path is empty")))
            return
        }
        // Decoding happens off the main thread; the result is posted to the LiveData
        thread {
            try {
                // decodeFile returns null instead of throwing when a file cannot be decoded, so
                // null is turned into an exception that reaches the same error branch.
                val bitmap = BitmapFactory.decodeFile(path)
                    ?: throw IllegalStateException("Unable to decode image")
                mutablePreparedImage.postValue(ImageEvaluationResult.RawImageEvaluationSuccess(bitmap))
            } catch (e: Exception) {
                mutablePreparedImage.postValue(ImageEvaluationResult.ImageEvaluationError(e))
            }
        }
    }

    sealed class IdVerificationActivityEvent {
        object DocumentBackSidePhotoScreen : IdVerificationActivityEvent()
    }

    /**
     * Results posted to image: the decoded Bitmap, or the Throwable that stopped decoding.
     */
    sealed class ImageEvaluationResult {
        data class RawImageEvaluationSuccess(val data: Bitmap) : ImageEvaluationResult()
        data class ImageEvaluationError(val error: Throwable) : ImageEvaluationResult()
    }

    override fun onCleared() {
        subscriptions.clear()
    }
}
