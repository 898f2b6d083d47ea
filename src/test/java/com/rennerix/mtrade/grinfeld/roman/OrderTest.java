package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;

/** J16 order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class OrderTest {

    @Test
    public void scratch() throws Exception {
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        TestSupport.inlineAsyncTasks();
        ActivityController<MainActivity> c = TestSupport.openMain();
        TestSupport.runStartedServices();
        TestSupport.runStartedServices();
        MainActivity a = c.get();
        Fragment f = a.getFragmentManager().findFragmentById(R.id.contentMain);
        System.out.println("FRAG " + f);
        android.database.Cursor cur = ((MyApp) app()).getDatabase().rawQuery("select count(*) from Clients", null);
        cur.moveToFirst();
        System.out.println("CLIENTS " + cur.getInt(0));
    }
}
