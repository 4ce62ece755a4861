package com.tornelia.icedroidplus.core.mobilekey.idverification.persister

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File

/**
 * Where a reservation's ID verification stands, and the photos it took, kept on the device.
 */
class IdVerificationFlowStatePersister(private val context: Context, private val reservationId: String) {
    private val preferences = context.getSharedPreferences("id_verification_flow", Context.MODE_PRIVATE)

    enum class IdVerificationFlowState {
        NOT_STARTED,
        STEPS,
        SCANNING_IN_PROGRESS,
        RESULT_SUCCESS,
        RESULT_FAIL
    }

    fun getState(): Single<IdVerificationFlowState> = Single.fromCallable {
        IdVerificationFlowState.valueOf(preferences.getString(reservationId, null) ?: IdVerificationFlowState.NOT_STARTED.name)
    }

    fun saveState(state: IdVerificationFlowState) = preferences.edit().putString(reservationId, state.name).apply()

    /** The folder the reservation's photos are kept in. */
    fun photosDir(): File = photosDir(reservationId)

    /** Removes the photos of a reservation and forgets its verification. */
    fun deleteReservationFiles(reservationId: String): Completable = Completable.fromAction {
        photosDir(reservationId).deleteRecursively()
        preferences.edit().remove(reservationId).apply()
    }

    private fun photosDir(reservationId: String) = File(context.filesDir, "id_verification/$reservationId")
}
