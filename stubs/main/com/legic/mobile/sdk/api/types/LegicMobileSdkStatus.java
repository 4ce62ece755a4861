/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. See LegicMobileSdkManager.
 */
package com.legic.mobile.sdk.api.types;

/** The outcome of an SDK operation reported to a listener. */
public final class LegicMobileSdkStatus {
    private final boolean success;
    private final String reason;

    public LegicMobileSdkStatus(boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return success ? "OK" : "ERROR: " + reason;
    }
}
