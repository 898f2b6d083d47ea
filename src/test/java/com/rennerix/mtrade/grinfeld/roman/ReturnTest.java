/*
 * Walks a goods return through the screens under Robolectric, with AsyncTasks run inline.
 * openGoodsList opens a new K001 return through OrderTest.openFromJournal(2, 0) and sets the act
 * type. It then confirms the header and opens the goods picker on the "Напитки" group with
 * filter_everything. returnWithGoods adds T005 through ReturnQuantityFragment with count 3 and
 * price 30, and leave goes back to ReturnGoodsFragment. The tests check the static
 * Returns.getReturn(), the Returns and ReturnItem tables, or what the server stored. restoreFilter
 * resets the static GoodsListFragment.filterMode after each test.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.rennerix.mtrade.grinfeld.roman.components.WheelView;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.JournalFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ReturnCommonFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ReturnGoodsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ReturnQuantityFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.WorkModeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Return: journal → client → header → goods (tree, quantity) → prices from the server → saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class ReturnTest {

    /**
     * Set by openGoodsList; every other helper expects it.
     */
    private MainActivity main;

    private Fragment content() {
        // Pending transactions run first, so a fragment just committed is the one found.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    private Fragment inTree() {
        main.getFragmentManager().executePendingTransactions();
        // The picker fills contentMain, and its current list sits inside it in fragmentContainer.
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps the row whose text holds name in the list of the fragment in the picker's container. */
    private void tap(String name) {
        // Polls until the row exists, since the list may still be loading.
        waitFor(name, () -> row(name) >= 0);
        ListView list = ((ListFragment) inTree()).getListView();
        int at = row(name);
        // performItemClick with a null view calls the list's item click listener for position at.
        list.performItemClick(null, at, at);
        // Waits until executePendingTransactions returns false, meaning nothing from the tap is
        // left to commit.
        waitFor("tap " + name, () -> !main.getFragmentManager().executePendingTransactions());
    }

    /**
     * Goods rows match by exact code and other rows by text containing name. Gives -1 while the
     * container holds no ListFragment with a view and an adapter.
     */
    private int row(String name) {
        Fragment f = inTree();
        if (!(f instanceof ListFragment) || f.getView() == null || ((ListFragment) f).getListView().getAdapter() == null) return -1;
        android.widget.ListAdapter a = ((ListFragment) f).getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof Goods ? ((Goods) a.getItem(i)).getCode().equals(name)
                    : String.valueOf(a.getItem(i)).contains(name)) return i;
        return -1;
    }

    /** Opens a new return of K001 (act radio given) and the goods list of "Напитки" in the picker; returns the picker. */
    private Fragment openGoodsList(int actRadio) {
        // From here AsyncTasks run on the calling thread, so loading and the price pass finish
        // inside the clicks.
        TestSupport.inlineAsyncTasks();
        main = OrderTest.openFromJournal(2, 0);
        ReturnCommonFragment header = (ReturnCommonFragment) content();
        ((android.widget.RadioButton) header.getView().findViewById(actRadio)).setChecked(true);
        header.getView().findViewById(R.id.rc_btOk).performClick();
        waitFor("return goods", () -> content() instanceof ReturnGoodsFragment);
        ReturnGoodsFragment goods = (ReturnGoodsFragment) content();
        goods.getView().findViewById(R.id.rg_btAddGoods).performClick();
        // Item 0 of the add-goods dialog opens the goods tree.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor("tree", () -> inTree() != null);
        // The picker itself, kept to tell when the screen returns to it.
        Fragment tree = content();
        tap("Напитки");
        waitFor("goods list", () -> inTree() instanceof GoodsListFragment);
        // Shows every goods row of the group; this changes filterMode, which restoreFilter resets.
        inTree().onOptionsItemSelected(new RoboMenuItem(R.id.filter_everything));
        return tree;
    }

    /** Opens a new return of K001 (act radio given) with T005 from the goods tree, price typed 30. */
    private ReturnGoodsFragment returnWithGoods(int actRadio) {
        Fragment tree = openGoodsList(actRadio);
        tap("T005");
        waitFor("quantity", () -> content() instanceof ReturnQuantityFragment);
        android.widget.EditText count = content().getView().findViewById(R.id.rq_etCount);
        // The count field must be laid out and take focus, as a tap would give it, before the text
        // is typed.
        assertTrue(count.getWidth() > 0 && count.requestFocus() && count.hasFocus()); // as a tap gives it
        count.setText("3");
        ((android.widget.EditText) content().getView().findViewById(R.id.rq_etPrice)).setText("30");
        content().getView().findViewById(R.id.rq_btOK).performClick();
        waitFor("back to picker", () -> content() == tree);
        return leave(tree);
    }

    private ReturnGoodsFragment leave(Fragment tree) {
        OrderTest.back(tree); // the first BACK leaves the group's goods list, the second the picker
        OrderTest.back(tree);
        waitFor("return goods", () -> content() instanceof ReturnGoodsFragment);
        return (ReturnGoodsFragment) content();
    }

    @After
    public void restoreFilter() {
        GoodsListFragment.filterMode = 1; // static, shared by tests
    }

    /** The count wheel of the goods list row showing code. */
    private WheelView countWheel(String code) {
        // Only the list's current child views are scanned, so this gives null until the row is on
        // screen. The wheel's tag holds the row's Goods.
        ListView list = ((ListFragment) inTree()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            WheelView wheel = list.getChildAt(i).findViewById(R.id.gli_wheelCount);
            if (wheel != null && wheel.getTag() instanceof Goods && ((Goods) wheel.getTag()).getCode().equals(code)) return wheel;
        }
        return null;
    }

    @Test
    public void returnIsSavedAfterTheServerPricePass() {
        Fragment tree = openGoodsList(R.id.rb_act_return);
        waitFor("T005 wheel", () -> countWheel("T005") != null && countWheel("T005").getHeight() > 0);
        WheelView wheel = countWheel("T005");
        // Half the height plus height / (protocolVersion + 1) is the middle of the row below the
        // centre. For a 300 px wheel and version 2 that is 150 + 100 = 250, inside the third of
        // three rows.
        float y = wheel.getHeight() / 2f + wheel.getHeight() / (AppConfig.getInstance(main).getProtocolVersion() + 1f);
        long now = SystemClock.uptimeMillis(); // a tap on the row below the middle: count 0 -> 1
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        ReturnGoodsFragment goods = leave(tree);
        assertEquals(1, Returns.getReturn().getItemsCount());
        goods.onOptionsItemSelected(new RoboMenuItem(R.id.action_remainder_and_discounts));
        // Returns at once; the price pass has already run inline.
        waitFor("prices", () -> true); // ReturnPricesTask runs inline (inlineAsyncTasks)
        String answer = TestApp.server.store.call("ПолучитьЦеныВозврата", "M01;K001;T005", null, true); // T005|33,95;
        // The same server answer is split on | and ;, and the comma becomes a dot: "T005|33,95;"
        // gives 33.95.
        float serverPrice = Float.parseFloat(answer.split("[|;]")[1].replace(',', '.'));
        assertEquals(serverPrice, Returns.getReturn().getItem(0).getPrice(), 0.001);

        // rg_btOk asks for confirmation, and its positive button saves the return.
        goods.getView().findViewById(R.id.rg_btOk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> OrderTest.count("ReturnItem") == 1);
        assertEquals("Возврат сохранён", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OrderTest.count("Returns"));
        // The saved line keeps the server's price.
        assertEquals(serverPrice, Double.parseDouble(android.database.DatabaseUtils.stringForQuery(
                ((MyApp) TestSupport.app()).getDatabase(), "SELECT Price FROM ReturnItem", null)), 0.001);
    }

    /**
     * 200 is above 127, the largest byte value, and must reach the return line whole.
     */
    @Test
    public void countAbove127ReachesTheReturnLine() {
        Fragment tree = openGoodsList(R.id.rb_act_return);
        tap("T005");
        waitFor("quantity", () -> content() instanceof ReturnQuantityFragment);
        android.widget.EditText count = content().getView().findViewById(R.id.rq_etCount);
        assertTrue(count.requestFocus()); // as a tap gives it
        count.setText("200");
        ((android.widget.EditText) content().getView().findViewById(R.id.rq_etPrice)).setText("30");
        content().getView().findViewById(R.id.rq_btOK).performClick();
        waitFor("back to picker", () -> content() == tree);
        leave(tree); // the picker hands its lines back to the return
        assertEquals(200, Returns.getReturn().getItem(0).getCount(), 0.001);
    }

    /**
     * T005's stock is set to 0.5 after the list is built. With only the price typed, the line must
     * come back with count 1.
     */
    @Test
    public void goodsSoldInHalvesKeepTheirCountInTheForm() {
        Fragment tree = openGoodsList(R.id.rb_act_return);
        ((MyApp) TestSupport.app()).getDatabase().execSQL("UPDATE GoodsInStor SET Quant = 0.5 WHERE Code = 'T005'");
        inTree().onOptionsItemSelected(new RoboMenuItem(R.id.filter_everything)); // the list again, from the table
        tap("T005");
        waitFor("quantity", () -> content() instanceof ReturnQuantityFragment);
        ((android.widget.EditText) content().getView().findViewById(R.id.rq_etPrice)).setText("30");
        content().getView().findViewById(R.id.rq_btOK).performClick();
        waitFor("back to picker", () -> content() == tree);
        leave(tree);
        assertEquals(1, Returns.getReturn().getItem(0).getCount(), 0.001);
    }

    /**
     * With the rb_repayment act, rg_btOk and no photo gives the toast and no dialog. Once
     * setPhotoIsExist(1) is called, the save confirmation shows.
     */
    @Test
    public void actType2IsNotSavedWithoutPhoto() {
        ReturnGoodsFragment goods = returnWithGoods(R.id.rb_repayment);
        // Clears recorded dialogs, so one from earlier steps is not taken for a dialog shown now.
        ShadowDialog.reset();
        goods.getView().findViewById(R.id.rg_btOk).performClick();
        assertEquals("Необходим фотоотчёт", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        Returns.getReturn().setPhotoIsExist((byte) 1); // what CamActivity's type-12 report sets
        goods.getView().findViewById(R.id.rg_btOk).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the save confirmation
    }

    @Test
    public void returnPhotoIsUploadedAndBoundWhenTheReturnIsSent() throws Exception {
        ReturnGoodsFragment goods = returnWithGoods(R.id.rb_repayment);
        goods.onOptionsItemSelected(new RoboMenuItem(R.id.action_return_photo));
        // The return's photo menu starts CamActivity for a result. Its "uuid_doc" extra is later
        // the key of the photos the server binds to the return.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, camera).setup().get();
        cam.findViewById(R.id.action_capture).performClick();
        waitFor("photo row", () -> OrderTest.count("PaybackPhoto") == 1);
        cam.findViewById(R.id.action_done).performClick();
        // The result is handed back by hand with an empty intent.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        TestSupport.runStartedServices(); // the upload
        // The photo reaches the server before the return is sent.
        assertEquals(1, TestApp.server.store.photos.size());

        goods.getView().findViewById(R.id.rg_btOk).performClick(); // act type 2, now with its photo
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving leads back to the journal, whose tab 2 page lists the saved return.
        waitFor("journal", () -> content() instanceof WorkModeFragment);
        ListView list = null;
        for (Fragment f : content().getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == 2) list = ((JournalFragment) f).getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // send
        // Sending the return binds its photo, after which the PaybackPhoto row is removed.
        waitFor("photo bound", () -> OrderTest.count("PaybackPhoto") == 0);
        assertEquals(1, TestApp.server.store.returns.size());
        // Index 1 of the first stored line holds the count with three decimals.
        assertEquals("3.000", TestApp.server.store.returns.get(0).lines.get(0)[1]); // the count typed
        assertEquals(1, TestApp.server.store.returnPhotos.get(camera.getStringExtra("uuid_doc")).size());
    }
}
