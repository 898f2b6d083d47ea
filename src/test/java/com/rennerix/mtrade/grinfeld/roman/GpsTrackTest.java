/*
 * Checks the location upload path end to end. A manager code typed into settings signs the rep in,
 * and a visit started for a client records fixes in the geolocations table. Every queued
 * ReportingService intent is then run by hand against the test server. The points the server
 * received are compared with the table. There, sum(send) equal to count(*) means each row was
 * marked sent. The class runs with ShadowDeviceCodes installed.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.fragments.SettingsFragment;
import com.rennerix.mtrade.grinfeld.roman.services.ReportingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rep's location fixes are kept in geolocations and ReportingService uploads them to the GPS port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class GpsTrackTest {

    @Test
    public void fixesOfAVisitReachTheGpsServerAndAreMarkedSent() throws Exception {
        MainActivity main = TestSupport.openMain().get();   // the manager code signs the rep in
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // Idling the main looper commits the settings fragment transaction, so findFragmentById
        // can see the fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.contentMain);
        ((EditTextPreference) settings.findPreference(app().getString(R.string.pref_codeManager))).setText("M01");
        // Setting the preference only queues services. Running them is what leaves AuthManager
        // holding the M01 token.
        TestSupport.runStartedServices();
        assertEquals("M01", AuthManager.getInstance().getToken());

        VisitTest.addClient("K001", VisitTest.today());
        VisitTest.startVisit(VisitTest.tapClient());   // GPS and network fixes arrive
        Intent intent;
        int started = 0;
        // Each getNextStartedService call removes one intent from the queue. Only ReportingService
        // intents are executed; the others are dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(ReportingService.class.getName())) {
                // The IntentService runs synchronously here: created, given exactly this one
                // intent, then destroyed.
                Robolectric.buildIntentService(ReportingService.class, intent).create().handleIntent().destroy();
                started++;
            }
        assertTrue(started > 0);

        List<String[]> points = TestApp.server.store.gpsPoints;
        // At least two points are expected, since the visit brings both GPS and network fixes.
        assertTrue(points.size() >= 2);
        assertEquals("M01", points.get(0)[0]);
        // Each point is an array: index 0 holds the manager code, index 1 the provider, and index
        // 3 a value that must start with 51.672000 for some GPS fix.
        assertTrue(points.stream().anyMatch(p -> p[1].equals("gps") && p[3].startsWith("51.672000")));
        Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT count(*), sum(send) FROM geolocations", null);
        c.moveToFirst();
        // Every row in geolocations must have reached the server: the row count equals the number
        // of points received.
        assertEquals(points.size(), c.getInt(0));
        // send is summed as a flag, so a total equal to the row count means each row was marked
        // sent.
        assertEquals(c.getInt(0), c.getInt(1));
        c.close();
    }
}
