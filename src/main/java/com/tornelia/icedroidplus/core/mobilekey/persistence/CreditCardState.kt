package com.tornelia.icedroidplus.core.mobilekey.persistence

/**
 * Whether check-in needs a card, and the card the guest entered when there is one.
 */
sealed class CreditCardState {
    object NotRequired : CreditCardState()
    object CcIsNotOnFileAndManualEntryDenied : CreditCardState()
    object CcIsOnFileAndManualEntryDenied : CreditCardState()
    object CcIsNotOnFileAndManualEntryAllowed : CreditCardState()
    object CcIsOnFileAndManualEntryAllowed : CreditCardState()

    /**
     * replacedCcOnFile: the hotel had a card on file that this one replaces.
     */
    data class ManualCcEntryIsSet(
        val cardToken: String,
        val last4Digits: String,
        val first6Digits: String,
        val cardType: String,
        val expirationMonth: Int,
        val expirationYear: Int,
        val replacedCcOnFile: Boolean
    ) : CreditCardState()
}

enum class IdVerificationState {
    NOT_VERIFIED,
    DOCUMENTS_CAPTURED,
    VERIFIED
}
