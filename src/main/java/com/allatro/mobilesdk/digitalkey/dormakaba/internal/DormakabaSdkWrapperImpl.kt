/*
 * Adapts the Legic mobile SDK to the Dormakaba key wrapper. Legic files are matched to a
 * reservation through their reservation-number metadata and dated by their timestamp metadata. A
 * per-reservation blacklist date from DormakabaBlacklistKeyManager hides files created at or
 * before that date, so a key counts only if it was created strictly later. Lock opening is handed
 * to one shared LockOpeningHelper, which is started with the first qualifying file and stopped for
 * every file of the reservation.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileState
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import org.threeten.bp.LocalDateTime

internal class DormakabaSdkWrapperImpl(
    private val dormakabaBlacklistKeyManager: DormakabaBlacklistKeyManager,
    private val legicSdk: LegicMobileSdkManager,
    private val logger: Logger
) : DormakabaSdkWrapper {

    /**
     * One helper, and so one result stream, is shared by every reservation this wrapper handles.
     */
    private val lockOpeningHelper = LockOpeningHelper(
        legicSdk = legicSdk,
        logger = logger
    )

    /**
     * Files without a timestamp are dropped first, so the !! in the map cannot hit null. An SDK
     * error gives an empty list, and a malformed timestamp fails the Single with the parse
     * exception.
     */
    override fun getKeyCreationDates(reservationId: String): Single<List<LocalDateTime>> {
        return Single.fromCallable {
            getNeonFilesByReservationId(reservationId)
                .filter { it.metaData.containsKey(META_KEY_CREATED_TIMESTAMP) }
                .map { getCreationDate(it)!! }
        }
    }

    /**
     * Completes with the deployed files once the SDK reports that synchronization is done. Because
     * of defer, each subscription gets its own subject and listener and triggers its own
     * synchronization.
     */
    private fun fetchNeonFiles(): Single<List<LegicNeonFile>> {
        return Single.defer {
            val subject = SingleSubject.create<List<LegicNeonFile>>()
            // Emits the deployed files once the backend synchronization has finished
            val syncListener = object : LegicMobileSdkSynchronizeEventListener {
                override fun synchronizationStartEvent() {
                    // nothing to do until synchronization completes
                }

                override fun synchronizationDoneEvent(status: LegicMobileSdkStatus) {
                    if (status.isSuccess) {
                        subject.onSuccess(legicSdk.getAllFilesWithState(LegicNeonFileState.DEPLOYED))
                    } else {
                        val error = IllegalStateException("Legic synchronization failed: $status")
                        logger.error("Failed to synchronize Dormakaba files", error)
                        subject.onError(error)
                    }
                }
            }
            // The listener is registered before the request so the done event cannot arrive while
            // nothing is listening.
            legicSdk.registerForSynchronizeEvents(syncListener)
            try {
                legicSdk.synchronizeWithBackend()
            } catch (exception: Exception) {
                // If the request itself throws, no done event will come, so the listener is
                // removed here and the exception fails the Single.
                legicSdk.unregisterForSynchronizeEvents(syncListener)
                throw exception
            }
            // Unregisters on success, failure and disposal, so each listener serves one
            // synchronization.
            subject.doFinally {
                legicSdk.unregisterForSynchronizeEvents(syncListener)
            }
        }
    }

    /**
     * When no blacklist date exists, LocalDateTime.MIN is the cutoff, so any file with a timestamp
     * matches. Example: with a cutoff of 10:00, a file stamped 10:00 gives isAfter false and does
     * not count, while 10:01 counts. A missing timestamp gives null and then false.
     */
    override fun isThereKeyForReservation(reservationId: String, fetchFromServer: Boolean): Single<Boolean> =
        dormakabaBlacklistKeyManager.getBlacklistKeyDate(reservationId)
            .toSingle(LocalDateTime.MIN)
            .flatMap { blackListedDateTime ->
                Single.defer {
                    // Only with fetchFromServer does the answer wait for a backend sync. Otherwise
                    // it reads the SDK's current deployed files.
                    if (fetchFromServer) {
                        fetchNeonFiles()
                    } else {
                        Single.just(legicSdk.getAllFilesWithState(LegicNeonFileState.DEPLOYED))
                    }
                }.map { legicFiles ->
                    legicFiles.any { neonFile ->
                        neonFile.metaData[META_KEY_RESERVATION_NUMBER]?.stringValue == reservationId &&
                            getCreationDate(neonFile)?.isAfter(blackListedDateTime) ?: false
                    }
                }
            }

    /**
     * Candidates come from all SDK files in any state, not only deployed ones. If no file is newer
     * than the blacklist date, first throws NoSuchElementException and the Observable errors
     * before the helper is started.
     */
    override fun startScanning(reservationId: String): Observable<OpeningResult> {
        return dormakabaBlacklistKeyManager.getBlacklistKeyDate(reservationId)
            .toSingle(LocalDateTime.MIN)
            .map { blackListedDateTime ->
                getNeonFilesByReservationId(reservationId).first { neonFile ->
                    getCreationDate(neonFile)?.isAfter(blackListedDateTime) ?: false
                }
            }
            .flatMapObservable { legicFile ->
                logger.info("Start Dormakaba lock scanning with Legic file: ${legicFile.extractLegicFileMetaStrings()}")
                lockOpeningHelper.startScanning(legicFile)
            }
    }

    /**
     * Stops every file of the reservation. A failure on one file is logged and the loop goes on
     * with the next.
     */
    override fun stopScanning(reservationId: String) {
        getNeonFilesByReservationId(reservationId).forEach { legicFile ->
            logger.info("Stop Dormakaba lock scanning for Legic file: ${legicFile.extractLegicFileMetaStrings()}")
            try {
                lockOpeningHelper.stopScanning(legicFile)
            } catch (exception: LegicMobileSdkException) {
                logger.error("Failed to stop file scanning", exception)
            }
        }
    }

    /**
     * Builds one key = value line per metadata entry, used in the scan log messages.
     */
    private fun LegicNeonFile.extractLegicFileMetaStrings(): String {
        return metaData.map { (key, value) ->
            "$key = ${value.stringValue}"
        }.joinToString(separator = "\n")
    }

    /**
     * Returns null when the timestamp key is absent. A present but malformed value throws from
     * parse instead.
     */
    private fun getCreationDate(legicFile: LegicNeonFile): LocalDateTime? {
        if (!legicFile.metaData.containsKey(META_KEY_CREATED_TIMESTAMP)) return null
        return LocalDateTime.parse(
            legicFile.metaData[META_KEY_CREATED_TIMESTAMP]!!.stringValue,
            Utils.KEY_DATE_FORMATTER
        )
    }

    /**
     * An SDK exception is logged and turned into an empty list, so callers see no files rather
     * than an error.
     */
    private fun getNeonFilesByReservationId(reservationId: String): List<LegicNeonFile> {
        return try {
            legicSdk.allFiles.filter {
                it.metaData.containsKey(META_KEY_RESERVATION_NUMBER) &&
                        it.metaData[META_KEY_RESERVATION_NUMBER]?.stringValue == reservationId
            }
        } catch (exception: LegicMobileSdkException) {
            logger.error("Failed to get list of Dormakaba files", exception)
            emptyList()
        }
    }

    companion object {
        private const val META_KEY_RESERVATION_NUMBER = "ReservationNumber"
        private const val META_KEY_CREATED_TIMESTAMP = "TimeStampUTC"
    }
}
