/*
 * The constructor registers this object with the LocationManager straight away, so updates can
 * arrive as soon as it exists. Each onLocationChanged call stores the new position in the public
 * location field and then forwards it to the receiver. getLocation can be called again to register
 * anew and refresh from the providers' last known positions. stopUsingGPS removes the
 * registration.
 */
package com.alrorix.poketracker.Service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alrorix.poketracker.Interface.LocationReceiver;

/**
 * Finds the phone's position through the GPS and network providers and tells the receiver of
 * each new fix. location stays null until there is a fix.
 */
public class GPSTracker implements LocationListener {

    /**
     * Milliseconds and metres, as requestLocationUpdates takes them: at most one update every 10
     * s, and only after 10 m of movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 10000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private final LocationReceiver mReceiver;
    private LocationManager locationManager;
    /**
     * True when at least one of the two providers was enabled at the last getLocation call.
     */
    private boolean canGetLocation = false;

    public Location location;

    public GPSTracker(Context context, LocationReceiver receiver) {
        mContext = context;
        mReceiver = receiver;
        getLocation();
    }

    /**
     * Listens to every enabled provider and takes the last fix they know, the GPS one first.
     * Returns null when no provider has a fix yet.
     */
    public Location getLocation() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Reset on each call so that it reflects the providers' current state.
        canGetLocation = false;
        try {
            // Network is read first and GPS second, so a GPS last-known position overwrites the
            // network one when both exist.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // A provider without a last position leaves location unchanged, so a value from an
                // earlier call or update survives.
                if (last != null)
                    location = last;
            }
        } catch (SecurityException e) {
            Log.e("GPSTracker", "No location permission", e);
        }
        return location;
    }

    public double getLatitude() {
        // Returns 0 before any location arrives, which callers can't tell apart from a real 0°
        // position; check location for null instead.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** Offers the system's location settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("GPS settings")
                .setMessage("GPS is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the system location-source settings; getLocation must be
                        // called again to notice a provider turned on there.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void stopUsingGPS() {
        // Removes this listener from every provider it was registered with; getLocation registers
        // it again.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The field is updated before the receiver runs, so getLatitude and getLongitude already
        // return the new values inside the callback.
        location = newLocation;
        mReceiver.onLocationChanged(newLocation);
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
}
