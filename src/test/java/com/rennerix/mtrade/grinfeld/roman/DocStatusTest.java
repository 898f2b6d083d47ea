/*
 * Checks the screens for a client's orders, document statuses and sales plan against an order
 * placed directly in the stub server's store. Tests open the main activity with loaded data,
 * switch screens through the drawer, and read a list row by building its view and joining the text
 * of every TextView in it, so assertions match substrings whatever the layout. The status screen
 * is a ViewPager of StatDocFragment tabs, each found by the position argument it carries. Tabs and
 * their lists appear later, so helpers wait for the tab, its adapter and its visibility before
 * reading. One test parses the server's reply text into Status objects and runs OrderStatusTask to
 * check the columns it writes to OrderStatus.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Dialog;
import android.app.Fragment;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.background.OrderStatusTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Status;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientTicketFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.DocStatusFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SalesPlansFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatDocFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import salesstub.Store;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The client's orders, document status and sales plan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class DocStatusTest {

    /**
     * Assigned by each test that opens the UI. drawer and content read it, so it must be set
     * before they are called.
     */
    private MainActivity main;

    private void drawer(int id) {
        TestSupport.drawer(main, id);
    }

    private Fragment content() {
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** The texts of a list row as the adapter draws it. */
    static String row(ListAdapter adapter, int position, ViewGroup parent) {
        // Passing a null convertView makes the adapter build a fresh row, so the text reflects its
        // current data and not a recycled view.
        StringBuilder sb = new StringBuilder();
        collect(adapter.getView(position, null, parent), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Walks the tree depth-first and appends each TextView's text followed by " | ". Two text
        // fields "A" and "B" give "A | B | ". A TextView is not a ViewGroup, so at most one of the
        // two checks applies to a view.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** An order of client K001 that the server holds (as if sent earlier). */
    private static void serverOrder() {
        // Manager M01 and client K001 tie this order to the data that openMainWithData loads, so
        // the screens for that manager and client list it.
        Store.Doc d = new Store.Doc();
        d.uid = "3f2a0000-0000-0000-0000-000000000001";
        d.mgr = "M01";
        d.cl = "K001";
        d.docNum = "ЗК-7";
        // Placed two days ago and shipping tomorrow: the status screen finds no orders for today
        // and finds this one once tomorrow is picked.
        d.day = LocalDate.now().minusDays(2);
        d.shipDay = LocalDate.now().plusDays(1);
        // Each line holds goods code, count and price. documentStatus expects two rows in the line
        // dialog, and T004's count of 5 is the line the parse test expects to be out of stock.
        d.lines.add(new String[]{"T001", "10", "89.90"});
        d.lines.add(new String[]{"T004", "5", "110.00"});
        TestApp.server.store.orders.add(d);
    }

    private int clientRow(ListView clients) {
        return TestSupport.clientRow(clients, "K001");
    }

    @Test
    public void clientOrdersListTheOrdersTheServerHolds() {
        main = TestSupport.openMainWithData();
        serverOrder();
        drawer(R.id.nav_ticket_client);
        ListView clients = content().getView().findViewById(android.R.id.list);
        int k001 = clientRow(clients);
        // The position also serves as the row id; performItemClick accepts the null view.
        clients.performItemClick(null, k001, k001);
        waitFor("tickets screen", () -> content() instanceof ClientTicketFragment);
        ListView tickets = content().getView().findViewById(android.R.id.list);
        // The adapter is set only after the orders are loaded; the single row must be the order
        // above.
        waitFor("tickets", () -> tickets.getAdapter() != null);
        assertEquals(1, tickets.getAdapter().getCount());
        String text = row(tickets.getAdapter(), 0, tickets);
        assertTrue(text, text.contains("Заявка ЗК-7") && text.contains("Иванов Иван Иванович"));
    }

    private StatDocFragment tab(int position) {
        // Scans the pager's child fragments and returns null until the tab with that position
        // argument has been created.
        for (Fragment f : content().getChildFragmentManager().getFragments())
            if (f instanceof StatDocFragment && f.getArguments().getInt("position") == position)
                return (StatDocFragment) f;
        return null;
    }

    private ListView shownList(int position) {
        waitFor("tab " + position, () -> tab(position) != null);
        ListView list = tab(position).getListView();
        // The adapter check and the VISIBLE check are both part of the wait, so rows are read only
        // from a filled and shown list.
        waitFor("list of tab " + position, () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void documentStatusShowsRoutesOrdersOfTheDayAndDebts() {
        main = TestSupport.openMainWithData();
        documentStatus();
    }

    @Test
    public void documentStatusOverTheSocketServer() {
        main = TestSupport.openMainWithData();
        // reload makes AppConfig read the changed preference before the same flow runs through the
        // other connection.
        AppUtils.putPrefString(TestSupport.app(), R.string.pref_connection_server, "1"); // "APP" only
        AppConfig.reload(TestSupport.app());
        documentStatus();
    }

    private void documentStatus() {
        serverOrder();
        drawer(R.id.nav_stat_doc);
        assertTrue(content() instanceof DocStatusFragment);
        // Tab 0 lists routes; together its rows must show both delivery states.
        ListView routes = shownList(0);
        String routeRows = "";
        for (int i = 0; i < routes.getAdapter().getCount(); i++) routeRows += row(routes.getAdapter(), i, routes);
        assertTrue(routeRows, routeRows.contains("Доставлено") && routeRows.contains("В пути"));

        androidx.viewpager.widget.ViewPager pager = content().getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // Tab 1 is read only after the pager has made it for the new current item.
        waitFor("tab 1", () -> tab(1) != null);
        View none = tab(1).getView().findViewById(R.id.txt_not_data);
        // The stub order ships tomorrow, so today's list starts empty and shows the no-data view.
        waitFor("no orders today", () -> none.getVisibility() == View.VISIBLE);
        ListView orders = tab(1).getListView();
        // the date button: tomorrow, the ship day of the order
        tab(1).getView().findViewById(R.id.btShipDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // LocalDate months run 1 to 12 and the picker's run 0 to 11, hence the minus one.
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("orders of tomorrow", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1
                && orders.getVisibility() == View.VISIBLE);
        String order = row(orders.getAdapter(), 0, orders);
        assertTrue(order, order.contains("Магазин Ромашка") && order.contains("Заявка № ЗК-7"));
        // A fresh view of row 0 is built to check that the order's third, state line is shown.
        assertEquals(View.VISIBLE, orders.getAdapter().getView(0, null, orders) // its state line shows
                .findViewById(R.id.si_thirdLine).getVisibility());

        // Clicking the order opens a dialog with its lines, which is the latest dialog.
        orders.performItemClick(null, 0, 0);
        Dialog lines = ShadowDialog.getLatestDialog();
        ListView lineList = lines.findViewById(android.R.id.list);
        waitFor("order lines", () -> lineList.getAdapter() != null);
        assertEquals(2, lineList.getAdapter().getCount());
        String first = row(lineList.getAdapter(), 0, lineList);
        // Line rows show the goods name from local data, not the code.
        assertTrue(first, first.contains("Гречка"));

        // Tab 3 lists debts; its first row must carry the debt document number from the loaded
        // data.
        pager.setCurrentItem(3);
        ListView debts = shownList(3);
        String debt = row(debts.getAdapter(), 0, debts);
        assertTrue(debt, debt.contains("РН-0001"));
    }

    @Test
    public void statusListIsParsedFromTheServersText() {
        serverOrder();
        // Tomorrow is now plus 24 hours in milliseconds, formatted as dd.MM.yyyy, which is the
        // order's ship day.
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        // The manager code and the day, joined by ';', form the request. The reply is the raw text
        // that Status parses.
        String text = TestApp.server.store.call("ЗаказыВОперативке", "M01;" + day, null, true);
        ArrayList<Status> list = Status.loadOrdersFromString(text);
        assertEquals(1, list.size());
        Status s = list.get(0);
        assertEquals("3f2a0000-0000-0000-0000-000000000001", s.getTag());
        assertEquals("Магазин Ромашка", s.getClientName());
        assertEquals("Заявка № ЗК-7", s.getLeft2Line());
        // Only the ' Р' ending of the amount text is checked.
        assertTrue(s.getRight2Line(), s.getRight2Line().endsWith(" Р"));
        assertEquals("В обработке", s.getLeft3Line());
        assertTrue(s.isOutOfStock()); // T004: 5 ordered, none in stock

        // the routes of that day as OrderStatusTask keeps them: the order's row has each field in its column
        TestSupport.inlineAsyncTasks();
        String routes = TestApp.server.store.call("ПолучитьМаршруты", "M01;" + day, null, true);
        new OrderStatusTask(TestSupport.app(), null, new Date()).execute(routes);
        // ORDER BY rowid DESC LIMIT 1 reads the row the task stored last. The expected text is
        // Client, Expeditor, Phone, Status and OrderType joined by '|'.
        assertEquals("Магазин Ромашка|Козлов К.К.|79201111111|Принята ЗК-7|Заявка",
                DatabaseUtils.stringForQuery(((MyApp) TestSupport.app()).getDatabase(), "SELECT Client||'|'||Expeditor"
                        + "||'|'||Phone||'|'||Status||'|'||OrderType FROM OrderStatus ORDER BY rowid DESC LIMIT 1", null));
        // a route with no expeditor yet keeps the fields after it in their columns
        new OrderStatusTask(TestSupport.app(), null, new Date()).execute(routes.replace("Козлов К.К.", ""));
        assertEquals("Магазин Ромашка||79201111111|Принята ЗК-7|Заявка",
                DatabaseUtils.stringForQuery(((MyApp) TestSupport.app()).getDatabase(), "SELECT Client||'|'||Expeditor"
                        + "||'|'||Phone||'|'||Status||'|'||OrderType FROM OrderStatus ORDER BY rowid DESC LIMIT 1", null));
    }

    @Test
    public void salesPlanOfTheClientMenu() {
        main = TestSupport.openMainWithData();
        drawer(R.id.nav_clients);
        ClientSelectFragment select = TestSupport.clientsPage(content());
        ListView clients = select.getListView();
        int k001 = clientRow(clients);
        // The overridden getMenuInfo names K001's row as the context-menu target, which
        // onContextItemSelected reads to know the client.
        RoboMenuItem plan = new RoboMenuItem(999) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, k001, k001);
            }
        };
        select.onContextItemSelected(plan);
        waitFor("plan screen", () -> content() instanceof SalesPlansFragment);
        ListView list = content().getView().findViewById(android.R.id.list);
        waitFor("plan", () -> list.getAdapter() != null);
        // K001's plan has two rows, one for each goods group checked next.
        assertEquals(2, list.getAdapter().getCount());
        String text = row(list.getAdapter(), 0, list) + row(list.getAdapter(), 1, list);
        assertTrue(text, text.contains("Напитки") && text.contains("Крупы"));
        // Back from the plan returns to VisitTabsFragment, the screen the clients page came from.
        main.onBackPressed();
        waitFor("back to the clients", () -> content() instanceof VisitTabsFragment);
    }
}
