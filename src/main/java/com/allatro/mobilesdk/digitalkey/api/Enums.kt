package com.allatro.mobilesdk.digitalkey.api

enum class IdVerificationRequirement {
    NOT_REQUIRED,
    CAPTURE,
    VALIDATE_INCODE
}

enum class AllatroCreditCardRequirement {
    NOT_REQUIRED,
    CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED,
    CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
    CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
    CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED
}

/**
 * NONE: the location names no lock; UNSUPPORTED: a lock the SDK does not know.
 */
enum class AllatroReservationKeyType {
    NONE,
    UNSUPPORTED,
    ASSA_ABLOY,
    SALTO,
    HAFELE,
    DORMAKABA,
    MIWA,
    ONITY,
    OPEN_KEY
}

enum class AllatroReservationState {
    PENDING,
    RESERVED,
    PRE_CHECKED_IN,
    CHECKED_IN,
    CHECKED_OUT,
    ARCHIVED,
    CANCELED
}

/**
 * The state of a server task (check-in, check-out or an ID match) as the app follows it.
 */
enum class TaskState {
    NOT_STARTED,
    IN_PROGRESS,
    IN_PROGRESS_FOR_LONG_TIME,
    SUCCESS,
    ERROR
}
