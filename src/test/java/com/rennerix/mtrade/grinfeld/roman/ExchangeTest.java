/*
 * Exercises the exchange with the stub server: full download and import of reference files, import
 * of chosen files, the stock update limited to working hours, and sending every kind of saved
 * document. Static helpers seed orders, returns, visits, photos and payments through the same
 * entity and DAO calls the app uses; other tests reuse them. The tests then open
 * StatisticsFragment, trigger its menu items or send button, and wait for toasts or database
 * flags. clockAt fakes the hour by changing the JVM default time zone, and restoreZone puts the
 * saved zone back after every test.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.widget.ListView;

import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.database.LocationTable;
import com.rennerix.mtrade.grinfeld.roman.database.PaybackPhotoDao;
import com.rennerix.mtrade.grinfeld.roman.entity.Arrear;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Order;
import com.rennerix.mtrade.grinfeld.roman.entity.OrderItem;
import com.rennerix.mtrade.grinfeld.roman.entity.ReturnItem;
import com.rennerix.mtrade.grinfeld.roman.entity.Returns;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.fragments.ClientCreditFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download and import, stock update, sending the documents, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCodes.class)
public class ExchangeTest {
    /**
     * Captured when the test instance is built, before any clockAt call, so restoreZone can undo
     * the shift.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static SQLiteDatabase db() {
        return ((MyApp) app()).getDatabase();
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    private static String value(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    private static StatisticsFragment openStatistics() {
        // Manager M01 matches the test data; the import keeps only this manager's clients, as
        // silentImportParsesEachFieldByItsType shows.
        AppUtils.putPrefString(app(), R.string.pref_codeManager, "M01");
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE);
        // With these permissions granted, the main screen's content is StatisticsFragment, which
        // the cast below requires.
        MainActivity activity = TestSupport.openMain().get();
        return (StatisticsFragment) activity.getFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** the update menu's dialog, option which (0 stock, 1 full download) */
    private static void chooseUpdate(StatisticsFragment fragment, int which) {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // populateItems makes the shadow build the dialog's rows so that the click at position
        // which reaches the list's listener.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(which);
    }

    /** the device clock shows hh:30 today (by the default time zone, which Calendar reads) */
    private static void clockAt(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC so that local time reads hour:30. The value is wrapped into
        // 0..1439 and then into -720..720. For example, UTC 10:00 and hour 7 give 450 - 600 =
        // -150, which wraps to 1290 and back to -150, giving zone GMT-02:30.
        int minutes = ((hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        if (minutes > 12 * 60)
            minutes -= 1440;
        // Locale.ROOT keeps the digits of the offset in ASCII so the GMT zone ID is understood.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(java.util.Locale.ROOT, "GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    @Test
    public void updateMenuDownloadsAndImportsReferenceData() throws Exception {
        StatisticsFragment fragment = openStatistics();
        // Option 1 is the full download. runStartedServices runs the service this choice started,
        // which downloads the files and then asks before importing.
        chooseUpdate(fragment, 1);
        TestSupport.runStartedServices();
        TestSupport.waitFor("import confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app().getString(R.string.alert_message_import).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Accepting the dialog starts the import; the toast marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("import", () -> ShadowToast.showedToast("Импорт завершен"));
        assertEquals(3, count("Clients"));
        assertEquals(3, count("Contacts"));
        // The client's contact update day is stored as the file gives it.
        assertEquals("01.12.2026", value("SELECT last_update_contact FROM Clients WHERE CodeCli = 'K001'"));
        assertEquals(10, count("GoodsInStor"));
        assertEquals(3, count("ClientCreditInfo"));
        assertEquals("4", value("SELECT COUNT(*) FROM Remainder"));
        // Polled, not asserted once, so the preference may be written after the toast appears.
        TestSupport.waitFor("auto-order list", () -> "Основной|Новинки".equals(AppUtils.getPrefString(app(), R.string.pref_autoOrder)));
        assertEquals(3, count("Promotion"));

        // a silent import of one file leaves the promotions as they are
        ShadowToast.reset();
        selectImport(fragment, 14);
        TestSupport.waitFor("silent import", () -> ShadowToast.showedToast("Импорт завершен"));
        assertEquals(3, count("Promotion"));
    }

    @Test
    public void silentImportParsesEachFieldByItsType() throws Exception {
        StatisticsFragment fragment = openStatistics();
        String dir = AppConfig.getInstance(app()).getDataDir();
        // 35 empty fields make up one KLIENTS line; only the fields set below carry values.
        String[] client = new String[35];
        java.util.Arrays.fill(client, "");
        client[0] = "M01";
        client[1] = "K009";
        // The expected row shows that the name loses its apostrophes and that "51,5" with a
        // decimal comma is stored as 51.5.
        client[2] = "Кафе 'Уют'";
        client[10] = "4";
        client[22] = "б";
        client[23] = "51,5";
        client[29] = "1";
        // The second line belongs to manager M02. Joining 32 null strings gives "null" fields,
        // which are replaced by "0". That client is not imported, so Clients holds one row.
        write(dir, "KLIENTS.TXT", String.join(";", client), "M02;K101;Чужой клиент;" + String.join(";", new String[32]).replace("null", "0"));
        write(dir, "TRANSIT.TXT", "T001;25.12.2026;15");
        write(dir, "POST.TXT", "7;Кладовщик");

        // 14 is imported alone again below after only POST.TXT is rewritten, which ties that
        // position to the post file.
        selectImport(fragment, 0, 7, 14);
        TestSupport.waitFor("import", () -> ShadowToast.showedToast("Импорт завершен"));

        assertEquals("Кафе Уют|2|2|51.5|1", value("SELECT Name || '|' || TypePrice || '|' || TypePay || '|' || Latitude"
                + " || '|' || TypeSalesPlan FROM Clients WHERE CodeCli = 'K009'"));
        assertEquals(1, count("Clients"));
        // A transit day is stored as the last second of that day, in yyyy-MM-dd HH:mm:ss form.
        assertEquals("2026-12-25 23:59:59", value("SELECT DateShip FROM Transit WHERE CodeGoods = 'T001'"));
        assertEquals("Кладовщик", value("SELECT fieldValue FROM Post WHERE fieldId = 7"));
        // Promotion stays empty because only the three chosen files are imported.
        assertEquals(0, count("Promotion"));

        // The second line has a non-numeric id, so the whole import fails. Post ends up empty,
        // which means the earlier row 7 is gone as well.
        write(dir, "POST.TXT", "8;Охранник", "восемь;Сторож");
        selectImport(fragment, 14);
        TestSupport.waitFor("failed import", () -> ShadowToast.showedToast("Ошибка при обновлении данных"));
        assertEquals(0, count("Post"));
    }

    private static void write(String dir, String name, String... lines) throws IOException {
        // Lines are joined with CRLF and encoded in windows-1251. Files.write truncates an
        // existing file, so each call replaces the earlier one of the same name.
        Files.write(new File(dir, name).toPath(), String.join("\r\n", lines).getBytes(Charset.forName("windows-1251")));
    }

    /** action_select_import: ticks the files at these positions of list_files and presses OK */
    private static void selectImport(StatisticsFragment fragment, int... positions) {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_import));
        // The latest dialog is the file selection that the menu item just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_select_import);
        for (int p : positions)
            list.setItemChecked(p, true);
        dialog.findViewById(R.id.bt_dialog_import_ok).performClick();
    }

    @Test
    public void stockUpdateSetsRestsWithinWorkingHours() {
        TestSupport.importReferenceData();
        StatisticsFragment fragment = openStatistics();
        // 06:30 local time is before working hours, so the update is refused and stock keeps its
        // imported 0.
        clockAt(6);
        chooseUpdate(fragment, 0);
        TestSupport.waitFor("refusal", () -> ShadowToast.showedToast("Рабочий день окончен. Время работы с 07 до 19 часов"));
        assertEquals("0", value("SELECT RestOnStore FROM GoodsInStor WHERE Code = 'T001'"));

        clockAt(7);
        chooseUpdate(fragment, 0);
        TestSupport.waitFor("stock update", () -> ShadowToast.showedToast("Остатки товаров успешно обновлены"));
        // At 07:30 the update runs: T001 gets 120, T004 stays 0, and the time of the last update
        // is saved.
        assertEquals("120", value("SELECT RestOnStore FROM GoodsInStor WHERE Code = 'T001'"));
        assertEquals("0", value("SELECT RestOnStore FROM GoodsInStor WHERE Code = 'T004'"));
        assertFalse(AppUtils.getPrefString(app(), R.string.pref_lastRestUpdate).isEmpty());

        // Zeroing the rests makes the 18:30 run visible through T001 going back to 120, since its
        // toast would look the same as the earlier one.
        db().execSQL("UPDATE GoodsInStor SET RestOnStore = 0");
        clockAt(18);
        chooseUpdate(fragment, 0);
        TestSupport.waitFor("stock update", () -> "120".equals(value("SELECT RestOnStore FROM GoodsInStor WHERE Code = 'T001'")));
        ShadowToast.reset();
        // 19:30 is past the end of the day; the reset above ensures the refusal toast found comes
        // from this run.
        clockAt(19);
        chooseUpdate(fragment, 0);
        TestSupport.waitFor("refusal", () -> ShadowToast.showedToast("Рабочий день окончен. Время работы с 07 до 19 часов"));
    }

    /** an order saved as OrderGoodsFragment.saveOrderToDb saves a new one */
    static short saveOrder(String manager, String client, String goods, int count) {
        SQLiteDatabase db = db();
        // DbProp is loaded before the number is taken and saved after it is incremented, so the
        // next document gets the following number.
        DbProp.load(db);
        Order.newOrder(manager);
        // Order keeps one current order; newOrder replaces it, and later Order.getOrder() calls in
        // tests read this one.
        Order order = Order.getOrder();
        order.setClient(Client.load(db, client));
        OrderItem item = new OrderItem();
        item.setCodeGoods(goods);
        item.setNameGoods(goods);
        item.setCount(count);
        item.setPrice(89.9f);
        order.addItem(item);
        order.setNumOrder(DbProp.getOrderNumber());
        assertTrue(order.insert(db));
        DbProp.incrementOrderNumber();
        DbProp.save(db);
        return order.getNumOrder();
    }

    /** a return saved as ReturnGoodsFragment saves a new one */
    static String saveReturn(String client, String goods) {
        SQLiteDatabase db = db();
        DbProp.load(db);
        Returns.newReturn("M01", null);
        Returns ret = Returns.getReturn();
        ret.setClient(Client.load(db, client));
        ret.setDocNum("");
        ReturnItem item = new ReturnItem();
        item.setCodeGoods(goods);
        item.setNameGoods(goods);
        item.setCount(2);
        item.setPrice(35f);
        item.setAmount(70f);
        ret.addItem(item);
        assertTrue(ret.insert(db));
        // Returns advance the same DbProp order number that orders use.
        DbProp.incrementOrderNumber();
        DbProp.save(db);
        return ret.getUuidDoc().toString();
    }

    /** a finished visit saved as LocationFragment / VisitFragmentContain save it */
    static String saveVisit(String client) {
        Location location = new Location("gps");
        location.setLatitude(51.672);
        location.setLongitude(39.1843);
        long now = System.currentTimeMillis();
        // The visit spans the last ten minutes (600000 ms) at a fixed GPS point. The location row
        // is inserted and linked through locationID before the visit is saved.
        Visit visit = new Visit(UUID.randomUUID(), location, now - 600000, now, Client.load(db(), client));
        visit.locationID(LocationTable.insertLocation(db(), "M01", now, 51.672f, 39.1843f, 5f, 0f, "gps", client, false));
        visit.insert(db());
        return visit.getID().toString();
    }

    /** a photo of the document, as CamActivity records it and UploadFileIntentService marks it uploaded */
    static String savePhoto(String uuid) {
        String url = "http://127.0.0.1/photos/" + uuid + ".jpg";
        db().execSQL(PaybackPhotoDao.insertPhoto(url, uuid));
        // The photo is marked as the upload service marks it, so sending treats it as already
        // uploaded.
        PaybackPhotoDao.markReserved(db(), uuid);
        return url;
    }

    /** a payment of the whole debt document, saved by ClientCreditFragment.savePartialPayment */
    static void savePayment(String client, String document) throws Exception {
        // loadList fills the static list that Arrear.getList returns. The document must be among
        // this client's debts for M01; otherwise arrear stays null.
        Arrear.loadList(db(), "M01", client);
        Arrear arrear = null;
        for (Arrear a : Arrear.getList())
            if (a.getDocNumber().equals(document))
                arrear = a;
        // The payment covers the document's whole credit.
        arrear.setDocPayment(arrear.getDocCredit());
        ClientCreditFragment screen = new ClientCreditFragment();
        // savePartialPayment reads the fragment's private activity and client fields. The fragment
        // is not attached, so they are set by reflection: the activity field gets a plain Activity
        // built by Robolectric.
        java.lang.reflect.Field activity = ClientCreditFragment.class.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(screen, org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        java.lang.reflect.Field owner = ClientCreditFragment.class.getDeclaredField("client");
        owner.setAccessible(true);
        owner.set(screen, Client.load(db(), client));
        java.lang.reflect.Method save = ClientCreditFragment.class.getDeclaredMethod("savePartialPayment", Arrear.class, boolean.class);
        save.setAccessible(true);
        save.invoke(screen, arrear, true);
    }

    @Test
    public void sendAllSendsOrdersReturnsVisitsAndPaymentsAndMarksThem() throws Exception {
        TestSupport.importReferenceData();
        saveOrder("M01", "K001", "T001", 5);
        // Switching to packs and setting 3 packs of 10 sends 30 units. At 89.90 each, the server
        // stores 2697.00, which the content and list checks below expect.
        OrderItem packed = Order.getOrder().getItems().get(0); // 3 packs of T001's 10, as the order screen sets them
        packed.changePack(true);
        packed.setCountPack(3);
        assertTrue(Order.getOrder().update(db()));
        String returnPhoto = savePhoto(saveReturn("K002", "T005"));
        String visit = saveVisit("K001");
        String visitPhoto = savePhoto(visit);
        savePayment("K001", "РН-0007");
        StatisticsFragment fragment = openStatistics();

        // One press sends orders, returns, visits and payments; the wait covers all four arriving
        // at the server.
        fragment.getView().findViewById(R.id.send_all).performClick();
        TestSupport.waitFor("documents at the server", () -> TestApp.server.store.orders.size() == 1
                && TestApp.server.store.returns.size() == 1 && TestApp.server.store.visits.size() == 1
                && TestApp.server.store.payments.size() == 1);
        TestSupport.waitFor("orders marked", () -> "1".equals(value("SELECT Reserved FROM Orders")));
        String uid = TestApp.server.store.orders.get(0).uid;
        // The content text holds code|count|amount|flag for each line. The count is 30 from the
        // packs, not the 5 saved first.
        assertEquals("T001|30|2697.00|0;", TestApp.server.store.call("СодержаниеВОперативке", uid, null, true));
        assertTrue(TestApp.server.store.call("ЗаказыВОперативке", "M01", null, true).contains("|2 697,00 Р|"));
        assertEquals("K002", TestApp.server.store.returns.get(0).cl);
        assertEquals("РН-0007", TestApp.server.store.payments.get(0)[2]);
        TestSupport.waitFor("return marked", () -> "1".equals(value("SELECT WasSended FROM Returns")));
        TestSupport.waitFor("visit marked", () -> "1".equals(value("SELECT isReserved FROM Visit"))
                && "1".equals(value("SELECT is_reserved FROM visitReserved")));
        // Photo URLs go with their documents: the visit's under the visit id, and the return's
        // under the only return entry.
        assertEquals(java.util.Collections.singletonList(visitPhoto), TestApp.server.store.visitPhotos.get(visit));
        assertEquals(java.util.Collections.singletonList(returnPhoto),
                TestApp.server.store.returnPhotos.values().iterator().next());
        TestSupport.waitFor("payments sent", () -> ShadowToast.showedToast("Оплаты успешно отправлены"));
        assertEquals("1", value("SELECT SendedSign FROM Payment"));
    }

    @Test
    public void orderIsMarkedReservedOnlyOnAnOkAnswer() throws Exception {
        TestSupport.importReferenceData();
        saveOrder("M09", "K001", "T001", 1);
        StatisticsFragment fragment = openStatistics();
        fragment.getView().findViewById(R.id.send_all).performClick();
        // Manager M09 is unknown to the server, which answers with an error text. The toast joins
        // mes_reserv_error, a line separator and that answer.
        TestSupport.waitFor("refusal", () -> ShadowToast.showedToast(
                app().getString(R.string.mes_reserv_error) + AppConstants.lineSeparator + "Нет менеджера M09<ERR>"));
        // Without an OK answer the order keeps Reserved 0 and gets no document number.
        assertEquals("0", value("SELECT Reserved FROM Orders"));
        assertEquals("", value("SELECT DocNums FROM Orders"));
    }
}
