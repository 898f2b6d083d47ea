package com.rennerix.mtrade.grinfeld.roman;

import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;

/** MainActivity hub and J3 log in, J4 settings, J5 dashboard, J33 app update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class MainScreenTest {

    @Test
    public void login() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ManagerCode", "M01").commit();
        MainActivity activity = TestSupport.openMain().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsFragment s = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.contentMain);
        s.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo_request));
        TestSupport.runStartedServices();
        System.out.println("FIO " + ((TextView) activity.findViewById(R.id.txt_fio)).getText());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("PREFS " + android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getAll());
        System.out.println("STORE " + TestApp.server.store);
    }
}
