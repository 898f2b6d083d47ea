/*
 * Exercises the informational screens reached from MainActivity's drawer and from the help list.
 * These are the summary page, the client card, the claim link, the help actions, the message list
 * and a push notification. Each test opens main through TestSupport, switches content with drawer,
 * and then inspects the fragment in contentMain or the next queued activity intent. Asynchronous
 * work is awaited with waitFor, and the server side is checked through TestApp.server.store.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientSelectFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.NotificationDetailFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PdfFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PrivacyPolicyFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.SummaryFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;
import com.rennerix.mtrade.grinfeld.roman.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static com.rennerix.mtrade.grinfeld.roman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Summary, client card, claim, help, messages and push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class InfoScreensTest {

    /**
     * Set by each test before any helper below runs, because the helpers read it without a check.
     */
    private MainActivity main;

    private void drawer(int id) {
        TestSupport.drawer(main, id);
    }

    /**
     * Returns whatever fragment currently fills contentMain, which changes after every drawer or
     * help action.
     */
    private Fragment content() {
        return main.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /**
     * Takes the next queued activity intent, so a second call returns the one after it, or null.
     */
    private Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void summaryShowsTheImportedDebtsPageOrElseThePortal() {
        // The reload comes before main opens, so AppConfig resolves this test's data folder.
        AppConfig.reload(app()); // this test's data folder
        main = TestSupport.openMain().get();
        drawer(R.id.nav_summary);
        WebView web = content().getView().findViewById(R.id.wv);
        // With no imported data, the summary falls back to the portal on the local test server's
        // HTTP port.
        assertEquals("http://127.0.0.1:" + TestApp.server.httpPort + "/portal", shadowOf(web).getLastLoadedUrl());

        // After the import, the same drawer item shows a debts page written to local storage. Its
        // file URL ends in M01_dolgi.html for manager M01, and the file must not be empty.
        TestSupport.importReferenceData();
        drawer(R.id.nav_summary);
        assertTrue(content() instanceof SummaryFragment);
        String url = shadowOf((WebView) content().getView().findViewById(R.id.wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && url.endsWith("M01_dolgi.html"));
        assertTrue(new File(AppConfig.getInstance(main).getDolgiPath()).length() > 0);
    }

    /**
     * Row index of client K001 in the given list, found by TestSupport.
     */
    private int clientRow(ListView clients) {
        return TestSupport.clientRow(clients, "K001");
    }

    @Test
    public void clientCardOpensMapAndDialer() {
        main = TestSupport.openMainWithData();
        drawer(R.id.nav_ticket_client);
        ClientSelectFragment select = (ClientSelectFragment) content();
        int k001 = clientRow(select.getListView());
        // A context item normally gets its row from the long-press menu info. The override
        // supplies an AdapterContextMenuInfo whose position and id are both the K001 row, with no
        // target view.
        select.onContextItemSelected(new RoboMenuItem(R.id.menuClientList_info) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, k001, k001);
            }
        });
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("ООО Ромашка", ((TextView) card.findViewById(R.id.cliInfo_lbName)).getText().toString());
        // The map button opens a geo: URI built from the client's coordinates, with six decimals
        // each.
        card.findViewById(R.id.cliInfo_showOnMap).performClick();
        assertEquals("geo:51.672000,39.184300", nextActivity().getDataString());
        // The phone icon opens a tel: URI with the client's number as digits only.
        card.findViewById(R.id.cliInfo_imgPhone).performClick();
        assertEquals("tel:74732111111", nextActivity().getDataString());
    }

    /** The help list, laid out; a tap on the row of that text. */
    private void helpItem(String text) {
        // The help list is reopened on every call, since the previous tap may have replaced the
        // content.
        drawer(R.id.nav_help);
        RecyclerView recycler = content().getView().findViewById(R.id.recycler);
        // Polls until the recycler has laid out at least one row.
        waitFor("help rows", () -> recycler.getChildCount() > 0);
        // Only rows on screen have view holders, so each position is scrolled to and awaited
        // before its view is read.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            int position = i;
            waitFor("help row " + i, () -> recycler.findViewHolderForAdapterPosition(position) != null);
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            // Rows without an item_title view give null here and are passed over.
            TextView title = row.findViewById(R.id.item_title);
            if (title != null && title.getText().toString().equals(text)) {
                row.performClick();
                // executePendingTransactions returns true while something was pending. Waiting for
                // false means the fragment switch started by the tap has fully run.
                waitFor("help action", () -> !main.getFragmentManager().executePendingTransactions());
                return;
            }
        }
        // Reached only when no row's title equals the text, which fails the calling test.
        throw new AssertionError("no help row " + text);
    }

    @Test
    public void claimOpensTheClaimPageForTheChosenClient() {
        main = TestSupport.openMainWithData();
        // the nomenclator code comes with the work parameters
        AppUtils.putPrefString(app(), R.string.pref_code_nomenclature, "501");
        helpItem("Претензия");
        assertTrue(content() instanceof VisitTabsFragment);
        ClientSelectFragment select = null;
        // The visit tabs hold several child fragments, and only the client list whose view exists
        // is the one on screen.
        for (Fragment f : content().getChildFragmentManager().getFragments())
            if (f instanceof ClientSelectFragment && f.getView() != null) select = (ClientSelectFragment) f;
        assertNotNull(select);
        ListView clients = select.getListView();
        int k001 = clientRow(clients);
        // Tapping K001 starts a browser intent with n from the nomenclature preference, k the
        // client code and c the manager code.
        clients.performItemClick(null, k001, k001);
        assertEquals("http://clients.trade.example/m/new.php?n=501&k=K001&c=M01", nextActivity().getDataString());
    }

    @Test
    public void claimWithoutTheNomenclatorCodeIsRefused() {
        // No nomenclature code is set in this test, so the same tap must be refused.
        main = TestSupport.openMainWithData();
        helpItem("Претензия");
        ClientSelectFragment select = null;
        for (Fragment f : content().getChildFragmentManager().getFragments())
            if (f instanceof ClientSelectFragment && f.getView() != null) select = (ClientSelectFragment) f;
        ListView clients = select.getListView();
        int k001 = clientRow(clients);
        clients.performItemClick(null, k001, k001);
        // The toast reports that there are not enough parameters for a claim.
        assertEquals("Недостаточно параметров для претензии", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpCallsShowsTheDocumentsAndOpensMessengersAndPolicy() {
        main = TestSupport.openMain().get();
        // CALL_PHONE is granted up front, so the support item can start an ACTION_CALL intent.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        helpItem("Позвонить в службу поддержки");
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + main.getString(R.string.phone_tech_support), call.getDataString());

        helpItem("Инструкция пользователя");
        assertTrue(content() instanceof PdfFragment);
        // Under the test environment the pdfView reads as a TextView holding the asset file name.
        assertEquals("faq.pdf", ((TextView) content().getView().findViewById(R.id.pdfView)).getText().toString());
        helpItem("Стандарты работы с сетями");
        assertEquals("networking_standards.pdf",
                ((TextView) content().getView().findViewById(R.id.pdfView)).getText().toString());

        helpItem("Написать в WhatsApp");
        // The messenger link begins with the support number from resources.
        assertTrue(nextActivity().getDataString().startsWith(
                "https://api.whatsapp.com/send?phone=" + main.getString(R.string.phone_tech_support)));
        helpItem("Написать в Viber");
        // That messenger is not installed in the test environment, so a toast says so instead of
        // launching anything.
        assertEquals("Viber не установлен", ShadowToast.getTextOfLatestToast());
        helpItem("Подписаться на канал в Telegram");
        assertTrue(nextActivity().getDataString().startsWith("https://t.me/"));
        helpItem("Политика конфиденциальности");
        assertTrue(content() instanceof PrivacyPolicyFragment);
    }

    @Test
    public void messagesListedByGroupAndOpeningOneMarksItRead() {
        main = TestSupport.openMain().get();
        // The manager code must be stored and AppConfig reloaded before the message list fetches
        // from the server.
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        AppConfig.reload(app());
        drawer(R.id.nav_messages);
        // Messages open as a separate activity rather than as a fragment in main.
        Intent open = nextActivity();
        assertEquals(NotificationMessageActivity.class.getName(), open.getComponent().getClassName());
        NotificationMessageActivity messages = Robolectric.buildActivity(NotificationMessageActivity.class, open).setup().get();
        ExpandableListView list = messages.findViewById(R.id.exListView);
        waitFor("messages", () -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
        // Group 0 holds the web messages and group 1 the 1c ones, one message each.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0)); // web
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1)); // 1c
        list.expandGroup(0);
        // The expanded group must lay out before its child can be clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Flat position 0 is the group header, so position 1 is the first child of the expanded
        // web group.
        list.performItemClick(null, 1, 0); // the first child of the web group
        waitFor("message shown", () -> messages.getFragmentManager().findFragmentById(R.id.contentMain)
                instanceof NotificationDetailFragment);
        TextView title = messages.getFragmentManager().findFragmentById(R.id.contentMain).getView().findViewById(R.id.tv_title);
        assertEquals("Новая акция", title.getText().toString());
        // Opening the message reports it read, which puts key 1 into notificationRead on the test
        // server.
        waitFor("marked read on the server", () -> TestApp.server.store.notificationRead.containsKey(1));
    }

    @Test
    public void pushPostsAVisibleNotificationThatOpensTheMessage() {
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        AppConfig.reload(app());
        // The bundle imitates a messaging notification payload: the gcm.notification keys give
        // title, body, tag and click action, and "id" names the message to open.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.notification.title", "Долг клиента");
        push.putString("gcm.notification.body", "У клиента Магазин Ромашка просрочен долг");
        push.putString("gcm.notification.tag", "1c");
        push.putString("gcm.notification.click_action", "com.rennerix.mtrade.grinfeld.roman.OPEN_NOTIFICATION");
        push.putString("id", "2");
        // onMessageReceived is called directly on a created service, since nothing delivers real
        // pushes in the test.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, and its channel must be registered for it to be
        // shown.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull("the channel exists", manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Долг клиента", shadowOf(notification).getContentTitle().toString());

        // getSavedIntent gives the intent inside the PendingIntent. Resolving it through the
        // package manager proves the click action leads to NotificationMessageActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationMessageActivity.class.getName(),
                app().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Launching with the tap intent must open the detail of the pushed message, not the list.
        NotificationMessageActivity messages = Robolectric.buildActivity(NotificationMessageActivity.class, tap).setup().get();
        waitFor("the pushed message", () -> messages.getFragmentManager().findFragmentById(R.id.contentMain)
                instanceof NotificationDetailFragment);
        TextView title = messages.getFragmentManager().findFragmentById(R.id.contentMain).getView().findViewById(R.id.tv_title);
        assertEquals("Долг клиента", title.getText().toString());
    }
}
