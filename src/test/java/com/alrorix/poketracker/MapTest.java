/*
 * Each test prepares the host state in setUp, puts spawns on the GameServer, optionally sets the
 * position, then launches MapsActivity and inspects markers, drawer items, snackbars and saved
 * values. All waiting goes through Host.idleUntil, so an unmet expectation costs up to 10 s before
 * its assertion fails. seen collects snackbar texts within one test, since JUnit makes a new
 * instance for each test method.
 */
package com.alrorix.poketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * The device position; spawns are placed 0.001° away from it, or 1° away for one that is
     * expected not to be found.
     */
    static final double LAT = 52.37, LNG = 4.89;
    GameServer server;
    MapsActivity activity;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        Host.welcomeShown();
        Host.grantLocation();
    }

    void launch() {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        map = Host.map(activity);
        // Any marker counts, including the position marker, so this waits only for the first
        // drawing.
        assertTrue(Host.idleUntil(() -> !map.getMarkers().isEmpty()));
    }

    /** Snippets of the Pokemon markers (all but "Your Location"). */
    List<String> pokemon(boolean visibleOnly) {
        List<String> names = new ArrayList<>();
        // Pokemon markers are the ones with a snippet; the position marker has none.
        for (Marker m : map.getMarkers())
            if (m.getSnippet() != null && (m.isVisible() || !visibleOnly))
                names.add(m.getSnippet());
        return names;
    }

    boolean found(int n) {
        // An exact count: waits until the number of Pokemon markers, visible or not, equals n.
        return Host.idleUntil(() -> pokemon(false).size() == n);
    }

    @Test
    public void pokemonNearTheFixAreMarkedSavedAndListed() throws Exception {
        server.addSpawn(16, LAT + 0.001, LNG, 10);
        server.addSpawn(19, LAT, LNG + 0.001, 5);
        server.addSpawn(16, LAT - 0.001, LNG, 10);
        // This spawn is one degree north of the position and is expected to be left out, hence
        // three found.
        server.addSpawn(25, LAT + 1, LNG, 10);
        Host.setFix(LAT, LNG);
        launch();

        assertTrue(found(3));
        // The marker order is fixed: the two Pidgeys (index 16) come before the Rattata (index
        // 19).
        assertEquals(List.of("Pidgey", "Pidgey", "Rattata"), pokemon(false));
        Marker you = map.getMarkers().get(0);
        assertEquals("Your Location", you.getTitle());
        assertEquals(LAT, you.getPosition().latitude, 1e-9);
        // Index 3 comes after the position marker and the two Pidgeys.
        Marker rattata = map.getMarkers().get(3);
        // The title is a countdown in seconds; the pattern accepts 240 to 299.
        assertTrue(rattata.getTitle().matches("2[4-9]\\d Seconds"));
        // Compares one pixel of the generated icon with a fixed ARGB colour.
        assertEquals(0xFFA8A878, rattata.getIcon().bitmap.getPixel(1, 1));

        // The info window shows the same name and expiry text as the marker.
        View info = map.getInfoWindowAdapter().getInfoContents(rattata);
        assertEquals("Rattata", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(rattata.getTitle(), ((TextView) info.findViewById(R.id.tv_expire)).getText().toString());

        // One saved value per found Pokemon, so the far spawn is not saved either.
        assertEquals(3, FirebaseDatabase.getInstance().values.size());
        assertTrue(FirebaseDatabase.getInstance().values.containsKey("pokemon/pokemon2"));
        assertTrue(shown("3 Pokemon found!"));

        List<IDrawerItem> items = Host.drawer(activity).getDrawerItems();
        // Three items for three Pokemon of two kinds; only items 1 and 2 are checked.
        assertEquals(3, items.size());
        assertEquals("Pidgey", ((PrimaryDrawerItem) items.get(1)).getName().getText());
        // The description starts with the index and a seconds count beginning with 2.
        assertTrue(((PrimaryDrawerItem) items.get(2)).getDescription().getText().startsWith("#19 - Exists for seconds: 2"));

        // Filter: picking Rattata hides the Pidgeys and moves the camera to it.
        Host.drawer(activity).setSelectionAtPosition(2, true);
        // After the selection only Rattata is visible and the camera sits on it; passing true
        // makes the drawer run its click listener.
        assertEquals(List.of("Rattata"), pokemon(true));
        assertEquals(rattata.getPosition(), map.getCameraTarget());
    }

    @Test
    public void withTheImageHostDownMarkersStillShowAndTheFilterStillMatches() {
        // The image host refuses every connection.
        Host.images = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1));
        // The proxy is swapped after prepare, which takes effect because Host's selector reads
        // Host.images on every request.
        server.addSpawn(16, LAT + 0.001, LNG, 10);
        server.addSpawn(19, LAT, LNG + 0.001, 10);
        Host.setFix(LAT, LNG);
        launch();
        // Markers still appear even though no icon image can be fetched.
        assertTrue(found(2));
        Host.drawer(activity).setSelectionAtPosition(2, true);
        assertEquals(List.of("Rattata"), pokemon(true));
    }

    @Test
    public void withoutFixTheMarkerGoesToTheFallbackAndNothingIsSearched() throws Exception {
        // No position is set, so this spawn sits exactly where the position marker goes without
        // one.
        server.addSpawn(16, -34, 151, 10);
        launch();
        Marker you = map.getMarkers().get(0);
        // With no location, the position marker is placed at -34, 151.
        assertEquals(-34, you.getPosition().latitude, 0);
        assertEquals(151, you.getPosition().longitude, 0);
        // found(1) must time out because no search runs, so this test spends the full 10 s here.
        assertFalse(found(1));
    }

    @Test
    public void refreshAndTheTwentySecondTimerSearchAgain() {
        Host.setFix(LAT, LNG);
        launch();
        // There are no spawns yet, so the first search ends with the servers-down snackbar.
        assertTrue(shown("Maybe the Pokemon GO Server are down.."));

        server.addSpawn(19, LAT, LNG, 10);
        // Moving the looper 20 s on fires the timer's search, which now finds the new spawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(found(1));

        server.addSpawn(25, LAT, LNG, 10);
        // The refresh menu item searches at once, without waiting for the timer.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(found(2));
        assertTrue(shown("2 Pokemon found!"));
    }

    @Test
    public void anUnparsableScanShowsMaintenanceOnce() {
        server.addSpawn(16, LAT, LNG, 10);
        Host.setFix(LAT, LNG);
        launch();
        // The first search's scan succeeds; the timer's searches get garbage. An earlier test's
        // late scan may add to the count, hence at least.
        assertTrue(shown("1 Pokemon found!") && Host.idleUntil(() -> server.scans.get() >= 1));
        // Not JSON, so DataHelper's JSONObject parse throws and the receiver gets onScanFailed.
        server.scanAnswer = "<html>maintenance</html>";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shown("Servers are in maintenance, please try again later!"));

        // A second timer search meets the same answer; the scans counter reaching 3 shows that it
        // ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Host.idleUntil(() -> server.scans.get() >= 3));
        // About one more second of looper passes gives any late snackbar time to appear before the
        // check.
        long end = System.currentTimeMillis() + 1000;
        Host.idleUntil(() -> System.currentTimeMillis() > end);
        // The empty list requires that the repeated failure raised no snackbar of its own.
        assertEquals(List.of(), Host.snackbars(activity.getWindow().getDecorView()));
    }

    /**
     * Texts seen so far in this test, kept so that a snackbar that came and went between calls
     * still counts.
     */
    final Set<String> seen = new HashSet<>();

    /** Waits until each text has been shown in a snackbar. */
    boolean shown(String... texts) {
        return Host.idleUntil(() -> {
            seen.addAll(Host.snackbars(activity.getWindow().getDecorView()));
            // Every text must have been seen at some point, not necessarily at the same time.
            return seen.containsAll(List.of(texts));
        });
    }
}
