/*
 * Checks rules of the model and database classes and of two custom views, each in its own test.
 * The date test feeds TimeFormatter both year forms. The schema test reflects over every class in
 * the database package and compares each static String that begins with CREATE TABLE against
 * sqlite_master, then stores and reads one GPS point. The firm test compares Client.currentFirm
 * keys with Firm.load. The order test checks which order a line's toggle updates. The last two
 * drive WheelView and ListViewLazy with synthetic taps and selections.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rennerix.mtrade.grinfeld.roman.components.ListViewLazy;
import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.GeolocationDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;
import com.rennerix.mtrade.grinfeld.roman.entity.Geolocation;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the model and database classes that the jobs rest on, and the custom views' own rules. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void importDatesOfEitherYearFormBecomeTheSqlDateTheTablesHold() {
        // Both dd.MM.yyyy and dd.MM.yy give yyyy-MM-dd, so 08.12.26 becomes 2026-12-08.
        // formatRuDate turns that back into 08.12.2026, and "0" passes through unchanged.
        assertEquals("2026-12-08", TimeFormatter.toSqlDate("08.12.2026"));
        assertEquals("2026-12-08", TimeFormatter.toSqlDate("08.12.26"));
        assertEquals("08.12.2026", TimeFormatter.formatRuDate(TimeFormatter.toSqlDate("08.12.26")));
        assertEquals("0", TimeFormatter.toSqlDate("0"));
    }

    @Test
    public void everyTableTheDatabaseClassesDeclareIsCreated() throws Exception {
        SQLiteDatabase db = ((MyApp) app()).getDatabase();
        Set<String> created = new HashSet<>();
        // Names are lower-cased on both sides, so a declared name matches however SQLite stored
        // its case.
        try (Cursor c = db.rawQuery("SELECT lower(name) FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext())
                created.add(c.getString(0));
        }
        // Case-insensitive, anchored at the start of the text. It captures the name after CREATE
        // TABLE, an optional IF NOT EXISTS and an optional bracket: "  create table if not exists
        // [Visit] (" gives Visit.
        Pattern name = Pattern.compile("(?is)^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\\[?(\\w+)");
        List<String> missing = new ArrayList<>();
        // The package folder is found from where DatabaseHelper.class was loaded. This needs the
        // classes to sit in a directory, since new File(URI) throws for a jar URI.
        File dir = new File(DatabaseHelper.class.getResource("DatabaseHelper.class").toURI()).getParentFile();
        for (String file : dir.list()) {
            // Nested classes such as A$B.class are loaded too, by their binary name.
            if (!file.endsWith(".class"))
                continue;
            for (Field f : Class.forName("com.rennerix.mtrade.grinfeld.roman.database." + file.replace(".class", "")).getDeclaredFields()) {
                // f.get(null) needs a static field, and only String fields can hold SQL text.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class)
                    continue;
                // Lets private constants be read.
                f.setAccessible(true);
                // A null field becomes "null", which the pattern does not match.
                Matcher m = name.matcher(String.valueOf(f.get(null)));
                // Fields whose text does not begin with CREATE TABLE are skipped; each matched
                // name missing from sqlite_master is reported with its class and field.
                if (m.find() && !created.contains(m.group(1).toLowerCase()))
                    missing.add(file + "." + f.getName() + " -> " + m.group(1));
            }
        }
        assertTrue("not created: " + missing, missing.isEmpty());

        // the GPS points ReportingService keeps and uploads (ExtraTableSql: geolocations)
        Geolocation point = new Geolocation();
        point.setProvider("gps");
        point.setTime(1765000000000L);
        point.setLatitude(51.672);
        point.setLongitude(39.1843);
        // A new point, read back by send = 0, must be the only unsent one and keep its latitude.
        GeolocationDao.insertGeolocation(db, point);
        List<Geolocation> unsent = GeolocationDao.queryGeolocations(db, "send = ?", new String[]{"0"}, "time", null);
        assertEquals(1, unsent.size());
        assertEquals(51.672, unsent.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void importedFirmsArrayGivesTheFirmOfTheOrderItsPaymentSign() {
        TestSupport.importReferenceData();
        SQLiteDatabase db = ((MyApp) app()).getDatabase();
        // OrderCommonFragment: each FirmsArray key is a Firm code; a new order's firm looks up "0" + code
        for (String code : new String[]{"K001", "K002"}) {
            Client client = Client.load(db, code);
            for (String key : client.currentFirm().keySet()) {
                // Each key must parse as a short code that Firm.load finds, and the map must also
                // hold that code with a leading "0": firm code 1 needs key "01".
                Firm firm = Firm.load(app(), Short.parseShort(key));
                assertNotNull(code + " firm " + key, firm);
                assertTrue(code + " firm " + key, client.currentFirm().containsKey("0" + firm.getCode()));
            }
        }
        // The first value of the map is "П" for K001 and empty for K002 in the imported data.
        assertEquals("П", Client.load(db, "K001").currentFirm().values().iterator().next());
        assertEquals("", Client.load(db, "K002").currentFirm().values().iterator().next());
    }

    @Test
    public void tickingALineOfTheCurrentOrderAfterAnotherOrderIsBuiltChangesTheCurrentTotals() {
        // The current order gets one unticked line. Building another Order in between must still
        // leave toggle() updating the current order, so its unchecked count drops from 1 to 0.
        Order.newOrder("M01");
        OrderItem line = new OrderItem();
        Order.getOrder().addItem(line); // unticked
        new Order((short) 7); // as Order.load builds one for a send or the day's sums
        line.toggle();
        assertEquals(0, Order.getOrder().getUncheckedCount());
    }

    @Test
    public void wheelStepsOneRowPerTapAndStopsAtItsEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        // Two items and three visible rows, so a third of the height is one row.
        wheel.setViewAdapter(new ArrayWheelAdapter<>(activity, new String[]{"шт", "упак"}));
        wheel.setVisibleItems(3);
        List<String> changes = new ArrayList<>();
        wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        activity.setContentView(wheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        float row = wheel.getHeight() / 3f;

        // 2.5 rows is the middle of the third visible row, below the current item; 0.5 rows is the
        // first, above it. From item 0 the four taps give 0→1, no change, 1→0, no change, so only
        // two changes are recorded.
        tap(wheel, row * 2.5f); // the row below the middle (GoodsQuantityFragment: pack unit)
        tap(wheel, row * 2.5f); // no row after the last
        tap(wheel, row * 0.5f);
        tap(wheel, row * 0.5f); // none before the first
        assertEquals(0, wheel.getCurrentItem());
        assertEquals("[0>1, 1>0]", changes.toString());
    }

    @Test
    public void lazyListAsksForMoreOncePerLengthNearItsEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListViewLazy list = new ListViewLazy(activity);
        // 40 rows in a list 400 px high.
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        for (int i = 0; i < 40; i++)
            rows.add("row " + i);
        int[] asked = new int[1];
        list.setListViewListener(() -> asked[0]++);
        list.setAdapter(rows);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // No request while the top rows are shown.
        assertEquals(0, asked[0]);

        // Items 39 and 38 are both at the end of 40 rows, yet only one request is made for this
        // length.
        list.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(38);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked[0]); // an empty next page must not make it ask again

        // The adapter grows to 80 rows, so reaching the new end at 79 asks once more.
        for (int i = 40; i < 80; i++)
            rows.add("row " + i);
        list.setSelection(79);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, asked[0]);
    }

    /**
     * A down and an up at x = 10 and the same y, 50 ms apart, which the wheel takes as a tap at
     * that height.
     */
    private static void tap(WheelView wheel, float y) {
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
