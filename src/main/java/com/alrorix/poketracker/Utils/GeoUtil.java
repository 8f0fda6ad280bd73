/*
 * Wraps Android Geocoder lookups: forward from address text, and reverse from a Location or a
 * LatLng. Each method asks for up to five matches but returns only the first. It returns null when
 * the list is null or empty, or when an IOException occurs, which is printed and not rethrown. A
 * new Geocoder is built for each call from the stored context.
 */
package com.alrorix.poketracker.Utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GeoUtil {

    Context mContext;

    public GeoUtil(Context context)
    {
        mContext = context;
    }

    public Address getAddressFromString(String strAddress) {
        Geocoder mGeocoder = new Geocoder(mContext);
        Address mAddress = null;
        try {
            // The limit is five results, but only index 0 is used.
            List<Address> addressList = mGeocoder.getFromLocationName(strAddress, 5);
            // An empty list leaves mAddress at its initial null, so every failure path ends in
            // null.
            if (addressList == null) mAddress = null;
            else if (addressList.size() >= 1) mAddress = addressList.get(0);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return mAddress;
    }

    public Address getAddressFromLocation(Location mLocation){
        Geocoder mGeocoder = new Geocoder(mContext);
        Address mAddress = null;
        try {
            // Reverse lookup from the Location's latitude and longitude, with the same
            // first-of-five and null rules as the forward lookup.
            List<Address> addressList = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 5);
            if (addressList == null) mAddress = null;
            else if (addressList.size() > 0) mAddress = addressList.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mAddress;
    }

    public Address getAddressFromLatLng(LatLng mLatLong){
        Geocoder mGeocoder = new Geocoder(mContext);
        Address mAddress = null;
        try {
            // Same lookup as getAddressFromLocation, taking the coordinates from a maps LatLng
            // instead.
            List<Address> addressList = mGeocoder.getFromLocation(mLatLong.latitude, mLatLong.longitude, 5);
            if(addressList != null && addressList.size() > 0)
                mAddress = addressList.get(0);
            else mAddress = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mAddress;
    }
}
