/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. See LegicMobileSdkManager.
 */
package com.legic.mobile.sdk.api.types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A key file deployed to the wallet, described by its meta data. */
public final class LegicNeonFile {
    private final Map<String, LegicNeonFileMetaValue> metaData = new LinkedHashMap<>();

    public LegicNeonFile(Map<String, String> meta) {
        for (Map.Entry<String, String> entry : meta.entrySet()) {
            metaData.put(entry.getKey(), new LegicNeonFileMetaValue(entry.getValue()));
        }
    }

    public Map<String, LegicNeonFileMetaValue> getMetaData() {
        return Collections.unmodifiableMap(metaData);
    }

    @Override
    public String toString() {
        return "LegicNeonFile" + metaData.keySet();
    }
}
