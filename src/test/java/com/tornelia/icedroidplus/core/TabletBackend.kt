package com.tornelia.icedroidplus.core

import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.utility.Session

/**
 * The tablet app against the stand-in's hotel services, with the room's session loaded.
 */
fun tabletBackend(): AppBackend {
    val backend = AppBackend()
    GlobalSettings.getInstance().load(backend.app)
    GlobalSettings.getInstance().icsUrl = backend.server.url + "/ics/"
    AdvertisingInfo.advertisings = listOf()
    GuestUserInfo.getInstance().guestUserId = "null"
    Session.load().join()
    return backend
}
