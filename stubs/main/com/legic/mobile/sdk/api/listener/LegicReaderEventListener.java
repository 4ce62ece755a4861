/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. See LegicMobileSdkManager.
 */
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.RfInterface;

/** Events of a lock (reader) near the phone. */
public interface LegicReaderEventListener {
    void readerReadFileEvent(LegicNeonFile file, RfInterface rfInterface);

    void readerWriteFileEvent(LegicNeonFile file, RfInterface rfInterface);

    void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface);

    void readerConnectEvent(long identifier, LegicMobileSdkFileAddressingMode mode, int readerType,
            RfInterface rfInterface);
}
