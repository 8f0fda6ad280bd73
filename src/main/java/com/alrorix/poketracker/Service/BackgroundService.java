/*
 * Background service that polls on a 50 s timer driven by a main-thread Handler. Each tick
 * rebuilds GPSTracker while it has no fix. Every third tick it sends a scan request for the
 * current position. Whenever MapsActivity is not active, it fetches the nearby list on a new
 * thread. For that list it drops suppressed kinds, saves the rest to Firebase under "pokemon" and
 * posts one summary notification. Position is read by polling the tracker, since onLocationChanged
 * does nothing. onDestroy stops the timer and the GPS tracker.
 */
package com.alrorix.poketracker.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.alrorix.poketracker.Interface.LocationReceiver;
import com.alrorix.poketracker.Interface.PokemonReceiver;
import com.alrorix.poketracker.Interface.ScanReceiver;
import com.alrorix.poketracker.MapsActivity;
import com.alrorix.poketracker.Object.Pokemon;
import com.alrorix.poketracker.Object.Scan;
import com.alrorix.poketracker.PokemonData.DataHelper;
import com.alrorix.poketracker.R;
import com.alrorix.poketracker.Utils.NotificationUtil;
import com.alrorix.poketracker.Utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BackgroundService extends Service implements LocationReceiver {

    public Context context = this;

    public Handler handler = null;
    public static Runnable runnable = null;
    public GPSTracker oGPSTracker= null;

    private int iScannerCounter = 0;
    /**
     * A scan runs once the counter exceeds this value: ticks 1, 2 and 3 raise the counter to 3, so
     * the first scan comes about 150 s after start and the counter then restarts from 0.
     */
    private int iScanAfter = 2;
    private SharedPrefUtil mSharedPrefs;
    private List<String> oFilteredNotifications = null;
    private DatabaseReference myDatabaseRef;
    private FirebaseDatabase database;

    /**
     * Puts delim only between elements, so ["2x A", "B"] with ", " gives "2x A, B", and an empty
     * list gives "". Each element is written with toString().
     */
    public static String join(List<?> col, String delim) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> iter = col.iterator();
        if (iter.hasNext())
            sb.append(iter.next().toString());
        while (iter.hasNext()) {
            sb.append(delim);
            sb.append(iter.next().toString());
        }
        return sb.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        oGPSTracker = new GPSTracker(this, this);
        mSharedPrefs = new SharedPrefUtil(this);
        database = FirebaseDatabase.getInstance();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                iScannerCounter++;

                // A new tracker is made on every tick until one reports a location.
                if (oGPSTracker == null || oGPSTracker.location == null) oGPSTracker = new GPSTracker(BackgroundService.this, BackgroundService.this);

                if (iScannerCounter > iScanAfter) {
                    ScanPokemon(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));

                    iScannerCounter = 0;
                }

                // MapsActivity.active is checked here and again inside the callback, since it can
                // change while the request is running.
                if (!MapsActivity.active) {
                    getPokemonsInArea(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));
                }
                // The Runnable posts itself again, which keeps the 50 s cycle going until
                // onDestroy removes it.
                handler.postDelayed(runnable, 50000);
            }
        };
        handler.postDelayed(runnable, 50000);
    }

    @Override
    public void onLocationChanged(Location l) {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        if (oGPSTracker != null) oGPSTracker.stopUsingGPS();
    }

    @Override
    public void onStart(Intent intent, int startid) {}

    public void ScanPokemon(LatLng newLocation) {
        DataHelper.scanForPokemon(getString(R.string.url_pokemon_scan), newLocation, new ScanReceiver() {
            @Override
            public void onScanComplete(Scan scanResult) {
                //Do nothing yet
            }

            @Override
            public void onScanFailed(Exception ex) {}
        });
    }

    public void getPokemonsInArea(final LatLng newLocation)
    {
        // Runs the request off the main thread, where the handler ticks themselves run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataHelper.getPokemonList(getString(R.string.url_pokemon_map), newLocation, new PokemonReceiver() {
                    @Override
                    public void onReceivePokemons(ArrayList<Pokemon> mPokemon) {
                        if (!MapsActivity.active)
                        {
                            // Reloaded on every result, so a change made in the settings filter
                            // applies from the next fetch.
                            oFilteredNotifications = mSharedPrefs.getSuppressedNotifications();

                            List<String> sNotifiedNames;
                            List<String> sNotificationTexts;
                            if (mPokemon != null && mPokemon.size() > 0)
                            {
                                sNotifiedNames = new ArrayList<>();
                                sNotificationTexts = new ArrayList<>();
                                //First lets count to see how often a pokemon is added
                                for (Pokemon p : mPokemon)
                                {
                                    // A suppressed kind is skipped entirely: it gets no
                                    // notification text and is not saved to the database.
                                    if (oFilteredNotifications != null && oFilteredNotifications.contains(p.getPokemonIndexID())) continue;
                                    // Counts every entry with the same name. For the list A, A, B,
                                    // the first A gives "2x A", the second A adds no text, and B
                                    // gives "B", which join turns into "2x A, B".
                                    int nrOf = 0;
                                    for (Pokemon a : mPokemon)
                                    {
                                        if (a.getName().equals(p.getName()))
                                            nrOf++;
                                    }
                                    // sNotifiedNames keeps one entry per name, and
                                    // sNotificationTexts holds the matching display text in the
                                    // same order.
                                    if (!sNotifiedNames.contains(p.getName())) {
                                        sNotifiedNames.add(p.getName());
                                        sNotificationTexts.add(nrOf > 1 ? nrOf + "x " + p.getName(): p.getName());
                                    }
                                    // Every unfiltered entry is saved, including repeats of a name
                                    // that adds no text.
                                    savePokemonToDatabase(p);
                                }
                                // Nothing is posted when notifications are off or every entry was
                                // filtered out.
                                if (mSharedPrefs.getNotificationsOn() && sNotificationTexts != null && sNotificationTexts.size() > 0)
                                    NotificationUtil.sendSimpleNotification(getString(R.string.app_name), "Pokemon nearby: " + join(sNotificationTexts,", "), BackgroundService.this);
                            }
                        }

                    }

                    @Override
                    public void onReceivePokemonsFailed(Exception ex) {}
                });
            }
        }).start();
    }

    private void savePokemonToDatabase(Pokemon p){
        myDatabaseRef = database.getReference("pokemon");
        // The key is built from the ID, so a later fetch that returns the same ID overwrites that
        // node instead of adding a new one.
        myDatabaseRef.child("pokemon"+p.getID()).setValue(p);
    }
}
