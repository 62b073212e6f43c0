/*
 * Shows the terms text under a fixed title, and holds the screen to the device's natural
 * orientation.
 */
package org.lanrenia.helloapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.lanrenia.helloapp.R;

/**
 * Shows the app's terms text (string resource "terms") under a fixed title.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        getSupportActionBar().setTitle("Terms and Conditions");
        // SCREEN_ORIENTATION_NOSENSOR ignores the rotation sensor, so turning the device does not
        // rotate or recreate this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
}
