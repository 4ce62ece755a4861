/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. See LegicMobileSdkManager.
 */
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;

public interface LegicMobileSdkSynchronizeEventListener {
    void synchronizationStartEvent();

    void synchronizationDoneEvent(LegicMobileSdkStatus status);
}
