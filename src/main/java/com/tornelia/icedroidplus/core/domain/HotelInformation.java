package com.tornelia.icedroidplus.core.domain;

/**
 * The hotel, as its services describe it.
 */
public class HotelInformation {
    private static final HotelInformation INSTANCE = new HotelInformation();

    private String logo;

    public static HotelInformation getInstance() {
        return INSTANCE;
    }

    /** The URL of the hotel's logo. */
    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
