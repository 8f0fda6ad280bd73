/*
 * Launches MapsActivity with the welcome already marked as shown and no location permission
 * granted. It checks the toolbar, checks that the drawer's second item reads "Empty", and checks
 * that the activity asks for fine location first. It then feeds a denial back and expects the
 * activity to finish.
 */
package com.alrorix.poketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.welcomeShown();
    }

    @Test
    public void startsAsksForLocationAndClosesWhenDenied() {
        // setup() takes the activity through create, start and resume, so the permission request
        // has already been made when it returns.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.my_toolbar) instanceof Toolbar);
        // With no location yet, the drawer's second item is a placeholder named "Empty".
        assertEquals("Empty", ((PrimaryDrawerItem) Host.drawer(activity).getDrawerItems().get(1)).getName().getText());

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Fine location is the first permission asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Robolectric shows no permission dialog, so the answer is fed in by calling the callback
        // with the recorded request code and names, and both results denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial makes the activity finish itself.
        assertTrue(activity.isFinishing());
    }
}
