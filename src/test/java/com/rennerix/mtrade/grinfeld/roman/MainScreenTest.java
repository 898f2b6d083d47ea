/*
 * Robolectric tests that drive MainActivity through its navigation drawer, back key, settings
 * screen, statistics screen and update dialog, then check what lands in the content container, the
 * preferences, the toasts and the started intents. The helper open routes a menu item through
 * onNavigationItemSelected and drains the main looper, so the fragment transaction has run before
 * contentMain is read. logIn builds on open: typing a manager code in SettingsFragment starts a
 * service, and TestSupport.runStartedServices runs it so the server's reply has reached the
 * activity before any assertion. Each test builds its own MainActivity, with ShadowDeviceCodes
 * installed for the whole class.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.fragments.SettingsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;
import com.rennerix.mtrade.grinfeld.roman.services.GetParamsIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity hub and log in, settings, dashboard, app update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class MainScreenTest {

    /**
     * Selects the drawer item the way a tap would, then idles the main looper so a replaced
     * fragment is attached; returns whatever is in contentMain afterwards, which is the old screen
     * or null for items that start an activity or show a dialog.
     */
    private static Fragment open(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** Log in as the user starts it: the manager code typed in the settings loads its parameters. */
    private static MainActivity logIn(String managerCode) throws Exception {
        MainActivity main = TestSupport.openMain().get();
        SettingsFragment settings = (SettingsFragment) open(main, R.id.nav_settings);
        ((EditTextPreference) settings.findPreference(app().getString(R.string.pref_codeManager))).setText(managerCode);
        // Setting the text only starts the parameter request; running the started services here is
        // what delivers the reply before the caller asserts.
        TestSupport.runStartedServices();
        return main;
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        MainActivity main = TestSupport.openMain().get();
        // A fresh activity opens on the statistics screen before any drawer item is chosen.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.contentMain) instanceof StatisticsFragment);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Index 2 is pinned to the promotions item, so reordering the drawer fails here.
        assertEquals(R.id.nav_promotion, nav.getMenu().getItem(2).getItemId());
        assertEquals("Версия: 1.0", ((android.widget.TextView) nav.getHeaderView(0).findViewById(R.id.txt_version_name)).getText().toString());
        // Opens every item on the same activity in menu order: messages must start
        // NotificationMessageActivity, the update item shows a dialog and is not checked, and
        // every other item must leave a fragment in contentMain, with the item's title as the
        // failure message.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            Fragment screen = open(main, item.getItemId());
            if (item.getItemId() == R.id.nav_messages)
                assertEquals(NotificationMessageActivity.class.getName(),
                        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            else if (item.getItemId() != R.id.nav_update_programm)
                assertNotNull(item.getTitle().toString(), screen);
        }
        // None of the drawer items may close the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnlyOnASecondPressWithinTwoSeconds() {
        MainActivity main = TestSupport.openMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open before the first back press.
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        for (int frame = 0; frame < 20; frame++) { // the drawer slides closed as frames are drawn
            // 20 frames of 50 ms give the close animation one simulated second; computeScroll
            // advances the drawer's scroller on each frame, because nothing draws in Robolectric.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // With the drawer closed, the first press only shows the toast and starts the two-second
        // window.
        main.onBackPressed();
        assertEquals("Для выхода из приложения нажмите еще раз", ShadowToast.getTextOfLatestToast());
        // 2.5 s later the window has passed, so the next press counts as a first press again and
        // does not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes 1.5 s after the previous one, inside the window, so the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginStoresTheParametersShowsTheRepAndSignsIn() throws Exception {
        // M01 is a manager the server knows; its reply fills the header, the name and region
        // preferences and the token.
        MainActivity main = logIn("M01");
        // The header shows the full name with the code in brackets on a second line.
        assertEquals("Иванов Иван Иванович\n[M01]", ((TextView) main.findViewById(R.id.txt_fio)).getText().toString());
        assertEquals("Добро пожаловать Иванов Иван Иванович", ShadowToast.getTextOfLatestToast());
        assertEquals("Иванов Иван Иванович", AppUtils.getPrefString(app(), R.string.pref_nameManager));
        // The region is stored under the literal key "region", not a string resource.
        assertEquals("Воронеж", android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("region", null));
        assertEquals("M01", AuthManager.getInstance().getToken());
        // Registration with the notifications client completes asynchronously, so the test polls
        // until the server's store holds exactly one client; element 1 of its record is the
        // manager code.
        TestSupport.waitFor("notifications client", () -> TestApp.server.store.registeredClients.size() == 1);
        assertEquals("M01", TestApp.server.store.registeredClients.get(0)[1]);
    }

    @Test
    public void dismissedRepLosesTheRegistration() throws Exception {
        // M03 is answered as a dismissed rep: the stored answer code becomes empty, the activity
        // finishes and RegistrationActivity is started.
        MainActivity main = logIn("M03");
        assertEquals("", AppUtils.getPrefString(app(), R.string.pref_unswerCode));
        assertTrue(main.isFinishing());
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownManagerCodeIsReported() throws Exception {
        // An unknown code keeps the user on the main screen with the error toast and leaves no
        // token.
        MainActivity main = logIn("M99");
        assertEquals("Неверный код менеджера или неправильно выбран сервер", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertEquals(null, AuthManager.getInstance().getToken());
    }

    @Test
    public void unreachableServerIsReportedOnLogin() throws Exception {
        int closed = TestSupport.closedPort();
        // Switches off the boolean connection setting, selects connection type "1" and points the
        // server port at a closed port, so the login request is refused.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_connection_server_boolean), false)
                .putString(app().getString(R.string.pref_connection_server), "1") // the socket alone
                .putString(app().getString(R.string.pref_serverPort), String.valueOf(closed)).commit();
        logIn("M01");
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast must name host and port and must not carry the raw <ERR> marker of a server
        // reply.
        assertTrue(toast, toast.startsWith("Не удалось подключиться к серверу 127.0.0.1:" + closed) && !toast.contains("<ERR>"));
    }

    @Test
    public void choosingAServerFillsThePortsAndTheSecondHostAndRedoReloads() {
        // The code is stored first so that choosing a server has a manager to request parameters
        // for.
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        MainActivity main = TestSupport.openMain().get();
        SettingsFragment settings = (SettingsFragment) open(main, R.id.nav_settings);
        ((ListPreference) settings.findPreference("ftpServer")).setValue("app.vrn.company.example");
        // Choosing a host derives the ports from one base: 21000 for data, one below (20999) for
        // photos, one above (21001) for GPS, and the second host is the first one with "1"
        // appended to its first label.
        assertEquals("21000", AppUtils.getPrefString(app(), R.string.pref_serverPort));
        assertEquals("20999", AppUtils.getPrefString(app(), R.string.pref_serverPortPhoto));
        assertEquals("21001", AppUtils.getPrefString(app(), R.string.pref_gpsPort));
        assertEquals("app1.vrn.company.example", AppUtils.getPrefString(app(), R.string.pref_ftp_serverA));

        while (shadowOf(app()).getNextStartedService() != null) ; // the new server asked for the parameters
        // The queue of started services was drained just above, so the next started service can
        // only be the one the redo menu item starts.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo_request));
        assertEquals(GetParamsIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The export preference's click listener opens a confirmation dialog whose positive button
        // is checked by its label.
        android.preference.Preference export = settings.findPreference(app().getString(R.string.pref_export_data));
        export.getOnPreferenceClickListener().onPreferenceClick(export);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Экспорт", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void dashboardCountsAndTotalsTheDocuments() throws Exception {
        // Clients and goods are imported first because the saved documents refer to K001, K002,
        // T001 and T005.
        TestSupport.importReferenceData();
        ExchangeTest.saveOrder("M01", "K001", "T001", 5);
        ExchangeTest.saveReturn("K002", "T005");
        ExchangeTest.saveVisit("K001");
        ExchangeTest.savePayment("K001", "РН-0001");
        MainActivity main = TestSupport.openMain().get();
        android.view.View screen = open(main, R.id.nav_stat).getView();
        // Until the permission result arrives the screen shows zero visits.
        assertEquals("0", text(screen, R.id.txt_visit_count));
        // The screen requests permissions when opened; the test grants them and answers with an
        // all-zero result array, and 0 is PERMISSION_GRANTED, so the screen reloads its counts.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission(); // the user grants them
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals("1", text(screen, R.id.txt_visit_count));
        assertEquals("1", text(screen, R.id.txt_ticket_count));
        // Five T001 at 89,90 give 449,50.
        assertEquals("449,50 Р", text(screen, R.id.txt_ticket_cost));
        assertEquals("1", text(screen, R.id.txt_revert_count));
        assertEquals("70,00 Р", text(screen, R.id.txt_revert_cost));
        assertEquals("12500,00 Р", text(screen, R.id.txt_total_cost));
        assertEquals("Накладные: 1", text(screen, R.id.txt_invoices));
    }

    /**
     * Reads the text of one TextView on the statistics screen.
     */
    private static String text(android.view.View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void updateOpensTheStorePage() {
        MainActivity main = TestSupport.openMain().get();
        // The update item shows a dialog rather than a fragment; its positive button starts the
        // store intent.
        open(main, R.id.nav_update_programm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market;
        // Other activities are started first (the permission requests), so started intents are
        // skipped until the first ACTION_VIEW.
        do market = shadowOf(main).getNextStartedActivity(); // after the permission requests
        while (!Intent.ACTION_VIEW.equals(market.getAction()));
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The view intent searches the store for the app's own package name.
        assertEquals("market://search?q=" + app().getPackageName(), market.getDataString());
    }
}
