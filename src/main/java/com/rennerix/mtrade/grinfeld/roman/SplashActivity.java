/*
 * Sends launch to the main screen once the privacy policy is accepted, otherwise to the policy
 * screen.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = AppConfig.isPrivacyPolicyAccepted(this) ?
                new Intent(this, MainActivity.class) :
                new Intent(this, PrivacyPolicyActivity.class);

        startActivity(intent);
        // Drops the splash so Back skips it.
        finish();
    }
}
