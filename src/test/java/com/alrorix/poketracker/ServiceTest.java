package com.alrorix.poketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alrorix.poketracker.Service.BackgroundService;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    static final double LAT = 52.37, LNG = 4.89;
    /**
     * Read directly: the service's saves land in this map, keyed by full path.
     */
    Map<String, Object> database = FirebaseDatabase.getInstance().values;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.grantLocation();
        Host.setFix(LAT, LNG);
        Host.server.addSpawn(16, LAT + 0.001, LNG, 10);
        Host.server.addSpawn(19, LAT, LNG + 0.001, 10);
        Host.server.addSpawn(16, LAT - 0.001, LNG, 10);
        Host.server.addSpawn(16, LAT, LNG - 0.001, 10);
        Context app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // MapsActivity.active is static, so it is reset here and in tearDown so that a test
        // setting it cannot affect the tests after it.
        MapsActivity.active = false;
    }

    @After
    public void tearDown() {
        MapsActivity.active = false;
    }

    /** Creates the service as the system would and lets one 50 s tick pass. */
    boolean tick(int saved) {
        // Only create is called, as when the system brings the service up. The 50 s idle runs
        // whatever the service scheduled on the main looper for that span.
        Robolectric.buildService(BackgroundService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // The saves can come after the looper idle, so this waits for exactly saved entries. It
        // returns false if the count is never reached, which the negative tests rely on.
        return Host.idleUntil(() -> database.size() == saved);
    }

    String notified() {
        // Meaningful only once a notification exists, hence the waits on notifications.size()
        // before calling it.
        Notification n = notifications.getAllNotifications().get(0);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aTickNotifiesOfThePokemonNearbyAndSavesThem() {
        // One entry per spawn: four.
        assertTrue(tick(4));
        Host.idleUntil(() -> notifications.size() == 1);
        // Three spawns of index 16 are summed as "3x Pidgey", and the single index 19 is named
        // without a count.
        assertEquals("Pokemon nearby: 3x Pidgey, Rattata", notified());
        // Keys follow the spawns' ids in the order they were added, so the fourth spawn lands at
        // pokemon/pokemon4.
        assertTrue(database.containsKey("pokemon/pokemon4"));
        Notification n = notifications.getAllNotifications().get(0);
        // Tapping the notification opens the map screen.
        assertEquals(MapsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void suppressedKindsAreNeitherNotifiedNorSaved() {
        // The filter holds index IDs as strings; "19" keeps Rattata out.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("filterNotifications", Set.of("19")).commit();
        // Three saves instead of four: a filtered kind is not saved either.
        assertTrue(tick(3));
        Host.idleUntil(() -> notifications.size() == 1);
        assertEquals("Pokemon nearby: 3x Pidgey", notified());
        // pokemon2 is the Rattata spawn, the second one added.
        assertFalse(database.containsKey("pokemon/pokemon2"));
    }

    @Test
    public void nothingIsPostedWithNotificationsOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableNotifications", false).commit();
        // All four are still saved: turning notifications off stops only the posting.
        assertTrue(tick(4));
        assertEquals(0, notifications.size());
    }

    @Test
    public void aDestroyedServiceTicksNoMore() {
        // Destroyed straight after create, so nothing the service scheduled may run in the 50 s
        // that follow.
        Robolectric.buildService(BackgroundService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // A false result means the database stayed empty for the whole wait.
        assertFalse(Host.idleUntil(() -> database.size() > 0));
    }

    @Test
    public void nothingIsFetchedWhileTheMapIsActive() {
        MapsActivity.active = true;
        // With the map screen active, the tick never reaches four saves and posts nothing.
        assertFalse(tick(4));
        assertEquals(0, notifications.size());
    }
}
