/*
 * A Robolectric shadow of Geocoder that answers name lookups from the static PLACES table. An
 * exact, case-sensitive name match gives a list with one Address at the stored point; any other
 * name gives an empty list, never null. maxResults is ignored, since at most one result exists.
 */
package com.alrorix.poketracker;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's geocoder service (Robolectric's own doesn't answer getFromLocationName on SDK 35):
 * answers from the places a run or test puts in PLACES, name to {latitude, longitude}.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderTable {

    /**
     * Static, so entries put by one test remain for later tests until removed.
     */
    public static final Map<String, double[]> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        // The name must match a key exactly; it is not trimmed or case-folded.
        double[] place = PLACES.get(name);
        if (place != null) {
            // Only latitude and longitude are set; the address has no lines or other fields.
            Address address = new Address(Locale.ENGLISH);
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
