/*
 * Hosts the Preference fragment directly in android.R.id.content, so the activity needs no layout
 * of its own.
 */
package com.alrorix.poketracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alrorix.poketracker.Preference.Preference;

/**
 * Shows the settings fragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Preference())
                .commit();
    }
}
