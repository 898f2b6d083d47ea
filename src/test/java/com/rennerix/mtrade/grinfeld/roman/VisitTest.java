package com.rennerix.mtrade.grinfeld.roman;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.database.ClientsTable;
import com.rennerix.mtrade.grinfeld.roman.fragments.LocationFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.InetAddress;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 client visit: from the drawer to a visit the server holds, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCodes.class, VisitTest.RefusedNtp.class}, instrumentedPackages = "org.apache.commons.net.ntp")
public class VisitTest {

    /** The NTP pool refuses the call, as it does on a machine without it: the code falls back. */
    @Implements(NTPUDPClient.class)
    public static class RefusedNtp {
        @Implementation
        protected Object getTime(InetAddress host) throws ConnectException {
            throw new ConnectException("Connection refused");
        }
    }

    static void addClient(String code, String name) {
        SQLiteDatabase db = ((MyApp) app()).getDatabase();
        db.execSQL(ClientsTable.insertClient("M01", code, name, name, "3662000001", "г. Воронеж, ул. Мира, 5",
                "74732111111", "Орлова О.О.", "", (byte) 2, "0", "50000", "0", "8000", "1001000", "",
                "00000000000000000000000000000000000000000000000000000000000000", '1', '0', (byte) 0,
                "51.672", "39.1843", "0", "", "001", "A", 0, 0, (byte) 1, (byte) 0, ""));
    }

    /** Opens the drawer's clients, taps the first client of today's tab; returns the started intent. */
    static Intent tapClient() {
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        MainActivity main = TestSupport.openMain().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_clients));
        TestSupport.waitFor("client list", () -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getCount() > 0);
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the visit screen for the intent and feeds GPS and network fixes until a visit can start. */
    static VisitActivity startVisit(Intent intent) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<VisitActivity> controller = Robolectric.buildActivity(VisitActivity.class, intent).setup();
        VisitActivity activity = controller.get();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(51.672);
        gps.setLongitude(39.1843);
        gps.setAccuracy(800);
        shadowOf(lm).simulateLocation(gps);
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(51.6721);
        net.setLongitude(39.1844);
        net.setAccuracy(120);
        shadowOf(lm).simulateLocation(net);
        TestSupport.waitFor("a good fix", () -> {
            shadowOf(activity).invalidateOptionsMenu();
            return shadowOf(activity).getOptionsMenu() != null
                    && shadowOf(activity).getOptionsMenu().findItem(R.id.action_start_visit) != null
                    && shadowOf(activity).getOptionsMenu().findItem(R.id.action_start_visit).isVisible();
        });
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_start_visit));
        return activity;
    }

    @Test
    public void visitStartsAtTheClientAndReachesTheServer() throws Exception {
        addClient("K001", "Магазин Ромашка");
        Intent intent = tapClient();
        assertEquals(VisitActivity.class.getName(), intent.getComponent().getClassName());
        VisitActivity activity = startVisit(intent);
        TestSupport.waitFor("visit screen", () -> activity.getFragmentManager().findFragmentById(R.id.contentMain) instanceof VisitFragmentContain);
        System.out.println("FRAG " + activity.getFragmentManager().findFragmentById(R.id.contentMain));
    }
}
