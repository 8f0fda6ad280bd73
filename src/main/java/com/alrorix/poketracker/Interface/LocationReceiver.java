/*
 * Callback through which GPSTracker passes on each new location it receives.
 */
package com.alrorix.poketracker.Interface;

import android.location.Location;

public interface LocationReceiver {
    void onLocationChanged(Location location);
}
