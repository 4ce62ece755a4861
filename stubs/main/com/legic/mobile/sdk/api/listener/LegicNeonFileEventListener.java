/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. See LegicMobileSdkManager.
 */
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;

public interface LegicNeonFileEventListener {
    void backendFileChangedEvent(LegicNeonFile file);

    void backendRequestAddFileDoneEvent(LegicMobileSdkStatus status);

    void backendRequestRemoveFileDoneEvent(LegicMobileSdkStatus status);
}
