package com.tornelia.icedroidplus.core.application;

import android.app.Application;
import android.content.Context;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import timber.log.Timber;

/**
 * The app: sends its logs to the system log, loads the texts and holds the mobile-key glue.
 */
public class IceApp extends Application {
    private IceAllatroGlue iceAllatroGlue;

    public static IceApp get(Context context) {
        return (IceApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        GlobalSettings.getInstance().load(this);
        IceDescriptions.load(this);
        iceAllatroGlue = new IceAllatroGlue(this);
    }

    public IceAllatroGlue getIceAllatroGlue() {
        return iceAllatroGlue;
    }
}
