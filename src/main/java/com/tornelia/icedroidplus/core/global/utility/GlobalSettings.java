package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;

import com.tornelia.icedroidplus.core.R;

import java.util.Locale;

/**
 * The app's global settings, from its settings resource (load), changeable while it runs.
 */
public class GlobalSettings {
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    private Locale locale = Locale.getDefault();
    private boolean inRoomDevice;
    private boolean dashboardEnabled;
    private boolean use24Hour;
    private boolean darkOnTimeout;
    private boolean globalUser;
    private String icsUrl = "";

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    public void load(Context context) {
        inRoomDevice = context.getResources().getBoolean(R.bool.in_room_device);
        dashboardEnabled = context.getResources().getBoolean(R.bool.dashboard_enabled);
        use24Hour = context.getResources().getBoolean(R.bool.use_24_hour_clock);
        darkOnTimeout = context.getResources().getBoolean(R.bool.dark_on_timeout);
        globalUser = context.getResources().getBoolean(R.bool.global_user);
        icsUrl = context.getString(R.string.ics_url);
    }

    /** The language and region texts, dates and times are shown in. */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** A tablet in a guest room (rather than a public one, which starts over at each stay). */
    public boolean isInRoomDevice() {
        return inRoomDevice;
    }

    public void setInRoomDevice(boolean inRoomDevice) {
        this.inRoomDevice = inRoomDevice;
    }

    public boolean getDashboardEnabled() {
        return dashboardEnabled;
    }

    public void setDashboardEnabled(boolean dashboardEnabled) {
        this.dashboardEnabled = dashboardEnabled;
    }

    public boolean is24Hour() {
        return use24Hour;
    }

    public void set24Hour(boolean use24Hour) {
        this.use24Hour = use24Hour;
    }

    /** The screen goes dark, rather than dim, when the tablet times out. */
    public boolean getDarkOnTimeout() {
        return darkOnTimeout;
    }

    public void setDarkOnTimeout(boolean darkOnTimeout) {
        this.darkOnTimeout = darkOnTimeout;
    }

    /** A user of the whole property, whose requests are kept on the device. */
    public boolean isGlobalUser() {
        return globalUser;
    }

    public void setGlobalUser(boolean globalUser) {
        this.globalUser = globalUser;
    }

    /** The hotel's services ("ICS"), ending with a slash. */
    public String getIcsUrl() {
        return icsUrl;
    }

    public void setIcsUrl(String icsUrl) {
        this.icsUrl = icsUrl;
    }
}
