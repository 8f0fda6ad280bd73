/*
 * Shows the activity_intro layout, and only a click on intro_done records the wizard as shown and
 * closes it.
 */
package com.alrorix.poketracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alrorix.poketracker.Utils.SharedPrefUtil;

/**
 * The welcome wizard: says what the app does. Finishing it records that it was shown.
 */
public class MainIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by Back finishes the activity without this call, so the wizard stays
                // unrecorded.
                new SharedPrefUtil(MainIntroActivity.this).finishWelcomScreen();
                finish();
            }
        });
    }
}
