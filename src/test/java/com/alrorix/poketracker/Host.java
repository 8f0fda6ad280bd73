/*
 * prepare sets up the process-wide state every test relies on and must run first, in @Before. The
 * other methods act on that state: they grant permissions, mark the wizard as shown, feed a
 * position to the LocationManager shadow, pump the main looper and read views. The paused
 * choreographer, the images proxy and the ProxySelector stay in place between tests, since nothing
 * here undoes them.
 */
package com.alrorix.poketracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.materialdrawer.Drawer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Does the host's part under Robolectric: the device (GPS fix, permissions), the stand-in server
 * for the game and the image host, and reading what the screen shows.
 */
public class Host {

    /**
     * The GameServer from the last prepare call; tests add spawns and read scan counts through it.
     */
    public static GameServer server;
    /** Where requests to the image host go; prepare points it at the stand-in server. */
    public static Proxy images;

    /** Starts the stand-in server, routes the image host to it and empties the database. */
    public static GameServer prepare() throws IOException {
        // CircularProgressView's endless animation would keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
        try {
            // Snackbars queue in one manager for the process; one left by an earlier test's window
            // would hold back this test's.
            Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The server URL comes from the app's own resources, so the app and the GameServer agree
        // on host and port.
        final String url = app.getString(R.string.url_pokemon_map);
        server = GameServer.start(url);
        // Emptied for each test, like the database below, so no spawns or saves carry over.
        server.clear();
        FirebaseDatabase.getInstance().values.clear();
        // getPort is -1 when the url has no explicit port, and InetSocketAddress rejects that, so
        // the URL must name its port.
        images = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(url).getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Reads images on every lookup, so a test that reassigns Host.images after
                // prepare, as MapTest does with port 1, changes where image requests go from then
                // on. Every other host connects directly.
                return Collections.singletonList("www.pokeimages.example".equals(uri.getHost()) ? images : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return server;
    }

    public static void grantLocation() {
        // Both fine and coarse location are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The welcome wizard counts as shown. */
    public static void welcomeShown() {
        // commit() writes synchronously, so the value is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showWelcomes", false).commit();
    }

    public static void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Handed to Robolectric's LocationManager shadow as a GPS-provider location; tests call
        // this before building the activity.
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Runs the main looper until the condition holds (answers arrive from other threads), moving
     * its clock on by a frame each time: the paused choreographer draws only then, and a pending
     * draw holds back every other message.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 10 s; the condition is checked after each idle, so at least one
        // pass always runs.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each pass advances the looper's virtual clock by 20 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return true;
            try {
                // The real pause lets other threads post their answers to the looper. With a 20 ms
                // sleep per pass there are at most 500 passes, so the looper clock moves at most
                // 10 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // Callers either assert on the result or ignore it when they only want time to pass.
        return false;
    }

    public static GoogleMap map(MapsActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    public static Drawer drawer(MapsActivity activity) {
        try {
            // Reads MapsActivity's private field "drawer" by name; renaming that field makes this
            // throw IllegalStateException.
            Field f = MapsActivity.class.getDeclaredField("drawer");
            f.setAccessible(true);
            return (Drawer) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the snackbars shown in the view tree. */
    public static List<String> snackbars(View root) {
        List<String> texts = new ArrayList<>();
        // Assumes that the snackbar_text id is only ever on TextViews.
        if (root.getId() == android.support.design.R.id.snackbar_text)
            texts.add(((TextView) root).getText().toString());
        // Depth-first, so texts come back in view-tree order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(snackbars(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }
}
