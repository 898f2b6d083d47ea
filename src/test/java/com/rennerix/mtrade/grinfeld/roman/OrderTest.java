/*
 * Robolectric tests that walk the order flow as a user does: start screen, journal, a new document
 * for a client, the order header (OrderCommonFragment), the goods screen (OrderGoodsFragment), the
 * goods picker and GoodsQuantityFragment, then saving and sending. The main field holds the
 * current test's activity, content() applies pending fragment transactions before reading
 * contentMain, and waitFor polls conditions that depend on async tasks, services or the server.
 * Order.getOrder() exposes the order being edited, so lines are checked without the UI.
 * GoodsListFragment.filterMode is static, so it is restored after every test; the static helpers
 * are left visible to the package.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.rennerix.mtrade.grinfeld.roman.background.OrderSendTask;
import com.rennerix.mtrade.grinfeld.roman.background.ReturnSendTask;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderCommonFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderGoodsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.WorkModeFragment;
import com.rennerix.mtrade.grinfeld.roman.listeners.PromotionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import salesstub.Store;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order: journal → client → header → goods (picker, quantity) → saved, discounts from the server, sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class OrderTest {

    /**
     * Set by each test before content() or the helpers are used.
     */
    private MainActivity main;

    private Fragment content() {
        // Clicks only commit transactions; applying them first keeps contentMain from still
        // holding the previous screen.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** Start screen → journal page (1 orders, 2 returns, 3 payments) → fab → the client K001 from the list. */
    static MainActivity openFromJournal(int page, int clientIndex) {
        MainActivity main = TestSupport.openMainWithData();
        main.findViewById(R.id.more_info).performClick();
        // executePendingTransactions returns false once nothing is left to run, so each such wait
        // ends when the screen change has settled.
        waitFor("journal", () -> !main.getFragmentManager().executePendingTransactions());
        Fragment journal = main.getFragmentManager().findFragmentById(R.id.contentMain);
        assertTrue(journal instanceof WorkModeFragment);
        ((ViewPager) journal.getView().findViewById(R.id.viewpager)).setCurrentItem(page);
        waitFor("page", () -> true);
        main.findViewById(R.id.fab).performClick();
        waitFor("client list", () -> !main.getFragmentManager().executePendingTransactions());
        ClientSelectFragment clients = TestSupport.clientsPage(main.getFragmentManager().findFragmentById(R.id.contentMain));
        ListView list = clients.getListView();
        // Clicks the row at clientIndex with that row's view and id, as a tap would.
        list.performItemClick(list.getChildAt(clientIndex), clientIndex, list.getItemIdAtPosition(clientIndex));
        waitFor("document", () -> !main.getFragmentManager().executePendingTransactions());
        return main;
    }

    /** On the order header: OK opens the goods screen. */
    private OrderGoodsFragment openGoods() {
        OrderCommonFragment header = (OrderCommonFragment) content();
        header.getView().findViewById(R.id.oc_btOk).performClick();
        waitFor("goods screen", () -> content() instanceof OrderGoodsFragment);
        return (OrderGoodsFragment) content();
    }

    private static String text(Fragment screen, int id) {
        return ((android.widget.TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private static int light(Fragment screen) {
        // The traffic light's state is identified by the drawable resource its background was
        // created from.
        return shadowOf(screen.getView().findViewById(R.id.view_traffic_light).getBackground()).getCreatedFromResId();
    }

    @Test
    public void minimumSumLightTurnsGreenWhenTheDaysOrdersReachTheClientsMinimum() throws Exception {
        // Async tasks run inline, so the sums are computed without background threads.
        TestSupport.inlineAsyncTasks();
        main = openFromJournal(1, 0);
        OrderGoodsFragment goods = openGoods();
        // K001's minimum is 3000; with no orders that day the sum is 0.00 and the light red.
        waitFor("minimum sum", () -> text(goods, R.id.txt_min_amount_order).equals("3000.00Р"));
        assertEquals("0.00Р", text(goods, R.id.txt_amount_order_today));
        assertEquals(R.drawable.traffic_light_red, light(goods));

        // the server already holds an order of K001 for the same ship day, above the minimum (3000)
        Store.Doc held = new Store.Doc();
        held.uid = "3f2a0000-0000-0000-0000-000000000009";
        held.mgr = "M01";
        held.cl = "K001";
        // The ship day is taken from the order being edited and converted to a local date in the
        // system zone, so the server counts the held order for the same day.
        held.shipDay = java.time.Instant.ofEpochMilli(com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder()
                .getDateShip().getTime()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        // One line of 40 T001 at 89.90, i.e. 3596.00, above the 3000 minimum.
        held.lines.add(new String[]{"T001", "40", "89.90"});
        TestApp.server.store.orders.add(held);

        waitFor("server's debt", () -> text(goods, R.id.og_lbCurCredit).startsWith("Стоп отгрузка!")); // answered, then left
        goods.getView().findViewById(R.id.og_btCancel).performClick(); // back to the header (through UpdateDataIntentService)
        TestSupport.runStartedServices();
        waitFor("header", () -> content() instanceof OrderCommonFragment);
        OrderGoodsFragment again = openGoods();
        // Reopening the goods screen fetches the day's sum again: 3596.00 reaches 3000, so the
        // light turns green.
        waitFor("today's sum", () -> text(again, R.id.txt_amount_order_today).equals("3596.00Р"));
        assertEquals(R.drawable.traffic_light_green, light(again));
    }

    /** In the open goods picker: taps the goods, GoodsQuantityFragment (one pack), OK. */
    private void pick(String code) {
        Fragment tree = content();
        showAllGoods(tree);
        // Waits until the list has at least one row besides its footers.
        waitFor("goods list", () -> goodsList(tree) != null && goodsList(tree).getAdapter() != null
                && goodsList(tree).getAdapter().getCount() > goodsList(tree).getFooterViewsCount());
        ListView list = goodsList(tree);
        // Ends at the last row with that code, or -1 if none is listed.
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object goods = list.getAdapter().getItem(i);
            if (goods instanceof com.rennerix.mtrade.grinfeld.roman.entity.Goods
                    && ((com.rennerix.mtrade.grinfeld.roman.entity.Goods) goods).getCode().equals(code)) at = i;
        }
        // No row view is needed; the item click listener gets position and id.
        list.performItemClick(null, at, at);
        waitFor("quantity", () -> content() instanceof com.rennerix.mtrade.grinfeld.roman.fragments.GoodsQuantityFragment);
        // OK with the default quantity adds the goods to the order.
        content().getView().findViewById(R.id.gq_btOK).performClick();
        // The picker returns as the same fragment instance it was before the quantity screen.
        waitFor("back to picker", () -> content() == tree);
    }

    /** The picker's menu "all goods": the rests are 0 until the rest update (another job) runs. */
    static void showAllGoods(Fragment tree) {
        waitFor("goods list", () -> goodsList(tree) != null);
        // The menu item goes to the list fragment inside fragmentContainer, which holds the
        // filter.
        tree.getFragmentManager().findFragmentById(R.id.fragmentContainer)
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.filter_everything));
    }

    @org.junit.After
    public void restoreFilter() {
        // Put back to 1 so a filter chosen in one test does not leak into the next.
        com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment.filterMode = 1; // static, shared by tests
    }

    static ListView goodsList(Fragment tree) {
        Fragment f = tree.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Null until the list fragment exists and has a view, so waits can poll it.
        return f != null && f.getView() != null ? ((android.app.ListFragment) f).getListView() : null;
    }

    /** The BACK key on a screen that listens for it (the goods picker hands its choice back so). */
    static void back(Fragment screen) {
        // Dispatched to the fragment's own view rather than the activity.
        screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static int count(String table) {
        // Number of rows in the given table of the app database.
        return (int) android.database.DatabaseUtils.queryNumEntries(((MyApp) app()).getDatabase(), table);
    }

    @Test
    public void orderWithTwoGoodsIsSavedAndSent() throws Exception {
        openPicker();
        pickAndReturn("T001", "T002").onContextItemSelected(lineMenu(R.id.menuOrderGoodsList_info, 0));
        waitFor("info", () -> content() instanceof com.rennerix.mtrade.grinfeld.roman.fragments.GoodsInfoFragment2);
        // The info screen's first child fragment is a ListView of maps; row 2's "right" column
        // holds the line's price.
        ListView info = (ListView) content().getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("89.90Р", ((java.util.Map<?, ?>) info.getAdapter().getItem(2)).get("right")); // the line's price
        main.getFragmentManager().popBackStack(); // Back (Robolectric's Activity.onBackPressed only finishes)
        waitFor("goods screen", () -> content() instanceof OrderGoodsFragment);
        OrderGoodsFragment goods = (OrderGoodsFragment) content();
        assertEquals(2, com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder().getItems().size());
        // OK saves the order and returns to the journal.
        goods.getView().findViewById(R.id.og_btOk).performClick();
        waitFor("saved", () -> ShadowToast.showedToast("Заявка сохранена")); // the draft (999) has the rows before
        assertEquals(2, count("OrderItem"));
        assertTrue(content() instanceof WorkModeFragment);
        // TotalSum equals the sum of line amounts: 854.10 is ten T001 at 85.41 (89.90 less 5%,
        // rounded to the kopeck) and 995.00 is ten T002, together 1849.10.
        assertEquals("1849.10 1849.10", android.database.DatabaseUtils.stringForQuery(((MyApp) app()).getDatabase(),
                "SELECT printf('%.2f %.2f', TotalSum, (SELECT sum(OIAmount) FROM OrderItem)) FROM Orders", null)); // T001's discount

        // sent as "send all" does: OrderSendTask with the saved order's id
        short id = (short) android.database.DatabaseUtils.longForQuery(((MyApp) app()).getDatabase(), "SELECT NumOrder FROM Orders", null);
        // Set by the callback so the wait can see the send finish.
        boolean[] sent = {false};
        new OrderSendTask(main, new PromotionListener() {
            public void onOrdersSent(OrderSendTask task) { sent[0] = true; }
            public void onReturnsSent(ReturnSendTask task) { }
        }).execute(id);
        // The server then holds exactly one order, for K001.
        waitFor("order sent", () -> sent[0]);
        assertEquals(1, TestApp.server.store.orders.size());
        Store.Doc doc = TestApp.server.store.orders.get(0);
        assertEquals("K001", doc.cl);
        // The server's content query for the document's uid lists each line as code, quantity,
        // amount and a fourth field, separated by bars and ending in a semicolon.
        assertEquals("T001|10|854.10|0;T002|10|995.00|0;", TestApp.server.store.call("СодержаниеВОперативке", doc.uid, null, true));
    }

    /** A long-pressed line's context menu item (the order list passes the line's position). */
    private static org.robolectric.fakes.RoboMenuItem lineMenu(int id, int position) {
        // Overrides getMenuInfo to return AdapterContextMenuInfo with both position and id set to
        // position, from which the goods screen reads the chosen line.
        return new org.robolectric.fakes.RoboMenuItem(id) {
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** A new order from the journal; on its header OK, "add goods", the tree (load type 1: the lazily paged goods list). */
    private void openPicker() {
        TestSupport.inlineAsyncTasks();
        main = openFromJournal(1, 0);
        openGoods().getView().findViewById(R.id.og_btAddGoods).performClick();
        // Item 1 of the load-type dialog opens the tree with the lazily paged list.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor("tree", () -> !main.getFragmentManager().executePendingTransactions());
    }

    /** Picks these goods in the open picker and goes back to the order's goods screen. */
    private OrderGoodsFragment pickAndReturn(String... codes) {
        for (String code : codes)
            pick(code);
        // The BACK key makes the picker hand its choices back to the goods screen.
        back(content());
        waitFor("goods screen", () -> content() instanceof OrderGoodsFragment);
        return (OrderGoodsFragment) content();
    }

    @Test
    public void specialPriceTypedWithoutTheCurrencySignIsKept() throws Exception {
        openPicker();
        pickAndReturn("T001").onContextItemSelected(lineMenu(R.id.menuOrderGoodsList_edit, 0));
        waitFor("quantity", () -> content() instanceof com.rennerix.mtrade.grinfeld.roman.fragments.GoodsQuantityFragment);
        // The special price box must be checked for the typed price to be used.
        content().getView().findViewById(R.id.gq_cbSpecialPrice).performClick();
        ((android.widget.EditText) content().getView().findViewById(R.id.gq_etPrice)).setText("150"); // no "Р"
        content().getView().findViewById(R.id.gq_btOK).performClick();
        waitFor("goods screen", () -> content() instanceof OrderGoodsFragment);
        // The plain number is kept as the line's price.
        assertEquals(150f, com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder().getItems().get(0).getPrice(), 0.001f);
    }

    @Test
    public void removingEveryLineOfTheDraftDeletesItsItemRows() throws Exception {
        openPicker();
        OrderGoodsFragment goods = pickAndReturn("T001");
        // Picking alone stores the line in the draft order, before any save.
        assertEquals(1, count("OrderItem")); // the draft (999) keeps its line
        ListView lines = goods.getView().findViewById(android.R.id.list);
        waitFor("lines", () -> lines.getChildCount() > 0);
        lines.getChildAt(0).findViewById(R.id.ogi_check).performClick();
        goods.onContextItemSelected(lineMenu(R.id.menuOrderGoodsList_delete, 0)); // deletes the checked lines
        assertEquals(0, com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder().getItems().size());
        // Rereading the draft from the database shows no line survived there.
        com.rennerix.mtrade.grinfeld.roman.entity.Order.loadUnsavedOrder(main); // the draft read back
        assertEquals(0, com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder().getItems().size());
        assertEquals(0, count("OrderItem"));
    }

    @Test
    public void pagedGoodsListWithAWarehouseUncheckedShowsTheGoodsOfTheCheckedOne() throws Exception {
        openPicker();
        Fragment tree = content();
        showAllGoods(tree);
        waitFor("goods list", () -> goodsList(tree).getAdapter().getCount() > goodsList(tree).getFooterViewsCount());
        // Rebuilding the options menu makes the warehouse submenu available.
        main.invalidateOptionsMenu();
        waitFor("menu", () -> true);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        android.view.SubMenu warehouses = menu.findItem(R.id.action_sclad).getSubMenu();
        // The submenu's order is not fixed, so the item with that title is located first.
        int first = warehouses.getItem(0).getTitle().equals("Основной склад") ? 0 : 1;
        menu.performIdentifierAction(warehouses.getItem(first).getItemId(), 0); // unchecked: T001 is on "Склад 2" too
        waitFor("page", () -> true);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < goodsList(tree).getAdapter().getCount(); i++)
            if (goodsList(tree).getAdapter().getItem(i) instanceof com.rennerix.mtrade.grinfeld.roman.entity.Goods)
                shown.append(((com.rennerix.mtrade.grinfeld.roman.entity.Goods) goodsList(tree).getAdapter().getItem(i)).getCode());
        // Only T001 remains listed.
        assertEquals("T001", shown.toString());
    }

    /** Menu "auto order": ПолучитьАвтозаказ less the excluded groups; the context menu's edit (GoodsInfoFragment →
     *  GoodsQuantityFragment) changes the saved quantity; its image comes from the catalogue URL setting. */
    @Test
    public void autoOrderFromTheServerLessExcludedGroupsThenALineEditedAndItsImageShown() throws Exception {
        TestSupport.inlineAsyncTasks();
        AppUtils.putPrefString(app(), R.string.pref_autoOrder, "Основной|Новинки"); // the server's types, as imported
        main = openFromJournal(1, 0);
        openGoods().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_auto_ticket));
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0); // "Основной"
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // both groups stay excluded (T007)
        java.util.List<com.rennerix.mtrade.grinfeld.roman.entity.OrderItem> items =
                com.rennerix.mtrade.grinfeld.roman.entity.Order.getOrder().getItems();
        // The server's auto order gives two lines once the request completes.
        waitFor("auto order", () -> items.size() == 2);
        assertEquals("T001 10 T005 12", items.get(0).getCodeGoods() + " " + items.get(0).getCount() + " "
                + items.get(1).getCodeGoods() + " " + items.get(1).getCount()); // server's code|quantity
        // T005 keeps 35.00.
        assertEquals(35.00f, items.get(1).getPrice(), 0.001f); // T001's own 5% discount does not carry over to T005

        ((OrderGoodsFragment) content()).onContextItemSelected(lineMenu(R.id.menuOrderGoodsList_edit, 0));
        waitFor("quantity", () -> content() instanceof com.rennerix.mtrade.grinfeld.roman.fragments.GoodsQuantityFragment);
        android.widget.EditText countEdit = content().getView().findViewById(R.id.gq_etCount);
        assertTrue(countEdit.getWidth() > 0 && countEdit.requestFocus() && countEdit.hasFocus()); // as a tap gives it
        // The line's quantity changes from 10 to 20.
        countEdit.setText("20");
        content().getView().findViewById(R.id.gq_btOK).performClick();
        waitFor("goods screen", () -> content() instanceof OrderGoodsFragment);
        OrderGoodsFragment goods = (OrderGoodsFragment) content();

        goods.onContextItemSelected(lineMenu(R.id.menuOrderGoodsList_image, 0)); // from the catalogue URL setting
        android.widget.ImageView image = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imageViewDialog);
        // The image loads asynchronously from the catalogue URL.
        waitFor("image", () -> image.getDrawable() != null);
        // Dismissed so later dialog lookups do not find it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        ListView lines = goods.getView().findViewById(android.R.id.list);
        waitFor("lines", () -> lines.getChildCount() > 0);
        lines.getChildAt(0).findViewById(R.id.ogi_check).performClick(); // auto order lines come checked: OK drops those
        goods.getView().findViewById(R.id.og_btOk).performClick();
        waitFor("saved", () -> ShadowToast.showedToast("Заявка сохранена"));
        // Only T001 is saved, and OINumItem holds its edited quantity of 20.
        assertEquals("T001|20;", android.database.DatabaseUtils.stringForQuery(((MyApp) app()).getDatabase(),
                "SELECT group_concat(OICodeGoods || '|' || OINumItem, ';') || ';' FROM OrderItem", null));
    }
}
