/*
 * Robolectric tests of the catalogue screens reached from MainActivity, driven through the drawer,
 * menus and list clicks against the sales server in TestApp and the data TestSupport loads. The
 * helpers find fragments by container id, read the shown goods as a string of codes, and wait for
 * asynchronous loads by watching for a new adapter or fragment. The promotion tests run the import
 * themselves and read the unread badge from the drawer. The order tests walk from the journal to a
 * new order for client K001. GoodsListFragment.filterMode is static, so @After resets it to keep
 * one test's filter from leaking into the next.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.background.ImportTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.promotions.Datum;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsGroupFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsGroupListFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsInfoFragment2;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment2;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment3;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsTreeFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderCommonFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.OrderGoodsFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import salesstub.Store;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catalogue, price list and goods picker; promotions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class CatalogueTest {

    /**
     * Set at the start of each test; every helper reads screens from it.
     */
    private MainActivity main;

    private void drawer(int id) {
        TestSupport.drawer(main, id);
    }

    private Fragment byId(int id) {
        // Looks up the fragment now in a container through the platform FragmentManager, not the
        // support one.
        return main.getFragmentManager().findFragmentById(id);
    }

    private Menu menu() {
        // Rebuilds the options menu and lets the looper run, so the returned toolbar menu reflects
        // the current fragment's items and checked states.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private ListView goodsList() {
        // Expects fragmentContainer to hold a GoodsListFragment; any other fragment there throws a
        // ClassCastException.
        return ((GoodsListFragment) byId(R.id.fragmentContainer)).getListView();
    }

    private String goodsShown() {
        StringBuilder sb = new StringBuilder();
        ListView list = goodsList();
        // Codes in adapter order, joined by single spaces, e.g. "T005 T007 T006". An empty list
        // gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(((Goods) list.getAdapter().getItem(i)).getCode()).append(' ');
        return sb.toString().trim();
    }

    /** The goods list changes (a new adapter) after the action. */
    private void reload(Runnable action) {
        // Compared by identity: the action counts as done only once a different adapter object is
        // set, not when the old one changes its data.
        Object before = goodsList().getAdapter();
        action.run();
        waitFor("goods reloaded", () -> goodsList().getAdapter() != before);
    }

    /** nav_price, then a tap on the top group of that name: its goods in the list. */
    private void openGroup(String name) {
        drawer(R.id.nav_price);
        assertTrue(byId(R.id.contentMain) instanceof GoodsTreeFragment);
        // Waits for both the group list fragment and its adapter, since the groups load after the
        // fragment appears.
        waitFor("groups", () -> byId(R.id.fragmentContainer) instanceof GoodsGroupListFragment
                && ((GoodsGroupListFragment) byId(R.id.fragmentContainer)).getListAdapter() != null);
        ListView groups = ((GoodsGroupListFragment) byId(R.id.fragmentContainer)).getListView();
        // With duplicate names the last matching row wins. If no top group matches, the click goes
        // to row -1.
        int row = -1;
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (((Node) groups.getAdapter().getItem(i)).getName().equals(name)) row = i;
        groups.performItemClick(null, row, row);
        waitFor("goods", () -> byId(R.id.fragmentContainer) instanceof GoodsListFragment
                && goodsList().getAdapter() != null);
    }

    @Test
    public void priceListOpensGroupGoodsAndGoodsInformation() {
        main = TestSupport.openMainWithData();
        openGroup("Напитки");
        // The everything filter is set first, because filterMode may hold another mode on entry.
        reload(() -> menu().performIdentifierAction(R.id.filter_everything, 0));
        assertEquals("T005 T007 T006", goodsShown()); // by name
        reload(() -> menu().performIdentifierAction(R.id.filter_rest, 0));
        assertEquals("T006", goodsShown()); // no stock before a stock update: what is in transit
        // Back to all goods, so row 2 below is T006 in the name order.
        reload(() -> menu().performIdentifierAction(R.id.filter_everything, 0));

        goodsList().performItemClick(null, 2, 2); // T006, in transit
        waitFor("goods information", () -> byId(R.id.contentMain) instanceof GoodsInfoFragment2);
        // Page index 2 of this pager is the in-transit page checked below.
        ViewPager pager = byId(R.id.contentMain).getView().findViewById(R.id.viewpager_visit);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("В пути", pager.getAdapter().getPageTitle(2));
        // Row 1 of the first page is expected to hold the goods name.
        ListView info = (ListView) pagerPage(pager, 0);
        String text = DocStatusTest.row(info.getAdapter(), 1, info);
        assertTrue(text, text.contains("Сок яблочный"));
        // The transit page is made current first. A ViewPager keeps only its neighbouring pages by
        // default, so page 2 has no view while page 0 is showing.
        pager.setCurrentItem(2);
        ListView transit = (ListView) pagerPage(pager, 2);
        String arrival = DocStatusTest.row(transit.getAdapter(), 0, transit);
        // The first row of the transit page must carry the expected arrival values.
        assertTrue(arrival, arrival.contains("18.12") && arrival.contains("100"));
    }

    private View pagerPage(ViewPager pager, int position) {
        // Pages are found by their "position" argument, not by their place in the fragment list. A
        // match counts only once its view exists.
        waitFor("page " + position, () -> {
            for (Fragment f : byId(R.id.contentMain).getChildFragmentManager().getFragments())
                if (f.getArguments().getInt("position") == position && f.getView() != null) return true;
            return false;
        });
        // Returns null when no child fragment has that position.
        for (Fragment f : byId(R.id.contentMain).getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == position) return f.getView();
        return null;
    }

    @Test
    public void searchFindsByNameInAnyGroupWithinTheStockFilter() {
        main = TestSupport.openMainWithData();
        openGroup("Напитки");
        // One menu instance is kept, because menu() rebuilds the menu each time. This keeps the
        // expanded SearchView and the filter items below from the same inflated menu.
        Menu menu = menu();
        reload(() -> menu.performIdentifierAction(R.id.filter_everything, 0));
        // The search action must be expanded before its SearchView takes a query.
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Queries go in without submitting (false), so the list reacts to the text change alone.
        reload(() -> search.setQuery("яблоч", false));
        assertEquals("T006", goodsShown());
        // A digit query is matched against names too, and its hits come from beyond the open
        // group.
        reload(() -> search.setQuery("900", false));
        assertEquals("T001 T002", goodsShown()); // any group: buckwheat and rice
        // The stock filter is applied on top of the query still in the search box.
        reload(() -> menu.performIdentifierAction(R.id.filter_rest, 0));
        assertEquals("", goodsShown()); // the rest filter: none has stock before a stock update
    }

    @Test
    public void warehouseFilterDropsGoodsOnlyOnAnUncheckedWarehouse() {
        main = TestSupport.openMainWithData();
        openGroup("Напитки");
        reload(() -> menu().performIdentifierAction(R.id.filter_everything, 0));
        // The warehouse submenu is read from a freshly rebuilt menu, after the everything filter.
        SubMenu warehouses = menu().findItem(R.id.action_sclad).getSubMenu();
        assertEquals(2, warehouses.size());
        // The submenu order is not relied on; the main warehouse is found by its title.
        int first = warehouses.getItem(0).getTitle().equals("Основной склад") ? 0 : 1;
        MenuItem mainStore = warehouses.getItem(first);
        // It starts checked, so performing its action unchecks it and reloads the list.
        assertTrue(mainStore.isChecked());
        reload(() -> menu().performIdentifierAction(mainStore.getItemId(), 0));
        assertEquals("T007 T006", goodsShown()); // T005 lies only on the main warehouse

        byId(R.id.contentMain).getView().findViewById(R.id.btn_stat).performClick(); // the tree's shortcut
        // The shortcut must replace contentMain with the statistics fragment.
        waitFor("statistics", () -> byId(R.id.contentMain) instanceof StatisticsFragment);
    }

    /** The import as the dashboard runs it (not silent): afterwards it loads the promotions (PROMO). */
    private void importWithPromotions() {
        // Reference data is loaded first; the task then runs the files named in
        // R.array.list_files.
        TestSupport.importReferenceData();
        // Expects contentMain to hold the StatisticsFragment, which the task is given.
        StatisticsFragment statistics = (StatisticsFragment) byId(R.id.contentMain);
        ImportTask task = new ImportTask(main, statistics);
        task.execute(main.getResources().getStringArray(R.array.list_files));
        // Waits for the toast that ends the promotions load rather than for the task itself, since
        // the promotions load comes after the import.
        waitFor("promotions loaded", () -> "Загрузка акций завершена".equals(ShadowToast.getTextOfLatestToast()));
    }

    private String badge() {
        // 2 is DrawerLayout's settling state. The badge is read from the nav_promotion item's
        // action view right after this call.
        main.onDrawerStateChanged(2); // the closed drawer starts to move
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_promotion);
        return String.valueOf(((TextView) item.getActionView()).getText());
    }

    @Test
    public void promotionsListedFromTheImportAndOpeningOneMarksItRead() {
        main = TestSupport.openMain().get();
        importWithPromotions();
        // Three promotions are unread after the import.
        assertEquals("3", badge());

        drawer(R.id.nav_promotion);
        waitFor("promotions", () -> byId(R.id.fragmentContainer) instanceof GoodsGroupFragment);
        ExpandableListView list = byId(R.id.fragmentContainer).getView().findViewById(R.id.list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        int crops = -1;
        // The row is found by title, so the order of the three promotions is not relied on.
        for (int i = 0; i < 3; i++)
            if (((Datum) list.getExpandableListAdapter().getGroup(i)).getTitle().equals("Крупы со скидкой")) crops = i;
        // A group row is clicked with its own group id, as a tap would do.
        list.performItemClick(null, crops, list.getExpandableListAdapter().getGroupId(crops));
        waitFor("promotion goods", () -> byId(R.id.fragmentContainer) instanceof GoodsListFragment
                && goodsList().getAdapter() != null);
        assertTrue(goodsShown(), goodsShown().startsWith("T001 T002")); // its goods, then its bonus goods
        // Opening one promotion lowers the unread count from 3 to 2.
        assertEquals("2", badge());
    }

    @Test
    public void unreadCountCountsTheServersUncheckedPromotionsAndZeroKeepsTheBadge() {
        main = TestSupport.openMain().get();
        importWithPromotions();
        SQLiteDatabase db = ((MyApp) TestSupport.app()).getDatabase();
        // Moving promotion 1 to region 7 takes it out of this server's count: 3 becomes 2.
        db.execSQL("UPDATE PromotionChecked SET promotion_region = 7 WHERE id_promotion = 1"); // another server's
        assertEquals("2", badge());
        // This marks every promotion read, so the new count is zero.
        db.execSQL("UPDATE PromotionChecked SET promotion_check = 1");
        assertEquals("2", badge()); // a count of zero leaves the badge as it was
    }

    /** Journal → orders → fab → client K001 → the order header, with the non-liquid quality or not → the order's goods → add goods. */
    private void orderAddGoods(boolean nonLiquid) {
        main = TestSupport.openMainWithData();
        main.findViewById(R.id.more_info).performClick();
        // executePendingTransactions returns false once nothing is pending, so this waits until
        // the journal transaction has run.
        waitFor("journal", () -> !main.getFragmentManager().executePendingTransactions());
        ((ViewPager) byId(R.id.contentMain).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // With the orders page current, the fab starts a new order and shows the client list.
        main.findViewById(R.id.fab).performClick();
        waitFor("client list", () -> !main.getFragmentManager().executePendingTransactions());
        ListView list = TestSupport.clientsPage(byId(R.id.contentMain)).getListView();
        // The K001 row is found by code, then tapped.
        int k001 = TestSupport.clientRow(list, "K001");
        list.performItemClick(null, k001, k001);
        waitFor("order header", () -> byId(R.id.contentMain) instanceof OrderCommonFragment);
        // Only the non-liquid path changes the quality before confirming the header.
        if (nonLiquid) byId(R.id.contentMain).getView().findViewById(R.id.oc_radioQualityNonLiquid).performClick();
        byId(R.id.contentMain).getView().findViewById(R.id.oc_btOk).performClick();
        waitFor("order goods", () -> byId(R.id.contentMain) instanceof OrderGoodsFragment);
        // Leaves the goods choice open. Callers pick with choose(), while the non-liquid test
        // waits for its picker directly.
        byId(R.id.contentMain).getView().findViewById(R.id.og_btAddGoods).performClick();
    }

    /** The goods choice dialog of the order (progress dialogs may show after it). */
    private void choose(int item) {
        // Takes the last showing AlertDialog that has a list, so progress dialogs shown after the
        // choice are skipped.
        AlertDialog choice = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) choice = (AlertDialog) d;
        shadowOf(choice).clickOnItem(item);
    }

    private ListView pickerList() {
        Fragment f = byId(R.id.fragmentContainer);
        // Null until a GoodsListFragment3 with a view sits in fragmentContainer, so it can serve
        // as a wait condition.
        return f instanceof GoodsListFragment3 && f.getView() != null ? ((GoodsListFragment3) f).getListView() : null;
    }

    @Test
    public void orderPickersShowTheClientsMatrixAndItsGoodsWithMustListShipments() {
        orderAddGoods(false);
        choose(2); // Матрица клиента
        // Waits for the matrix fragment and its adapter, since the tree fills in after the
        // fragment appears.
        waitFor("matrix", () -> byId(R.id.fragmentContainer) instanceof GoodsGroupFragment
                && ((ExpandableListView) byId(R.id.fragmentContainer).getView().findViewById(R.id.list))
                .getExpandableListAdapter() != null);
        ExpandableListView matrix = byId(R.id.fragmentContainer).getView().findViewById(R.id.list);
        // K001's matrix: T001 (Бакалея / Крупы), T005 and T006 (Напитки, which has no subgroups)
        assertEquals(1, matrix.getExpandableListAdapter().getGroupCount());
        // Group rows are maps; the Node stored under NODE_KEY gives the group name.
        assertEquals("Бакалея", ((Node) ((java.util.Map<?, ?>) matrix.getExpandableListAdapter().getGroup(0)).get(Node.NODE_KEY)).getName());
        assertEquals(1, matrix.getExpandableListAdapter().getChildrenCount(0));
        // A null convertView makes the adapter inflate a fresh row to read its title from.
        View child = matrix.getExpandableListAdapter().getChildView(0, 0, true, null, matrix);
        assertTrue(String.valueOf(((TextView) child.findViewById(R.id.ggi_title)).getText()).contains("Крупы"));
        // Back to the order goods screen before opening the second picker.
        main.getFragmentManager().popBackStackImmediate();
        waitFor("order goods", () -> byId(R.id.contentMain) instanceof OrderGoodsFragment);

        Store.Doc earlier = new Store.Doc(); // the client has had buckwheat shipped
        earlier.uid = "d0";
        earlier.mgr = "M01";
        earlier.cl = "K001";
        earlier.docNum = "ЗК-1";
        earlier.lines.add(new String[]{"T001", "4", "89.90"});
        // Added straight to the server's store, so the app learns of it only through its next
        // server request.
        TestApp.server.store.orders.add(earlier);
        byId(R.id.contentMain).getView().findViewById(R.id.og_btAddGoods).performClick();
        choose(4); // Товары клиента
        waitFor("client goods", () -> pickerList() != null && pickerList().getAdapter() != null);
        ListView goods = pickerList();
        assertEquals(2, goods.getAdapter().getCount()); // K001's must list (category A): T001, T005
        Goods buckwheat = (Goods) goods.getAdapter().getItem(0);
        Goods water = (Goods) goods.getAdapter().getItem(1);
        assertEquals("T001", buckwheat.getCode());
        // The must-list flag is set after the list is shown, so the test waits for it instead of
        // reading it at once.
        waitFor("must-list shipments", buckwheat::isShipmentMustList);
        assertFalse(water.isShipmentMustList());
        // T001 was shipped in the earlier order, so its flag is 1; T005 was not, so its flag is 0.
        assertEquals("K001|T001|1;K001|T005|0", android.database.DatabaseUtils.stringForQuery(((MyApp) main.getApplication()).getDatabase(),
                "SELECT group_concat(code_client || '|' || code_goods || '|' || isShipmentMustList, ';') FROM ShipmentMustList", null)); // kept for when the server can't answer
    }

    @Test
    public void nonLiquidOrderPicksFromTheServersDefectiveStock() throws Exception {
        orderAddGoods(true);
        // The non-liquid order puts GoodsListFragment2 into contentMain instead of going through
        // choose().
        waitFor("picker", () -> byId(R.id.contentMain) instanceof GoodsListFragment2);
        // Started services do not run by themselves under Robolectric, so they are run here before
        // waiting for the list.
        TestSupport.runStartedServices();
        waitFor("non-liquid goods", () -> pickerList() != null && pickerList().getAdapter() != null);
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < pickerList().getAdapter().getCount(); i++)
            codes.append(((Goods) pickerList().getAdapter().getItem(i)).getCode()).append(' ');
        // Only T002 and T006 are expected from the server's defective stock.
        assertEquals("T002 T006", codes.toString().trim());
    }

    @After
    public void restoreFilter() {
        GoodsListFragment.filterMode = 1; // static, shared by the tests of one run
    }
}
