/*
 * Drives SettingsActivity, MapsActivity and the intro wizard under Robolectric. Settings buttons
 * are pressed by calling their click listeners directly, and outcomes are read from the snackbar
 * text, the exported file on external storage, the default shared preferences and the intents that
 * the activities start. Storage permission is granted only by the tests that call grantStorage, so
 * exportAsksForStorageFirst still sees the permission request. Export and import go through one
 * file; the import tests check that a missing file, or one whose values have the wrong types,
 * leaves the current preferences as they were.
 */
package com.alrorix.poketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.alrorix.poketracker.Utils.SharedPrefUtil;
import com.mikepenz.materialdrawer.Drawer;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

/** Settings, export and import, the welcome wizard and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SharedPreferences prefs;
    /**
     * Export writes here and import reads from here; the tests delete and overwrite this file
     * themselves.
     */
    File file = new File(Environment.getExternalStorageDirectory(), "POKETRACKER/PokeTrackerSettings.txt");
    /**
     * Set by open(), so that press can search this activity's window for the snackbar and tests
     * can read the activities it started.
     */
    SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.grantLocation();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    MapsActivity launch() {
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    PreferenceFragment open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is found through the content container it was placed in.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the settings screen and presses the button with this key. */
    void click(String key) {
        android.preference.Preference button = open().findPreference(key);
        // The key's listener is called directly rather than simulating a tap. A key with no
        // preference, or a preference with no listener, throws NullPointerException here.
        button.getOnPreferenceClickListener().onPreferenceClick(button);
    }

    /** Presses the button and returns the snackbar it shows. */
    String press(String key) {
        click(key);
        // A one-element array, because the lambda below may only capture effectively final locals.
        final String[] shown = {null};
        Host.idleUntil(() -> {
            // The snackbar can appear after background work, so this polls until some snackbar
            // text shows. The method returns null if none appears within the wait.
            shown[0] = Host.snackbars(settings.getWindow().getDecorView()).stream().findFirst().orElse(null);
            return shown[0] != null;
        });
        return shown[0];
    }

    void grantStorage() {
        // Both storage permissions are granted together.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theDrawerFooterOpensSettings() {
        Host.welcomeShown();
        MapsActivity activity = launch();
        // Selecting sticky footer item 0 fires its handler, which starts the settings screen.
        Host.drawer(activity).setStickyFooterSelectionAtPosition(0, true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The kinds to keep out of notifications are listed by name and stored by index ID.
        MultiSelectListPreference filter = (MultiSelectListPreference) open().findPreference("filterNotifications");
        // Entries show names while values hold index IDs, so the entry at value "19" reads
        // Rattata.
        assertEquals("Rattata", filter.getEntries()[filter.findIndexOfValue("19")]);
    }

    @Test
    public void exportThenImportRestoresTheSettings() {
        grantStorage();
        // sidebar is set to true, exported, set to false, then imported. It can only read true
        // again if the file carried the exported value back.
        prefs.edit().putBoolean("sidebar", true).commit();
        assertEquals("Settings exported", press("export_settings"));
        assertTrue(file.exists());

        prefs.edit().putBoolean("sidebar", false).commit();
        assertEquals("Settings imported", press("import_settings"));
        assertTrue(prefs.getBoolean("sidebar", false));
    }

    @Test
    public void importOfAMissingOrForeignFileFails() throws Exception {
        grantStorage();
        prefs.edit().putBoolean("sidebar", true).commit();
        // With no file present, the import must fail.
        file.delete();
        assertEquals("Importing settings failed", press("import_settings"));

        HashMap<String, Object> foreign = new HashMap<>();
        // A Date where a boolean is kept: the file deserialises, but the import still reports
        // failure and sidebar keeps its true value.
        foreign.put("sidebar", new Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(foreign);
        }
        assertEquals("Importing settings failed", press("import_settings"));
        assertTrue(prefs.getBoolean("sidebar", false));

        // The failed load leaves nothing pending that the next setter would write.
        SharedPrefUtil util = new SharedPrefUtil(RuntimeEnvironment.getApplication());
        // Called without the settings screen, the load of the same foreign file returns false.
        assertFalse(util.loadSharedPreferencesFromFile(file));
        util.finishWelcomScreen();
        assertTrue(prefs.getBoolean("sidebar", false));
    }

    @Test
    public void exportAsksForStorageFirst() {
        // No grantStorage here, so export must first ask for storage. Robolectric records the
        // request as a started activity with the REQUEST_PERMISSIONS action.
        click("export_settings");
        Intent asked = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // The requested names put WRITE_EXTERNAL_STORAGE at index 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[1]);
        // Nothing is written until the permission is granted.
        assertFalse(file.exists());
    }

    @Test
    public void keepScreenOnAndSidebarSettingsApply() throws Exception {
        Host.welcomeShown();
        // alwayson must set FLAG_KEEP_SCREEN_ON on the window, and sidebar must leave the drawer
        // open.
        prefs.edit().putBoolean("alwayson", true).putBoolean("sidebar", true).commit();
        Host.setFix(52.37, 4.89);
        Host.server.addSpawn(16, 52.37, 4.89, 10);
        MapsActivity activity = launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // computeScroll advances the DrawerLayout's opening animation on each poll. The poll ends
        // when the drawer holds two items and reports itself open.
        assertTrue(Host.idleUntil(() -> {
            Drawer drawer = Host.drawer(activity);
            drawer.getDrawerLayout().computeScroll();
            return drawer.getDrawerItems().size() == 2 && drawer.isDrawerOpen();
        }));
    }

    @Test
    public void theWizardShowsOnFirstLaunchAndFromSettings() {
        // First launch without the welcome marked as shown: the next started activity is the
        // wizard.
        Intent wizard = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainIntroActivity.class.getName(), wizard.getComponent().getClassName());
        MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class, wizard).setup().get();
        // Pressing done finishes the intro.
        intro.findViewById(R.id.intro_done).performClick();
        assertTrue(intro.isFinishing());

        Intent next = shadowOf(launch()).getNextStartedActivity();
        // On a second launch the wizard is not started again; either nothing is started or some
        // other activity is.
        assertTrue(next == null || !next.getComponent().getClassName().equals(MainIntroActivity.class.getName()));

        // The key name is used as it stands in the settings.
        click("welcomwizard");
        assertEquals(MainIntroActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRateDialogShowsOnTheThirdLaunch() throws Exception {
        // The library keeps its first context, so the counts of earlier tests' launches with it.
        Field rate = AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        // Clearing the private static singleton makes the first launch below build a fresh AppRate
        // with this test's context and launch count.
        rate.set(null, null);
        Host.welcomeShown();
        launch();
        launch();
        // Two launches: no dialog yet.
        assertFalse(ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        launch();
        // The third launch shows the rate dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }
}
