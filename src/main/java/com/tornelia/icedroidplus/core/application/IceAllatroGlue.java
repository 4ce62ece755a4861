/*
 * Builds, once per app, the objects the mobile-key flow needs: a Room database whose three DAOs
 * back the key-flow state persister, a logger that passes the SDK's log to the app's, and the SDK.
 * The SDK is created from the saved or default settings when its Single is first subscribed, and
 * is then cached. It takes its credentials from getCredentialsProvider, which reads the same
 * settings on its first call.
 */
package com.tornelia.icedroidplus.core.application;

import android.content.Context;

import androidx.room.Room;

import com.allatro.android.logger.Logger;
import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.AllatroMobileSdk;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.tornelia.icedroidplus.core.global.utility.IceAllatroLogger;
import com.tornelia.icedroidplus.core.mobilekey.KeyValuePersister;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersisterImpl;
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.MobileKeyDatabase;

import io.reactivex.Single;

/**
 * Joins the app to the mobile-key SDK: the SDK itself, built once from the app's settings (the
 * back end's URL and the OAuth client id), the guest's credentials, the SDK's logger and the key
 * flow's stored state.
 */
public class IceAllatroGlue {
    private final Context context;
    private final Logger logger = new IceAllatroLogger();
    private final AllatroSdkParamsPersister allatroSdkParamsPersister;
    private final MobileKeyFlowStatePersister mobileKeyStatePersister;
    private final Single<AllatroMobileSdkWithRx> sdk;
    private AllatroSdkCredentialsProvider credentialsProvider;

    public IceAllatroGlue(Context context) {
        // The application context is kept so that the SDK, the database and the providers never
        // hold on to an Activity that was passed in.
        this.context = context.getApplicationContext();
        allatroSdkParamsPersister = new AllatroSdkParamsPersister(this.context);
        MobileKeyDatabase database = Room.databaseBuilder(this.context, MobileKeyDatabase.class, "mobile_key.db").build();
        mobileKeyStatePersister = new MobileKeyFlowStatePersisterImpl(
                new KeyValuePersister(this.context),
                database.reservationDao(),
                database.reservationMetaDao(),
                database.reservationNotificationDao());
        // cache() gives every subscriber the same SDK, built from the settings read at the first
        // subscription, so settings saved later do not change it. A failed creation is cached as
        // an error in the same way.
        sdk = allatroSdkParamsPersister.getAllatroSdkParams()
                .map(params -> (AllatroMobileSdkWithRx) AllatroMobileSdk.create(
                        this.context, params.getKcsBaseUrl(), getCredentialsProvider(), logger))
                .cache();
    }

    public Single<AllatroMobileSdkWithRx> getSdk() {
        return sdk;
    }

    /**
     * Made on first use from the settings of that moment, like the SDK.
     */
    public synchronized AllatroSdkCredentialsProvider getCredentialsProvider() {
        if (credentialsProvider == null) {
            // blockingGet reads the settings on the caller's thread. Because the method is
            // synchronized, concurrent first calls build a single provider.
            AllatroSdkParams params = allatroSdkParamsPersister.getAllatroSdkParams().blockingGet();
            credentialsProvider = new AllatroBaseCredentialsProvider(context, params.getKcsBaseUrl(), params.getOAuthClientId());
        }
        return credentialsProvider;
    }

    public Logger getLogger() {
        return logger;
    }

    public MobileKeyFlowStatePersister getMobileKeyStatePersister() {
        return mobileKeyStatePersister;
    }

    public AllatroSdkParamsPersister getAllatroSdkParamsPersister() {
        return allatroSdkParamsPersister;
    }
}
