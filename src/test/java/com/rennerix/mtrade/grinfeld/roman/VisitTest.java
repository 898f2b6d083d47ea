/*
 * Drives a client visit through the real screens: addClient writes a client into the app's
 * database, tapClient opens it from the drawer's client list and returns the intent for
 * VisitActivity, and startVisit feeds simulated location fixes until the start action appears,
 * then selects it. The tests check the visit against the SalesServer's store, the visit timer, a
 * repeated fix replacing the Location row, pause and resume adding no row, and the refusal with
 * developer options on. RefusedNtp shadows the commons-net NTPUDPClient; as that is not an Android
 * class, @Config lists its package under instrumentedPackages so Robolectric can apply the shadow.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.database.ClientsTable;
import com.rennerix.mtrade.grinfeld.roman.database.ContactsTable;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;
import com.rennerix.mtrade.grinfeld.roman.util.RepeatingCountdown;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Client visit: from the drawer to a visit the server holds, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCodes.class, VisitTest.RefusedNtp.class}, instrumentedPackages = "org.apache.commons.net.ntp")
public class VisitTest {

    /** The NTP pool refuses the call, as it does on a machine without it: the code falls back. */
    @Implements(NTPUDPClient.class)
    public static class RefusedNtp {
        /**
         * Every NTP time request fails as refused, so each test runs the app's path for an
         * unreachable time server.
         */
        @Implementation
        protected Object getTime(InetAddress host) throws ConnectException {
            throw new ConnectException("Connection refused");
        }
    }

    /** Opens the drawer's clients, taps the first client of today's tab; returns the started intent. */
    static Intent tapClient() {
        // The same manager code addClient uses for its rows.
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        AppConfig.reload(app()); // as the settings screen's listener does
        MainActivity main = TestSupport.openMain().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects the clients drawer item through the handler rather than a tap.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_clients));
        // The list loads after the screen appears, so the wait needs a non-empty list, not just
        // the view.
        TestSupport.waitFor("client list", () -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getCount() > 0);
        ListView list = main.findViewById(android.R.id.list);
        // Clicks row 0, the first client on today's tab, passing a real row view to the click
        // listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent;
        // Drains the started activities and returns the first one aimed at VisitActivity; null
        // when none was started, as when the visit is refused.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(VisitActivity.class.getName()))
                return intent;
        return null;
    }

    /** Starts the visit screen for the intent and feeds GPS and network fixes until a visit can start. */
    static VisitActivity startVisit(Intent intent) {
        // Permissions are granted before the activity is built, so it finds them granted from
        // create on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<VisitActivity> controller = Robolectric.buildActivity(VisitActivity.class, intent).setup();
        VisitActivity activity = controller.get();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix with accuracy 800 and then a network fix with accuracy 120, both next to the
        // coordinates addClient stores for the client, 51.672 and 39.1843.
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
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The start action becoming visible is taken as the sign that a fix was accepted; the test
        // then selects it through the menu.
        TestSupport.waitFor("a good fix", () -> menu.findItem(R.id.action_start_visit) != null
                && menu.findItem(R.id.action_start_visit).isVisible());
        menu.performIdentifierAction(R.id.action_start_visit, 0);
        return activity;
    }

    /** A client of the route; with contactsUpdated non-null it has a responsible contact updated that day. */
    static void addClient(String code, String contactsUpdated) {
        // Rows go straight into the app's database through the SQL built by the table classes.
        SQLiteDatabase db = ((MyApp) app()).getDatabase();
        // Client of manager M01 with coordinates 51.672 and 39.1843; the last argument is the
        // contacts date, empty when none is given.
        db.execSQL(ClientsTable.insertClient("M01", code, "Магазин Ромашка", "ООО Ромашка", "3662000001",
                "г. Воронеж, ул. Мира, 5", "74732111111", "Орлова О.О.", "", (byte) 2, "0", "50000", "0", "8000",
                "1001000", "", "00000000000000000000000000000000000000000000000000000000000000", '1', '0', (byte) 0,
                "51.672", "39.1843", "0", "", "001", "A", 0, 0, (byte) 1, (byte) 0,
                contactsUpdated == null ? "" : contactsUpdated));
        // Only when a date is given is a contact row written for the client.
        if (contactsUpdated != null)
            db.execSQL(ContactsTable.insertContact("M01", code, "1", "Орлова Ольга Олеговна", "79101111111",
                    "orlova@example.com", 1, "12.03.1980", ""));
    }

    static String today() {
        // Two-digit day and month, then the year, dot-separated; the fixed locale keeps the text
        // independent of the machine's default locale.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(new Date());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getSuperclass() == RepeatingCountdown.class
                    ? RepeatingCountdown.class.getDeclaredField(name) : owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String visitEnd() {
        // Returns EndTime of the only Visit row; any other row count fails the test.
        Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT EndTime FROM Visit", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void visitStartsAtTheClientAndReachesTheServer() {
        addClient("K001", today());
        VisitActivity activity = startVisit(tapClient());
        TestSupport.waitFor("visit screen", () -> activity.getFragmentManager().findFragmentById(R.id.contentMain) instanceof VisitFragmentContain);
        assertEquals("Визит засчитан", ((TextView) activity.findViewById(R.id.txt_address)).getText().toString());
        // The visit is sent in the background, so the test waits for the server's store to hold
        // one.
        TestSupport.waitFor("visit on the server", () -> TestApp.server.store.visits.size() == 1);
        // Index 2 of the server's visit record is the client code.
        assertEquals("K001", TestApp.server.store.visits.get(0)[2]);

        String end = visitEnd();
        // Two reflective reads: the activity's visitTimer, then the CountDownTimer inside it.
        CountDownTimer timer = field(field(activity, "visitTimer"), "countDownTimer");
        assertTrue(shadowOf(timer).hasStarted());
        shadowOf(timer).invokeTick(Long.MAX_VALUE - 2000); // Robolectric's timer ticks only when told
        // EndTime is compared as text; after one tick it must sort after the value read before the
        // tick.
        assertTrue(visitEnd().compareTo(end) > 0);

        // the fix again: LocationFetchTask takes a new one and the Location row follows it
        activity.findViewById(R.id.viewBtnRepeatLocation).performClick();
        Location again = new Location(LocationManager.NETWORK_PROVIDER);
        again.setLatitude(51.7);
        again.setLongitude(39.2);
        again.setAccuracy(40);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(again);
        // Exactly one Location row, now at latitude 51.7 within 1e-4, shows the new fix replaced
        // the old row rather than adding one.
        TestSupport.waitFor("new fix", () -> {
            Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT Latitude FROM Location", null);
            try {
                return c.getCount() == 1 && c.moveToFirst() && Math.abs(c.getDouble(0) - 51.7) < 1e-4;
            } finally {
                c.close();
            }
        });
        // sent again with the new fix: the server keeps one record per visit, the latest
        TestSupport.waitFor("visit sent with the new fix", () -> TestApp.server.store.visits.get(0)[3].equals("51.700000"));
        // Keeps the record array itself, so the wait below can compare by identity and see the
        // server replace it.
        String[] fixed = TestApp.server.store.visits.get(0);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Completing asks for confirmation; the positive button is clicked and the looper idled so
        // the activity can finish.
        menu.performIdentifierAction(R.id.action_complete_visit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // != compares identity: the wait ends when the server stores a new array for the visit,
        // and the count below shows it replaced the old one instead of adding one.
        TestSupport.waitFor("closed visit on the server", () -> TestApp.server.store.visits.get(0) != fixed);
        assertEquals(1, TestApp.server.store.visits.size());
    }

    @Test
    public void pauseAndResumeAfterAGoodFixKeepOneLocationRow() {
        addClient("K001", today());
        // Same client as the first test, but the activity is built directly, so the visit is never
        // started.
        Intent intent = tapClient();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<VisitActivity> controller = Robolectric.buildActivity(VisitActivity.class, intent).setup();
        // Only a network fix here, with accuracy 120.
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(51.6721);
        net.setLongitude(39.1844);
        net.setAccuracy(120);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(net);
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        TestSupport.waitFor("a good fix", () -> menu.findItem(R.id.action_start_visit) != null
                && menu.findItem(R.id.action_start_visit).isVisible());
        // The accepted fix leaves exactly one Location row.
        assertEquals(1, OrderTest.count("Location"));

        controller.pause().resume(); // the user leaves the location screen and comes back
        long until = System.currentTimeMillis() + 5000; // polling would report again within its first ticks
        // waitFor keeps idling the main looper for five seconds, so any polling the resume set up
        // has time to run.
        TestSupport.waitFor("five seconds", () -> System.currentTimeMillis() > until);
        // Still one row: coming back after a good fix must not write another.
        assertEquals(1, OrderTest.count("Location"));
    }

    @Test
    public void developerOptionsRefuseTheVisit() {
        addClient("K001", today());
        // Developer options are switched on in the secure settings before the client is tapped.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // No VisitActivity is started, so tapClient returns null, and a toast gives the reason.
        assertNull(tapClient());
        assertEquals(app().getString(R.string.mes_developer_mode_is_on), ShadowToast.getTextOfLatestToast());
    }
}
