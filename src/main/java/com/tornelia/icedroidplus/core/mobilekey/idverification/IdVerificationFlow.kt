package com.tornelia.icedroidplus.core.mobilekey.idverification

/**
 * The ID verification's host, as its steps use it.
 */
interface IdVerificationFlow {
    /** The photos are taken by the steps themselves (the system camera), not by a vendor SDK. */
    val shouldUseAcuant: Boolean

    fun showProgress(show: Boolean, text: String? = null)
}
