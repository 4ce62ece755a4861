package com.tornelia.icedroidplus.core.global.domain;

/**
 * The answer of one of the hotel's web services: its HTTP status and body.
 */
public class ServiceResponse {
    public final int mStatus;
    public final String mResponse;

    public ServiceResponse(int status, String response) {
        mStatus = status;
        mResponse = response;
    }

    public boolean success() {
        return mStatus >= 200 && mStatus < 300;
    }
}
