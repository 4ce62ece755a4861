package com.tornelia.icedroidplus.core.global.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's location, through the platform's LocationManager.
 */
public class IceLocationManager {
    private static final IceLocationManager INSTANCE = new IceLocationManager();
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface OnLocationRetrievedListener {
        void locationRetrieved(Location location);
    }

    /** Gets locations until one passes the filter. */
    public abstract static class FilteringLocationListener implements OnLocationRetrievedListener {
        public abstract boolean filter(Location location);
    }

    public interface LocationSettingsCallback {
        void locationEnablingError(Throwable throwable);
    }

    public static IceLocationManager getInstance() {
        return INSTANCE;
    }

    /** Whether a location provider is on; with onlyGps, the GPS provider itself. */
    public boolean isLocationEnabledInDevice(Context context, boolean onlyGps) {
        LocationManager manager = locationManager(context);
        if (onlyGps) {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the most recent last known location to the listener; false (and no call) when there is
     * none or the location permission is missing.
     */
    @SuppressLint("MissingPermission")
    public boolean getLastKnownLocation(Context context, OnLocationRetrievedListener listener) {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location location = locationManager(context).getLastKnownLocation(provider);
                if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        if (best == null) {
            return false;
        }
        listener.locationRetrieved(best);
        return true;
    }

    /**
     * Listens for new locations until one passes the listener's filter, then hands it over; false
     * when no enabled provider can be asked or the permission is missing.
     */
    @SuppressLint("MissingPermission")
    public boolean getLocation(Context context, FilteringLocationListener listener) {
        LocationManager manager = locationManager(context);
        LocationListener updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listener.filter(location)) {
                    manager.removeUpdates(this);
                    listener.locationRetrieved(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        boolean requested = false;
        try {
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(updates);
            return false;
        }
        return requested;
    }

    /**
     * The platform has no dialog that turns location on for the user, so unless it is on already
     * the callback is told, and the caller opens the location settings.
     */
    public static void requestEnableLocationService(Activity activity, int requestCode, LocationSettingsCallback callback) {
        if (!INSTANCE.isLocationEnabledInDevice(activity, false)) {
            callback.locationEnablingError(new IllegalStateException("Location services are off"));
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
