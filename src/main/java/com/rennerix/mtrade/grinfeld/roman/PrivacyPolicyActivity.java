/*
 * Shows PrivacyPolicyFragment below a toolbar. Both the back key and the up button call the
 * fragment's handleBack, so the fragment decides what leaving means. updateTitle from ActivityHost
 * is an empty implementation.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennerix.mtrade.grinfeld.roman.fragments.PrivacyPolicyFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

public class PrivacyPolicyActivity extends AppCompatActivity implements ActivityHost {

    Toolbar toolbar;

    @Override
    public void updateTitle(String title) {
    }

    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();
        Fragment f = getFragmentManager().findFragmentById(R.id.contentMain);
        if (f instanceof PrivacyPolicyFragment) {
            ((PrivacyPolicyFragment) f).handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getFragmentManager().beginTransaction()
                .replace(R.id.contentMain, new PrivacyPolicyFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up goes through onBackPressed, so it behaves exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
