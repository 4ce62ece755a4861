/*
 * Tests the initializer against a LegicMobileSdkManager instance whose started, registered and BLE
 * states the test reads directly. Both schedulers are trampoline, so initialize and destroy run on
 * the calling thread and blockingAwait returns only once the work is done. The client from
 * apiClient records every app install it is asked a token for, and that count shows whether
 * registration ran.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.TestLogger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitWrapperImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitializerImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.RfInterface
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DormakabaSdkInitializerImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val legic = LegicMobileSdkManager()
    private val logger = TestLogger()
    private val initializer = DormakabaSdkInitializerImpl(
        DormakabaSdkInitWrapperImpl(
            DormakabaBlacklistKeyManager(context),
            legic,
            DormakabaSettings("42", "wallet-user", "wallet-password", "legic-server"),
            logger
        ),
        logger,
        LockSdkDestroyPersister(context),
        Schedulers.trampoline(),
        Schedulers.trampoline()
    )
    private val appInstall = AllatroAppInstall(userId = "U1", appInstallId = "7")

    /**
     * Returns the given token for every request; the refusal test passes an empty token and
     * expects initialize to fail.
     */
    private fun apiClient(token: String) = object : KeyCreatorApiClient {
        val asked = mutableListOf<AllatroAppInstall>()
        override fun getDormakabaToken(appInstall: AllatroAppInstall): Single<String> {
            asked += appInstall
            return Single.just(token)
        }
    }

    @Test
    fun initializeStartsRegistersWithTheTokenAndActivatesBle() {
        val client = apiClient("token-7")

        // One initialize must start the manager, register it with the backend, turn on BLE and ask
        // for a token exactly once, for this app install.
        initializer.initialize(client, appInstall).blockingAwait()

        assertTrue(legic.isStarted)
        assertTrue(legic.isRegisteredToBackend)
        assertTrue(legic.isRfInterfaceActive(RfInterface.BLE))
        assertEquals(listOf(appInstall), client.asked)

        // The second initialize skips registration, so the count of token requests stays at 1.
        initializer.initialize(client, appInstall).blockingAwait()
        assertEquals("a registered SDK is not registered again", 1, client.asked.size)
    }

    @Test
    fun destroyUnregistersAndTheNextInitializeRegistersAgain() {
        val client = apiClient("token-7")
        initializer.initialize(client, appInstall).blockingAwait()

        // destroy unregisters; a second destroy, with nothing registered, must fail with
        // DormakabaSdkError.
        initializer.destroy().blockingAwait()
        assertFalse(legic.isRegisteredToBackend)
        initializer.destroy().test().assertError(DormakabaSdkError::class.java)

        // Initializing after destroy registers again, so a second token request is made and the
        // count reaches 2.
        initializer.initialize(client, appInstall).blockingAwait()
        assertTrue(legic.isRegisteredToBackend)
        assertEquals(2, client.asked.size)
    }

    @Test
    fun aRefusedRegistrationFailsTheInitialization() {
        // With an empty token the registration is refused, and initialize fails with
        // DormakabaSdkError, leaving neither the registration nor BLE active, so BLE is turned on
        // only after a registration succeeds.
        initializer.initialize(apiClient(""), appInstall).test().assertError(DormakabaSdkError::class.java)

        assertFalse(legic.isRegisteredToBackend)
        assertFalse(legic.isRfInterfaceActive(RfInterface.BLE))
    }
}
