package com.allatro.mobilesdk.digitalkey

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Single

/**
 * What a vendor SDK's registration asks of the back end.
 */
interface KeyCreatorApiClient {
    /**
     * The token that registers this app install with the dormakaba (LEGIC) back end.
     */
    fun getDormakabaToken(appInstall: AllatroAppInstall): Single<String>
}
