package com.tornelia.icedroidplus.core.mobilekey

/**
 * Where the phone key flow stands; stored by ordinal, so new states go at the end.
 */
enum class MobileKeyFlowState {
    LANDING
}
