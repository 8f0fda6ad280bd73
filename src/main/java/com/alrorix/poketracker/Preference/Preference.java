/*
 * Settings screen fragment that loads the preference layout, fills the notification filter with
 * names from DataHelper, and wires three clickable preferences: export settings, import settings
 * and reopen the intro screens. Export and import read or write one fixed text file on external
 * storage through SharedPrefUtil. On Android M and later, storage access is checked first. If it
 * is missing, permission is requested with code 133 for export or 122 for import, and
 * onRequestPermissionsResult resumes the matching action. Either outcome is reported in a snackbar
 * shown 300 ms later.
 */
package com.alrorix.poketracker.Preference;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.alrorix.poketracker.MainIntroActivity;
import com.alrorix.poketracker.PokemonData.DataHelper;
import com.alrorix.poketracker.R;
import com.alrorix.poketracker.Utils.PermissionsUtil;
import com.alrorix.poketracker.Utils.SharedPrefUtil;

import java.io.File;
import java.util.Map;

public class Preference extends PreferenceFragment {

    private final String TAG = Preference.class.getSimpleName();

    private SharedPrefUtil mSharedPrefs;

    /**
     * Set in handleButtons during onCreate and read by importSettings and exportSettings, so it is
     * null until onCreate has run.
     */
    private File SettingsFile;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setPreferences and handleButtons, because their findPreference calls
        // only find keys defined in this XML.
        addPreferencesFromResource(R.xml.preferences);

        mContext = getActivity();
        mSharedPrefs = new SharedPrefUtil(mContext);

        setPreferences();
        handleButtons();
    }

    private void setPreferences()
    {
        // The kinds that can be kept out of notifications, listed by name, stored by index ID.
        Map<String, String> names = DataHelper.getPokemonNames();
        MultiSelectListPreference filter = (MultiSelectListPreference) findPreference("filterNotifications");
        // Entries and entry values come from values() and keySet() of the one map, so the name at
        // position i pairs with the key at position i only because both views of the same map
        // iterate in matching order.
        filter.setEntries(names.values().toArray(new String[0]));
        filter.setEntryValues(names.keySet().toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The codes match those passed to requestPermissions in handleButtons: 122 resumes import
        // and 133 resumes export. Access is checked again rather than reading grantResults, so a
        // refusal simply does nothing and shows no snackbar.
        switch (requestCode) {
            case 122: {
                if (PermissionsUtil.canAccessStorage(mContext))
                    importSettings();
                break;
            }
            case 133: {
                if (PermissionsUtil.canAccessStorage(mContext))
                    exportSettings();
                break;
            }
        }
    }

    private void showSnackbar(final String text) {
        // The Handler binds to the calling thread's looper, here the main thread. getView() is
        // read when the delayed Runnable runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(getView(),text, Snackbar.LENGTH_LONG).show();
            }
        }, 300);
    }

    private void handleButtons() {
        // The file sits at <external root>/POKETRACKER/PokeTrackerSettings.txt.
        SettingsFile = new File(Environment.getExternalStorageDirectory(), "/POKETRACKER/PokeTrackerSettings.txt");
        // Cuts the path at its last "/", so <external root>/POKETRACKER/PokeTrackerSettings.txt
        // becomes <external root>/POKETRACKER.
        String sPath = SettingsFile.getPath().substring(0,SettingsFile.getPath().lastIndexOf("/"));
        File oSettingsDir = new File(sPath+"/");
        // Creates the folder each time the screen opens. The result is ignored, and a folder that
        // already exists is left as it is.
        oSettingsDir.mkdirs();
        android.preference.Preference exportButton = findPreference("export_settings");
        exportButton.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                // Below M, storage permission is granted at install time, so the export runs at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionsUtil.canAccessStorage(mContext))
                        requestPermissions(PermissionsUtil.INITIAL_STORAGE_PERMS, 133);
                    else
                        exportSettings();
                } else exportSettings();
                // Returning false leaves the click to the preference's default handling as well.
                return false;
            }
        });
        android.preference.Preference importButton = findPreference("import_settings");
        importButton.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionsUtil.canAccessStorage(mContext))
                        requestPermissions(PermissionsUtil.INITIAL_STORAGE_PERMS, 122);
                    else
                        importSettings();
                } else importSettings();
                return false;
            }
        });

        android.preference.Preference oWizardbtn = findPreference("welcomwizard");
        oWizardbtn.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                startActivityForResult(new Intent(mContext, MainIntroActivity.class), 88);
                return false;
            }
        });
    }

    private void importSettings()
    {
        Log.v(TAG, "Importing settings from: " + SettingsFile.getPath());
        // The boolean from SharedPrefUtil alone decides which message the snackbar shows.
        if(mSharedPrefs.loadSharedPreferencesFromFile(SettingsFile))
        {
            showSnackbar(mContext.getString(R.string.settings_imported));
        }
        else
        {
            showSnackbar(mContext.getString(R.string.settings_import_failed));
        }
    }

    private void exportSettings() {
        Log.v(TAG, "Exporting settings to: " + SettingsFile.getPath());
        // Same pattern as importSettings, writing the current preferences to the same file.
        if (mSharedPrefs.saveSharedPreferencesToFile(SettingsFile))
        {
            showSnackbar(mContext.getString(R.string.settings_exported));
        }
        else
        {
            showSnackbar(mContext.getString(R.string.settings_export_failed));
        }
    }
}
