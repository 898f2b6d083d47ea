package com.rennerix.mtrade.grinfeld.roman;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Test
    public void probe() {
        TestSupport.importReferenceData();
        SQLiteDatabase db = ((MyApp) app()).getDatabase();
        for (String t : new String[]{"Clients", "Contacts", "GoodsInStor", "ClientCreditInfo", "OurInfo", "Matrix", "MustList",
                "Transit", "Excluded", "AutoOrder", "Discounts", "Managers", "managers_table", "Remainder", "PhotoFilter", "Post"}) {
            try (Cursor c = db.rawQuery("SELECT * FROM " + t, null)) {
                System.out.println("== " + t + " " + c.getCount());
                while (c.moveToNext()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                    System.out.println(sb);
                }
            } catch (Exception e) { System.out.println("== " + t + " ERR " + e); }
        }
    }
}
