/*
 * Runs one lock-opening session through the Legic SDK and reports outcomes on a shared relay.
 * Subscribing to startScanning's result registers this object for file and reader events and
 * activates the file as the project default, after which the SDK drives the reader callbacks. A
 * read-file event answers the reader with the open-lock LC message, and the reader's LC message
 * reply is turned into SUCCESS or FAILURE. Unsubscribing neither deactivates the file nor removes
 * the listeners; only stopScanning does that.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.utils.BLEDataHandler
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.RfInterface
import io.reactivex.Observable

internal class LockOpeningHelper(
    private val legicSdk: LegicMobileSdkManager,
    private val logger: Logger
) : LegicNeonFileEventListener, LegicReaderEventListener {

    /**
     * A PublishRelay never completes or errors and keeps no history, so a subscriber sees only
     * results emitted while subscribed, possibly several per scan.
     */
    private val openingResult: Relay<OpeningResult> = PublishRelay.create()

    fun startScanning(legicFile: LegicNeonFile): Observable<OpeningResult> {
        // This runs again for each new subscription, repeating registration and activation every
        // time.
        return openingResult.doOnSubscribe {
            legicSdk.registerForFileEvents(this)
            legicSdk.registerForReaderEvents(this)
            legicSdk.activateFile(legicFile)
            legicSdk.setDefault(
                legicFile,
                LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT,
                true
            )
        }
    }

    /**
     * Unregisters this object from all SDK events, so results stop for every file, not just
     * legicFile. SDK exceptions reach the caller.
     */
    fun stopScanning(legicFile: LegicNeonFile) {
        legicSdk.deactivateFile(legicFile)
        legicSdk.unregisterAnyEvents(this)
    }

    override fun readerReadFileEvent(legicNeonFile: LegicNeonFile, rfInterface: RfInterface) {
        logger.info("Reader read Event on file  $legicNeonFile on interface $rfInterface")
        try {
            // The reply goes out on the same RF interface the reader used, protected with the file
            // keys. A send failure emits FAILURE because no reader reply will follow.
            legicSdk.sendLcMessage(
                OPEN_LOCK_MESSAGE,
                LcMessageMode.ENCRYPTED_MACED_FILE_KEYS,
                rfInterface
            )
        } catch (exception: LegicMobileSdkException) {
            logger.error("Failed to send OpenLock message", exception)
            openingResult.accept(OpeningResult.FAILURE)
        }
    }

    override fun readerWriteFileEvent(legicNeonFile: LegicNeonFile, rfInterface: RfInterface) {
        logger.info("Reader write Event on file  $legicNeonFile on interface $rfInterface")
    }

    override fun readerLcMessageEvent(
        data: ByteArray,
        mode: LcMessageMode,
        rfInterface: RfInterface
    ) {
        logger.info("LC message event data: ${Utils.dataToByteString(data)} mode: $mode on interface $rfInterface")
        // Any reply that BLEDataHandler does not read as granting access emits FAILURE, and the
        // handler's error code is logged.
        BLEDataHandler(data).run {
            if (isAccessGranted()) {
                openingResult.accept(OpeningResult.SUCCESS)
            } else {
                logger.info("Unlock error code: $errorCode")
                openingResult.accept(OpeningResult.FAILURE)
            }
        }
    }

    override fun readerLcMessagePollingEvent(lcMessageMode: LcMessageMode, rfInterface: RfInterface) {
        logger.info("LC message polling event, mode: $lcMessageMode on interface $rfInterface")
    }

    override fun readerConnectEvent(
        identifier: Long,
        mode: LegicMobileSdkFileAddressingMode,
        readerType: Int,
        rfInterface: RfInterface
    ) {
        logger.info("Reader connect event, id : $identifier/$mode Reader Type: $readerType interface:$rfInterface")
    }

    /**
     * Backend file events need no action here; these overrides exist because the class implements
     * LegicNeonFileEventListener.
     */
    override fun backendFileChangedEvent(legicNeonFile: LegicNeonFile) {
        // do nothing
    }

    override fun backendRequestAddFileDoneEvent(legicMobileSdkStatus: LegicMobileSdkStatus) {
        // do nothing
    }

    override fun backendRequestRemoveFileDoneEvent(legicMobileSdkStatus: LegicMobileSdkStatus) {
        // do nothing
    }

    companion object {
        /**
         * Payload sent to the reader on every read-file event.
         */
        private val OPEN_LOCK_MESSAGE = byteArrayOf(0, 1, 1)
    }
}
