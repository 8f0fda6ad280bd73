/*
 * setUp puts the device at LAT, LNG, teaches ShadowGeocoderTable one address and places one spawn
 * near each of the three places a test can move to, then builds MapsActivity and waits for the
 * position marker. The tests drive the gps button and its address dialog, the map's long-click
 * listener, the game button and Back. They check the position marker, the camera target, the
 * button's icon and which spawn gets a marker.
 */
package com.alrorix.poketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import android.support.v4.view.GravityCompat;

import com.afollestad.materialdialogs.DialogAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.Drawer;
import com.software.shell.fab.ActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The place searched: the GPS fix, an address, a long press; and the screen's other buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    static final double LAT = 52.37, LNG = 4.89;
    GameServer server;
    MapsActivity activity;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        Host.welcomeShown();
        Host.grantLocation();
        Host.setFix(LAT, LNG);
        // "Paris" resolves to 48.85, 2.35; any other address, such as Atlantis, has no entry.
        ShadowGeocoderTable.PLACES.put("Paris", new double[]{48.85, 2.35});
        // Spawns lie 0.001° from the device position, next to the Paris point and next to (40,
        // -3), so each place's search finds a different one.
        server.addSpawn(19, LAT + 0.001, LNG, 10);
        server.addSpawn(16, 48.851, 2.35, 10);
        server.addSpawn(25, 40.001, -3.0, 10);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        map = Host.map(activity);
        // Waits only for the position marker, not for the first search's answer.
        assertTrue(Host.idleUntil(() -> you() != null));
    }

    /**
     * Returns the first marker titled "Your Location", or null when there is none.
     */
    Marker you() {
        for (Marker m : map.getMarkers())
            if ("Your Location".equals(m.getTitle()))
                return m;
        return null;
    }

    boolean pokemonAt(double latitude) {
        return Host.idleUntil(() -> {
            // An exact double comparison, so the latitude passed in must be computed as in setUp,
            // for example LAT + 0.001.
            for (Marker m : map.getMarkers())
                if (m.getSnippet() != null && m.getPosition().latitude == latitude)
                    return true;
            return false;
        });
    }

    void typeAddress(String address) {
        // The gps button opens a MaterialDialog for the address, and the newest dialog is taken to
        // be that one.
        activity.findViewById(R.id.action_gps).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(address);
        // Pressing the positive button submits the typed text.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    int gpsIcon() {
        // The drawable resource the button's image was created from, which tells the gps_off and
        // gps_fixed icons apart.
        return shadowOf(((ActionButton) activity.findViewById(R.id.action_gps)).getImage()).getCreatedFromResId();
    }

    @Test
    public void anAddressMovesTheSearchThereAndTheButtonGoesBackToGps() {
        assertTrue(pokemonAt(LAT + 0.001));

        // An empty address keeps the GPS position and leaves the gps_off icon.
        typeAddress("");
        assertEquals(LAT, you().getPosition().latitude, 0);
        assertEquals(R.drawable.ic_gps_off_white_24dp, gpsIcon());

        // A known address moves the marker and the camera there and switches the icon to
        // gps_fixed.
        typeAddress("Paris");
        assertEquals(48.85, you().getPosition().latitude, 0);
        assertEquals(48.85, map.getCameraTarget().latitude, 0);
        assertEquals(R.drawable.ic_gps_fixed_white_24dp, gpsIcon());
        assertTrue(pokemonAt(48.851));

        // While an address is in use, a press goes straight back to the GPS position without a
        // dialog.
        activity.findViewById(R.id.action_gps).performClick();
        assertEquals(LAT, you().getPosition().latitude, 0);
        assertEquals(R.drawable.ic_gps_off_white_24dp, gpsIcon());
        assertTrue(pokemonAt(LAT + 0.001));
    }

    @Test
    public void anUnknownAddressLeavesNoMarker() {
        // Atlantis has no geocoder entry, so the position marker is removed and nothing replaces
        // it.
        typeAddress("Atlantis");
        assertNull(you());
    }

    @Test
    public void aLongPressMovesTheSearchThere() {
        // The first search's answer would otherwise redraw its markers if it came in last.
        assertTrue(pokemonAt(LAT + 0.001));
        // Calls the map's long-click listener directly with (40, -3).
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(40, -3));
        assertEquals(40, you().getPosition().latitude, 0);
        // The spawn at 40.001 shows that the search moved along with the marker.
        assertTrue(pokemonAt(40.001));
    }

    @Test
    public void theGameButtonOpensTheGameOnlyWhenInstalled() {
        activity.findViewById(R.id.action_button).performClick();
        // Nothing resolves the game's launcher intent yet, so the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nianticlabs.pokemongo");
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.nianticlabs.pokemongo";
        game.activityInfo.name = "com.nianticlabs.pokemongo.Main";
        // Registers a launcher activity for the game's package so that the package manager can
        // resolve it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, game);
        activity.findViewById(R.id.action_button).performClick();
        // Now the click starts an activity in that package.
        assertEquals("com.nianticlabs.pokemongo", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void backClosesTheDrawerFirst() throws Exception {
        Drawer drawer = Host.drawer(activity);
        // Opened without animation, so the drawer counts as open at once.
        drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen());
        activity.onBackPressed();
        // The slide moves on as the drawer layout is drawn, which the host does not do.
        assertTrue(Host.idleUntil(() -> {
            drawer.getDrawerLayout().computeScroll();
            return !drawer.isDrawerOpen();
        }));
        // The first Back only closes the drawer.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer closed, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
