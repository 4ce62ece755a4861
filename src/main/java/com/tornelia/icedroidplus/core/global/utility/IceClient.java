package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client for its own calls to the back ends.
 */
public class IceClient {
    public final OkHttpClient mDefaultClient;

    public IceClient(Context context) {
        mDefaultClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
