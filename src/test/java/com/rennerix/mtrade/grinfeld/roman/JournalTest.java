/*
 * Drives the work journal under Robolectric. Each test opens MainActivity with manager code M01,
 * clicks the dashboard's more_info button to reach WorkModeFragment, moves its ViewPager to a tab
 * and works on that tab's JournalFragment. A tap on a row opens an AlertDialog whose items are
 * chosen by position. Results are checked in the app's SQLite tables, in TestApp.server.store, or
 * by the fragment left in contentMain. Reference data and saved documents are put in through
 * TestSupport and ExchangeTest before the tab is opened. The activity field is built by the first
 * openTab call and reused, so later calls in the same test only switch the pager.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.Fragment;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennerix.mtrade.grinfeld.roman.entity.Document;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SlideshowDialogFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitJournalFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.WorkModeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work journal: more_info → WorkModeFragment, its tabs, row dialogs, fabs and the photo grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class JournalTest {
    /**
     * Null until the first openTab call. JUnit makes a new instance for each test method, so each
     * test builds its own MainActivity.
     */
    private MainActivity activity;

    /**
     * Returns the first column of the first row of sql as a string. The callers query tables they
     * expect to hold one row, such as Reserved or OrderState of the single saved order.
     */
    private static String value(String sql) {
        return DatabaseUtils.stringForQuery(((MyApp) app()).getDatabase(), sql, null);
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click (fragment transactions,
     * dialogs) is done before the next assertion.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** the dashboard's more_info, then the tab at this position; gives the tab's page */
    private JournalFragment openTab(int tab) {
        // The manager preference must be set before openMain. The fab test checks that a new
        // return carries it as its agent code.
        if (activity == null) {
            AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
            activity = TestSupport.openMain().get();
            activity.findViewById(R.id.more_info).performClick();
            idle();
        }
        // The pages are child fragments of WorkModeFragment. The one whose "position" argument
        // equals tab is returned: 1 holds orders, 2 returns, 3 payments and 4 photos.
        WorkModeFragment workMode = (WorkModeFragment) activity.getFragmentManager().findFragmentById(R.id.contentMain);
        ((ViewPager) workMode.getView().findViewById(R.id.viewpager)).setCurrentItem(tab);
        idle();
        for (Fragment f : workMode.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == tab)
                return (JournalFragment) f;
        // Reached when the pager has made no fragment for that position.
        throw new AssertionError("no page " + tab);
    }

    /**
     * populateItems makes the shadow ListView create the dialog's rows, so that performItemClick
     * can reach the item at that position.
     */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(item);
        idle();
    }

    /**
     * The fragment now shown in contentMain, used to see where a dialog choice or a fab led.
     */
    private Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /**
     * On the single saved order, dialog item 0 sends it, item 3 opens it in VisitTabsFragment,
     * item 4 marks it STATE_DELETED, and item 5 opens a new unconfirmed order for the same client
     * K001.
     */
    @Test
    public void orderRowDialogSendsMarksAndCopies() {
        TestSupport.importReferenceData();
        ExchangeTest.saveOrder("M01", "K001", "T001", 5);
        JournalFragment orders = openTab(1);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Five tabs; the titles at positions 1 and 4 are checked.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Заявки", tabs.getTabAt(1).getText());
        assertEquals("Фото", tabs.getTabAt(4).getText());

        ListView list = orders.getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        choose(0);
        // Sending finishes asynchronously, so the server store and the local Reserved flag are
        // both polled. The server's docNum must then appear in DocNums.
        TestSupport.waitFor("order sent", () -> TestApp.server.store.orders.size() == 1
                && "1".equals(value("SELECT Reserved FROM Orders")));
        assertEquals(TestApp.server.store.orders.get(0).docNum, value("SELECT DocNums FROM Orders"));

        shadowOf(list).performItemClick(0);
        choose(3);
        assertTrue(screen() instanceof VisitTabsFragment);
        // Returns to the journal before the same list is tapped again.
        activity.getFragmentManager().popBackStackImmediate();

        shadowOf(list).performItemClick(0);
        choose(4);
        assertEquals(Order.STATE_DELETED, value("SELECT OrderState FROM Orders"));

        shadowOf(list).performItemClick(0);
        choose(5);
        assertTrue(screen() instanceof VisitTabsFragment);
        assertEquals(Order.UNCONFIRMED_ORDER_NUMBER, Order.getOrder().getNumOrder());
        assertEquals("K001", Order.getOrder().getClient().getCode());
    }

    /**
     * The fab on tab 1 starts a new unconfirmed order, and the fab on tab 2 starts a return for
     * manager M01. Both show VisitTabsFragment.
     */
    @Test
    public void fabOfEachTabOpensItsScreen() {
        openTab(1);
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(screen() instanceof VisitTabsFragment);
        assertEquals(Order.UNCONFIRMED_ORDER_NUMBER, Order.getOrder().getNumOrder());
        // Back to WorkModeFragment so that openTab(2) finds it in contentMain.
        activity.getFragmentManager().popBackStackImmediate();

        openTab(2);
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(screen() instanceof VisitTabsFragment);
        assertEquals("M01", Returns.getReturn().getCodeAgent());
    }

    /**
     * Two payments are saved. Dialog item 0 sends both, so the server ends with two. Item 1, after
     * its confirmation, deletes one, leaving one Payment row.
     */
    @Test
    public void paymentDialogSendsAllAndDeletes() throws Exception {
        TestSupport.importReferenceData();
        ExchangeTest.savePayment("K001", "РН-0007");
        ExchangeTest.savePayment("K003", "РН-0011");
        JournalFragment payments = openTab(3);
        ListView list = payments.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // a payment whose debt has left the credit rows shows no firm or pay type of the row drawn before it
        int paid = "РН-0011".equals(((Document) list.getAdapter().getItem(0)).mTag) ? 0 : 1;
        ((MyApp) app()).getDatabase().delete("ClientCreditInfo", "NumDoc = ?", new String[]{"РН-0011"});
        // The other payment is drawn first with a fresh view, whose weight text holds the pay-type
        // label. That view is then reused for the РН-0011 row; the empty text shows the reused
        // view's earlier text is cleared. The order of the rows is not assumed: paid is found from
        // mTag.
        View row = list.getAdapter().getView(1 - paid, null, list);
        assertTrue(((TextView) row.findViewById(R.id.jitem_weight)).getText().toString().contains("Тип оплаты"));
        row = list.getAdapter().getView(paid, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.jitem_weight)).getText().toString());

        shadowOf(list).performItemClick(0);
        choose(0);
        TestSupport.waitFor("payments at the server", () -> TestApp.server.store.payments.size() == 2);
        // The second payment the server stored holds РН-0011 at index 2.
        assertEquals("РН-0011", TestApp.server.store.payments.get(1)[2]);

        shadowOf(list).performItemClick(0);
        choose(1);
        // Item 1 only asks first; the positive button does the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", value("SELECT COUNT(*) FROM Payment"));
    }

    /**
     * The fab2 of tab 4 opens VisitJournalFragment. Tapping the first visit starts CamActivity for
     * a result, with the id returned by saveVisit under "uuid_key".
     */
    @Test
    public void visitJournalTakesAPhotoOfTheChosenVisit() {
        TestSupport.importReferenceData();
        String visit = ExchangeTest.saveVisit("K001");
        openTab(4);
        activity.findViewById(R.id.fab2).performClick();
        idle();
        ListView list = ((VisitJournalFragment) screen()).getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        android.content.Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CamActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(visit, camera.getStringExtra("uuid_key"));
    }

    @Test
    public void photoOpensTheSlideshow() throws Exception {
        // An 8×8 JPEG written into the photos directory becomes the single cell of the grid.
        File photo = new File(AppConfig.getInstance(app()).getPhotosDir(), "K001_visit.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        JournalFragment photos = openTab(4);
        RecyclerView grid = photos.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out at 480×800 makes the RecyclerView bind its cells, so the touch
        // at (10, 10) lands on the first one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(1, grid.getAdapter().getItemCount());
        View cell = grid.getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap on the cell.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // The slideshow is found through the support fragment manager by the tag "slideshow", not
        // in contentMain.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("slideshow") instanceof SlideshowDialogFragment);
    }
}
