package com.tornelia.icedroidplus.core.global.utility;

import java.util.Locale;

/**
 * The app's global settings.
 */
public class GlobalSettings {
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    private Locale locale = Locale.getDefault();

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    /** The language and region texts, dates and times are shown in. */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
