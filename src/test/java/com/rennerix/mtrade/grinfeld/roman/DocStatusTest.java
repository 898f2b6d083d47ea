package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.rennerix.mtrade.grinfeld.roman.entity.TicketClient;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientTicketFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

import salesstub.Store;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** J23 client's orders, J24 document status, J28 sales plan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class DocStatusTest {

    private MainActivity main;

    private MainActivity open() {
        main = TestSupport.openMain().get();
        TestSupport.importReferenceData();
        return main;
    }

    private void drawer(int id) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
        main.onNavigationItemSelected(item);
        waitFor("screen", () -> !main.getFragmentManager().executePendingTransactions());
    }

    private Fragment content() {
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** An order of client K001 that the server holds (as if sent earlier). */
    private static Store.Doc serverOrder(String code, String qty) {
        Store.Doc d = new Store.Doc();
        d.uid = "3f2a0000-0000-0000-0000-000000000001";
        d.mgr = "M01";
        d.cl = "K001";
        d.docNum = "ЗК-7";
        d.shipDay = LocalDate.now();
        d.lines.add(new String[]{code, qty, "89.90"});
        TestApp.server.store.orders.add(d);
        return d;
    }

    @Test
    public void clientOrdersListTheOrdersTheServerHolds() {
        open();
        serverOrder("T001", "10");
        drawer(R.id.nav_ticket_client);
        ListView clients = content().getView().findViewById(android.R.id.list);
        waitFor("clients", () -> clients.getAdapter() != null && clients.getAdapter().getCount() > 0);
        int k001 = -1;
        for (int i = 0; i < clients.getAdapter().getCount(); i++)
            if (clients.getAdapter().getItem(i).toString().contains("Ромашка")) k001 = i;
        clients.performItemClick(null, k001, k001);
        waitFor("tickets screen", () -> content() instanceof ClientTicketFragment);
        ListView tickets = content().getView().findViewById(android.R.id.list);
        waitFor("tickets", () -> tickets.getAdapter() != null);
        assertEquals(1, tickets.getAdapter().getCount());
        TicketClient t = (TicketClient) tickets.getAdapter().getItem(0);
        System.out.println(t);
    }
}
