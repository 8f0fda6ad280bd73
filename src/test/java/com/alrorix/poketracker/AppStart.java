/*
 * Everything goes through Host: it prepares the GameServer and the database, loads the spawns
 * file, sets the position and grants location, then builds MapsActivity and watches its view tree.
 * The background-service part runs only if the activity started a service, and only after the
 * activity has been paused and stopped.
 */
package com.alrorix.poketracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alrorix.poketracker.Service.BackgroundService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start (README): Robolectric as the host. Reads -Dspawns=<file> and -Dfix=<lat>,<lng>,
 * launches the launcher activity, prints what the screen shows, then leaves it and prints what
 * the background service notifies and saves over three 50 s ticks. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // prepare must come before addSpawns, because prepare clears the server.
        Host.prepare().addSpawns(Paths.get(System.getProperty("spawns")));
        // -Dfix is "lat,lng", for example 52.37,4.89; a missing property makes split throw
        // NullPointerException.
        String[] fix = System.getProperty("fix").split(",");
        Host.setFix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        Host.grantLocation();

        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity activity = controller.get();
        GoogleMap map = Host.map(activity);
        // Collected across passes because a snackbar can be replaced before the next look; the
        // order is the order in which texts were first seen.
        Set<String> snackbars = new LinkedHashSet<>();
        // Waits up to 10 s for a snackbar mentioning "found"; the result is ignored, so the output
        // is printed even when none appears.
        Host.idleUntil(() -> {
            snackbars.addAll(Host.snackbars(activity.getWindow().getDecorView()));
            return snackbars.stream().anyMatch(s -> s.contains("found"));
        });

        System.out.println("== Map screen: markers (title | snippet | position | visible)");
        for (Marker m : map.getMarkers())
            System.out.println(m.getTitle() + " | " + m.getSnippet() + " | " + m.getPosition() + " | " + m.isVisible());
        System.out.println("== Drawer");
        for (IDrawerItem item : Host.drawer(activity).getDrawerItems()) {
            // Every drawer item is taken to be a PrimaryDrawerItem; any other kind would throw
            // ClassCastException.
            PrimaryDrawerItem entry = (PrimaryDrawerItem) item;
            System.out.println(entry.getName().getText() + (entry.getDescription() == null ? "" : " (" + entry.getDescription().getText() + ")"));
        }
        System.out.println("== Snackbars: " + snackbars);
        Intent started;
        // Drains the queue of started activities and prints each one in order.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("== Opened: " + started.getComponent());
        System.out.println("== Saved: " + FirebaseDatabase.getInstance().values.keySet());

        // Only the first started service is looked at; if there is none, the run ends after the
        // screen output.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null)
            return;
        // Cleared so that the later listing holds only what the service saves.
        FirebaseDatabase.getInstance().values.clear();
        controller.pause().stop();
        // Only create() is called, so onStartCommand never runs here.
        Robolectric.buildService(BackgroundService.class).create();
        for (int tick = 1; tick <= 3; tick++) {
            // Moves the main looper's clock on 50 s, 150 s in all over the three ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            // Then waits for at least one saved value; once any value exists, this wait ends at
            // its first check.
            Host.idleUntil(() -> !FirebaseDatabase.getInstance().values.isEmpty());
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints each notification's main text, taken from EXTRA_TEXT in its extras.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            System.out.println("== Service notified: " + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("== Service saved: " + FirebaseDatabase.getInstance().values.keySet());
    }
}
