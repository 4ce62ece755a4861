/*
 * State checks plus Completable steps; registration has two halves, startRegistration taking the
 * app install and finishRegistration a token string, the type
 * KeyCreatorApiClient.getDormakabaToken yields for an app install. Key queries and scanning then
 * go through getSdkWrapper's DormakabaSdkWrapper.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapper
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Completable

/**
 * Start, registration, BLE and destruction of the LEGIC SDK that holds the dormakaba keys.
 */
internal interface DormakabaSdkInitWrapper {
    fun isSdkStarted(): Boolean

    fun isRegisteredToBackend(): Boolean

    fun getSdkWrapper(): DormakabaSdkWrapper

    fun startSdk(): Completable

    fun startRegistration(appInstall: AllatroAppInstall): Completable

    fun finishRegistration(token: String): Completable

    fun activateBleInterface(): Completable

    fun checkIfBleIsSupported(): Completable

    fun destroy(): Completable
}
