// Stand-in for the company's sales server (1C back office): its reference data and the documents it received.
// Loads stubs/server/data.txt and answers the remote functions of hosts.md §3 from that data and from what it got.
package salesstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    static final String ERR = "<ERR>";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Reference data: record kind -> rows (fields after the kind). */
    final Map<String, List<String[]>> ref = new LinkedHashMap<>();

    /** A received order or return. */
    public static class Doc {
        public String uid, mgr, cl, docNum, note = "";
        /** day received, day of shipment or return */
        public LocalDate day = LocalDate.now(), shipDay;
        public boolean isReturn;
        /** code, units, price, and the line's sum as the order sent it (without it, units × price) */
        public final List<String[]> lines = new ArrayList<>();

        double sum() {
            double s = 0;
            for (String[] l : lines) s += lineSum(l);
            return s;
        }

        static double lineSum(String[] l) {
            return l.length > 3 ? num(l[3]) : num(l[1]) * num(l[2]);
        }
    }

    public final List<Doc> orders = new ArrayList<>();
    public final List<Doc> returns = new ArrayList<>();
    /** visit body fields; photo urls bound later go to visitPhotos */
    public final List<String[]> visits = new ArrayList<>();
    public final Map<String, List<String>> visitPhotos = new LinkedHashMap<>();
    /** return uuid -> bound photo urls (the socket form of a return carries no uuid) */
    public final Map<String, List<String>> returnPhotos = new LinkedHashMap<>();
    /** mgr, cl, docNum, date, amount */
    public final List<String[]> payments = new ArrayList<>();
    /** client code (upper) -> contact rows post;fio;tel;email;responsible;birth;note, as received */
    public final Map<String, List<String[]>> contacts = new LinkedHashMap<>();
    /** task uuid -> uuid, mgr, cl, title, due, planPct, status, goods */
    public final Map<String, String[]> tasks = new LinkedHashMap<>();
    public final List<String[]> monitoring = new ArrayList<>();
    /** user, provider, time, lat, lon, speed, accuracy */
    public final List<String[]> gpsPoints = new ArrayList<>();
    /** photo name or storage key -> bytes */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    public final Map<Integer, Boolean> notificationRead = new LinkedHashMap<>();
    public final List<String[]> registeredClients = new ArrayList<>();
    private int docCounter = 100;

    public Store(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            String[] rest = new String[f.length - 1];
            System.arraycopy(f, 1, rest, 0, rest.length);
            ref.computeIfAbsent(f[0], k -> new ArrayList<>()).add(rest);
            if (f[0].equals("task")) tasks.put(rest[0], rest);
        }
        for (String[] c : rows("contact"))
            contacts.computeIfAbsent(c[1].toUpperCase(), k -> new ArrayList<>())
                    .add(new String[]{c[2], c[3], c[4], c[5], c[6], c[7], c[8]});
    }

    List<String[]> rows(String kind) {
        return ref.getOrDefault(kind, new ArrayList<>());
    }

    // ---- look-ups ----

    String[] manager(String code) {
        for (String[] m : rows("manager")) if (m[0].equalsIgnoreCase(code.trim())) return m;
        return null;
    }

    /** client row; mgr null = any manager */
    String[] client(String mgr, String cl) {
        for (String[] c : rows("client"))
            if (c[1].equalsIgnoreCase(cl.trim()) && (mgr == null || c[0].equalsIgnoreCase(mgr.trim()))) return c;
        return null;
    }

    String[] goods(String code) {
        for (String[] g : rows("goods")) if (g[0].equalsIgnoreCase(code.trim())) return g;
        return null;
    }

    /** stock of the goods less what the received orders took */
    double rest(String code) {
        String[] g = goods(code);
        if (g == null) return 0;
        double r = num(g[8]);
        synchronized (this) {
            for (Doc d : orders) for (String[] l : d.lines) if (l[0].equalsIgnoreCase(code)) r -= num(l[1]);
        }
        return Math.max(r, 0);
    }

    /** discount % of the client for the goods: per goods, else per its group, else the client's own */
    double discount(String mgr, String cl, String code) {
        String[] g = goods(code);
        Double group = null;
        for (String[] d : rows("discount")) {
            if (!d[0].equalsIgnoreCase(mgr) || !d[1].equalsIgnoreCase(cl)) continue;
            if (d[3].equals("0") && d[2].equalsIgnoreCase(code)) return num(d[4]);
            if (d[3].equals("1") && g != null && d[2].equalsIgnoreCase(g[1])) group = num(d[4]);
        }
        if (group != null) return group;
        String[] c = client(mgr, cl);
        return c == null ? 0 : num(c[9]);
    }

    double price(String mgr, String cl, String code) {
        String[] g = goods(code);
        if (g == null) return 0;
        return Math.round(num(g[6]) * (100 - discount(mgr, cl, code))) / 100.0;
    }

    /** open debt of one document: its debt less the payments received for it */
    double docDebt(String[] debt) {
        double d = num(debt[5]);
        synchronized (this) {
            for (String[] p : payments)
                if (p[1].equalsIgnoreCase(debt[1]) && p[2].equalsIgnoreCase(debt[2])) d -= num(p[4]);
        }
        return Math.max(0, Math.round(d * 100) / 100.0);
    }

    double clientDebt(String cl) {
        double s = 0;
        for (String[] d : rows("debt")) if (d[1].equalsIgnoreCase(cl)) s += docDebt(d);
        return s;
    }

    /** the name of a contact post given by its id (contacts carry the post id, the app's Contacts.Post its name) */
    String postName(String id) {
        for (String[] p : rows("post")) if (p[0].equals(id.trim())) return p[1];
        return id;
    }

    List<String[]> contactsOf(String cl) {
        return contacts.getOrDefault(cl.toUpperCase(), new ArrayList<>());
    }

    // ---- remote functions ----

    /**
     * Answers one remote function.
     *
     * @param fn      function name
     * @param params  parameter text (HTTP body, or the socket request after {@code COMMAND;mgr;fn;})
     * @param sockMgr manager code of the socket request, or null over HTTP
     * @param http    true over HTTP
     */
    public synchronized String call(String fn, String params, String sockMgr, boolean http) {
        String p = params == null ? "" : params;
        String[] a = p.split(";", -1);
        String a0 = a[0].trim();
        String mgr = !a0.isEmpty() ? a0 : sockMgr == null ? "" : sockMgr;
        try {
            switch (fn) {
                case "АвторизацияJSON":
                case "Авторизация":
                    return authorization(fn.equals("АвторизацияJSON"), mgr);
                case "СформироватьДокументыФормат":
                    return receiveOrder(p);
                case "СодержаниеВОперативке":
                    return orderLines(a0);
                case "ПолучитьЦеныВозврата":
                    return returnPrices(a);
                case "СформироватьДокументыВозврата":
                    return receiveReturn(p, sockMgr);
                case "ПривязатьФотоКВозврату":
                    return bindReturnPhoto(a);
                case "ОстаткиБрака":
                    return nonLiquid(mgr);
                case "ПолучитьОстатки":
                    return rests(mgr);
                case "СформироватьФайлОплат":
                    return receivePayments(p);
                case "ПолучитьСписокАвтозаказа":
                    return autoOrderTypes();
                case "ПолучитьЗадолженностьПоКонтрагенту":
                    return clientDebtJson(a0);
                case "РасчетСкидки":
                    return discountPrices(a, sockMgr);
                case "ПолучитьАвтозаказ":
                    return autoOrder(a);
                case "ПроверкаОстаткаТоварногоЛимитаJSON":
                case "ПроверкаОстаткаТоварногоЛимита":
                    return limit(a);
                case "МинимальнаяСуммаЗаказа":
                    return minOrderSum(a);
                case "ДолгиПоНакладным":
                    return debtsOnWaybills(mgr);
                case "ПолучитьМаршруты":
                    return routes(a);
                case "ЗаказыВОперативке":
                    return docList(orders, a);
                case "ВозвратыВОперативке":
                    return docList(returns, a);
                case "СформироватьВизит":
                    return receiveVisit(a);
                case "ПривязатьФотоКВизиту":
                    return bindVisitPhoto(a);
                case "СоздатьДокументЗадачФормат":
                    return receiveTask(a);
                case "ПолучитьЗадачиПоМенеджеруМтрейд":
                    return taskList(a[0], a.length > 1 ? a[1] : "");
                case "СписокЗадачСупервайзера":
                    return taskList(a[0], "");
                case "ПринятьФайлСКонтактами":
                    return receiveContacts(p);
                case "ПолучитьИсполнениеПланаПродаж":
                    return salesPlan(a0);
                case "СоздатьДокументМониторингаФормат":
                    return receiveMonitoring(a);
                case "ОбновитьСтатусЗадачи":
                    return taskState(a);
                case "ПолучитьОтгрузкиПоМастЛисту":
                    return mustListShipments(a);
                case "ПолучитьЗаявкиПоКлиенту":
                    return clientTickets(a);
                default:
                    return "Неизвестная функция " + fn + ERR;
            }
        } catch (RuntimeException e) {
            return "Ошибка обработки " + fn + ": " + e + ERR;
        }
    }

    private static String noManager(String mgr) {
        return "Нет менеджера " + mgr + ERR;
    }

    private static String noClient(String cl) {
        return "Нет клиента " + cl + ERR;
    }

    /** Unknown manager: empty employee, which the app reports as a wrong manager code. */
    private String authorization(boolean json, String mgr) {
        String[] m = manager(mgr);
        if (json) {
            JsonObject o = new JsonObject();
            o.addProperty("ПрефиксЭксклюзивнойКоманды", m == null ? "" : m[4]);
            o.addProperty("ЧасовойПояс", m == null ? "0" : m[5]);
            o.addProperty("Сотрудник", m == null ? "" : m[1]);
            o.addProperty("Уволен", m == null ? "1" : m[10]);
            o.addProperty("Филиал", m == null ? "" : m[6]);
            JsonArray cur = new JsonArray();
            JsonObject rate = new JsonObject();
            rate.addProperty("Курс", m == null ? "1" : m[8]);
            cur.add(rate);
            o.add("Валюты", cur);
            o.addProperty("КодВНоменклаторе", m == null ? "" : m[9]);
            return o.toString();
        }
        if (m == null) return " ;0;;1;";
        return String.join(";", m[4], m[5], m[1], m[10], m[6], m[7], m[8]);
    }

    /**
     * Order string of OrderSendTask: 30 header fields, then items code|countPack|qty|special|price|sum|…;
     * qty is the count in one pack (1 pack for a line in pieces), so the units are countPack × qty.
     */
    private String receiveOrder(String p) {
        String[] f = p.split(";", -1);
        if (f.length < 5) return "Неверный формат заявки" + ERR;
        if (manager(f[2]) == null) return noManager(f[2]);
        if (client(f[2], f[3]) == null) return noClient(f[3]);
        Doc d = new Doc();
        d.uid = UUID.randomUUID().toString();
        d.mgr = f[2];
        d.cl = f[3];
        d.shipDay = day(f[4]);
        d.note = f.length > 10 ? f[10] : "";
        for (int i = 5; i < f.length; i++) {
            if (!f[i].contains("|")) continue;
            String[] it = f[i].split("\\|", -1);
            if (goods(it[0]) == null) return "Нет товара " + it[0] + ERR;
            d.lines.add(new String[]{it[0], qty(num(it[1]) * num(it.length > 2 ? it[2] : "0")),
                    it.length > 4 ? it[4] : "0", it.length > 5 ? it[5] : "0"});
        }
        if (d.lines.isEmpty()) return "Документ без товаров" + ERR;
        d.docNum = "ЗК-" + (++docCounter);
        orders.add(d);
        return "OK;Заявка " + f[0] + " принята, строк: " + d.lines.size() + ";" + d.docNum;
    }

    private Doc findDoc(List<Doc> docs, String uid) {
        for (Doc d : docs) if (d.uid.equalsIgnoreCase(uid.trim())) return d;
        return null;
    }

    /** code|count|amount|is_exist; is_exist "1" = short of stock */
    private String orderLines(String uid) {
        Doc d = findDoc(orders, uid);
        if (d == null) d = findDoc(returns, uid);
        if (d == null) return "Нет документа " + uid + ERR;
        StringBuilder sb = new StringBuilder();
        for (String[] l : d.lines) {
            String[] g = goods(l[0]);
            boolean short_ = !d.isReturn && g != null && num(g[8]) < num(l[1]);
            sb.append(l[0]).append('|').append(qty(num(l[1]))).append('|').append(money(Doc.lineSum(l)))
                    .append('|').append(short_ ? "1" : "0").append(';');
        }
        return sb.toString();
    }

    /** agent;cl;code1;…;codeN -> code|price; (the client's price, as it buys) */
    private String returnPrices(String[] a) {
        if (manager(a[0]) == null) return noManager(a[0]);
        if (a.length < 2 || client(a[0], a[1]) == null) return noClient(a.length < 2 ? "" : a[1]);
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < a.length; i++) {
            if (a[i].isBlank() || goods(a[i]) == null) continue;
            sb.append(a[i]).append('|').append(comma(price(a[0], a[1], a[i]))).append(';');
        }
        return sb.toString();
    }

    /** HTTP: JSON; socket: the same values ;-joined, then code|qty|price| per line */
    private String receiveReturn(String p, String sockMgr) {
        Doc d = new Doc();
        d.isReturn = true;
        String t = p.trim();
        if (t.startsWith("{")) {
            JsonObject o = JsonParser.parseString(t).getAsJsonObject();
            d.mgr = str(o, "КодМенеджера");
            d.cl = str(o, "Клиент");
            d.shipDay = day(str(o, "ДатаВозврата"));
            d.note = str(o, "Комментарий");
            d.uid = o.has("ИдентификаторВозврата") ? str(o, "ИдентификаторВозврата") : null;
            if (o.has("ТабличнаяЧасть"))
                for (JsonElement e : o.getAsJsonArray("ТабличнаяЧасть")) {
                    JsonObject l = e.getAsJsonObject();
                    d.lines.add(new String[]{str(l, "КодТовара"), str(l, "Количество"), str(l, "Цена")});
                }
        } else {
            String[] f = t.split(";", -1);
            if (f.length < 13) return "Неверный формат возврата" + ERR;
            d.mgr = f[2];
            d.cl = f[3];
            d.shipDay = day(f[8]);
            d.note = f[10];
            for (int i = 13; i < f.length; i++) {
                String[] it = f[i].split("\\|", -1);
                if (it.length >= 3) d.lines.add(new String[]{it[0], it[1], it[2]});
            }
        }
        if (manager(d.mgr) == null) return noManager(d.mgr);
        if (client(d.mgr, d.cl) == null) return noClient(d.cl);
        for (String[] l : d.lines) if (goods(l[0]) == null) return "Нет товара " + l[0] + ERR;
        if (d.uid == null || d.uid.isEmpty()) d.uid = UUID.randomUUID().toString();
        d.docNum = "ВЗ-" + (++docCounter);
        returns.add(d);
        return "OK;" + d.docNum;
    }

    private String bindReturnPhoto(String[] a) {
        if (a.length < 2 || a[1].isBlank()) return "Нет ссылки на фото" + ERR;
        if (a[0].isBlank()) return "Нет идентификатора возврата" + ERR;
        returnPhotos.computeIfAbsent(a[0].trim(), k -> new ArrayList<>()).add(a[1]);
        return "OK<EOF>";
    }

    /** nonliquid rows: mgr;code;price;pack;measure;rest */
    private String nonLiquid(String mgr) {
        if (manager(mgr) == null) return noManager(mgr);
        StringBuilder sb = new StringBuilder();
        for (String[] n : rows("nonliquid"))
            if (n[0].equalsIgnoreCase(mgr)) sb.append(String.join("|", n[1], n[2], n[3], n[4], n[5])).append(';');
        return sb.toString();
    }

    private String rests(String mgr) {
        if (manager(mgr) == null) return noManager(mgr);
        StringBuilder sb = new StringBuilder();
        for (String[] g : rows("goods")) sb.append(g[0]).append('|').append(qty(rest(g[0]))).append(';');
        return sb.toString();
    }

    /** {"Payments":[{…}]}: keys are matched loosely (agent, client, doc, date, amount) */
    private String receivePayments(String p) {
        JsonArray arr = JsonParser.parseString(p).getAsJsonObject().getAsJsonArray("Payments");
        int n = 0;
        for (JsonElement e : arr) {
            String[] r = new String[5];
            // the keys of the app's entity.request.PaymentRequest
            String[] keys = {"КодМенеджера", "Клиент", "НомерДокумента", "ДатаДокумента", "Сумма"};
            for (int i = 0; i < keys.length; i++)
                if (e.getAsJsonObject().has(keys[i])) r[i] = e.getAsJsonObject().get(keys[i]).getAsString();
            if (r[1] == null || client(r[0], r[1]) == null) return noClient(r[1]);
            payments.add(r);
            n++;
        }
        return "OK;" + n;
    }

    private String autoOrderTypes() {
        JsonArray a = new JsonArray();
        for (String[] t : rows("autotype")) a.add(t[0]);
        return a.toString();
    }

    private String clientDebtJson(String cl) {
        if (client(null, cl) == null) return noClient(cl);
        JsonObject o = new JsonObject();
        o.addProperty("Долг", rub(clientDebt(cl)));
        return o.toString();
    }

    /** 999;cl;code#qty|code#qty|…| -> code|price|estimate; estimate 0 = not enough stock */
    private String discountPrices(String[] a, String sockMgr) {
        if (a.length < 3) return "Неверный формат" + ERR;
        String[] c = client(sockMgr, a[1]);
        if (c == null) return noClient(a[1]);
        StringBuilder sb = new StringBuilder();
        for (String item : a[2].split("\\|")) {
            String[] cq = item.split("#");
            if (cq.length < 2 || goods(cq[0]) == null) continue;
            sb.append(cq[0]).append('|').append(comma(price(c[0], c[1], cq[0]))).append('|')
                    .append(rest(cq[0]) >= num(cq[1]) ? "1" : "0").append(';');
        }
        return sb.toString();
    }

    /** mgr;cl;type -> code|qty|newbee; a type marked "new goods only" in the autotype rows keeps those alone */
    private String autoOrder(String[] a) {
        if (manager(a[0]) == null) return noManager(a[0]);
        if (a.length < 2 || client(a[0], a[1]) == null) return noClient(a.length < 2 ? "" : a[1]);
        boolean onlyNew = false;
        for (String[] t : rows("autotype"))
            onlyNew |= a.length > 2 && t[0].equalsIgnoreCase(a[2].trim()) && t[1].equals("1");
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows("autoorder"))
            if (r[0].equalsIgnoreCase(a[0]) && r[1].equalsIgnoreCase(a[1]) && (!onlyNew || r[5].equals("1")))
                sb.append(r[2]).append('|').append(r[3]).append('|').append(r[5]).append(';');
        if (sb.length() == 0) return "Нет автозаказа для клиента" + ERR;
        return sb.toString();
    }

    /** credit limit left: limit less open debt less the orders received */
    private String limit(String[] a) {
        if (manager(a[0]) == null) return noManager(a[0]);
        String[] c = a.length > 1 ? client(a[0], a[1]) : null;
        if (c == null) return noClient(a.length > 1 ? a[1] : "");
        double left = num(c[10]) - clientDebt(c[1]);
        for (Doc d : orders) if (d.cl.equalsIgnoreCase(c[1])) left -= d.sum();
        JsonObject o = new JsonObject();
        o.addProperty("ТекстОтвета", left >= 0 ? "Остаток лимита" : "Лимит превышен");
        o.addProperty("СуммаОтвета", rub(left));
        return o.toString();
    }

    /** date;cl -> min;today;flag (today = orders of that day) */
    private String minOrderSum(String[] a) {
        if (a.length < 2) return "Неверный формат" + ERR;
        String[] c = client(null, a[1]);
        if (c == null) return noClient(a[1]);
        LocalDate day = day(a[0]);
        double today = 0;
        for (Doc d : orders) if (d.cl.equalsIgnoreCase(c[1]) && day.equals(d.shipDay)) today += d.sum();
        double min = num(c[17]);
        return comma(min) + ";" + comma(today) + ";" + (today >= min ? 1 : 0);
    }

    private String debtsOnWaybills(String mgr) {
        if (manager(mgr) == null) return noManager(mgr);
        StringBuilder sb = new StringBuilder();
        for (String[] d : rows("debt")) {
            if (!d[0].equalsIgnoreCase(mgr)) continue;
            double left = docDebt(d);
            if (left <= 0) continue;
            String[] c = client(mgr, d[1]);
            sb.append(c == null ? d[1] : c[2]).append(": накладная ").append(d[2]).append(" от ").append(d[3])
                    .append('|').append("Сумма ").append(rub(num(d[4]))).append(" Р, долг ").append(rub(left))
                    .append(" Р").append(';');
        }
        return sb.length() == 0 ? "Долгов нет|Все накладные оплачены;" : sb.toString();
    }

    /**
     * route rows mgr;date (* = every day);cl;expeditor;phone;status;type, plus the orders received for that day
     * with the expeditor and phone of their client's route row, else of the manager's first one
     */
    private String routes(String[] a) {
        if (manager(a[0]) == null) return noManager(a[0]);
        LocalDate day = day(a.length > 1 ? a[1] : "");
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows("route")) {
            if (!r[0].equalsIgnoreCase(a[0]) || !(r[1].equals("*") || day.equals(day(r[1])))) continue;
            String[] c = client(a[0], r[2]);
            sb.append(String.join("|", c == null ? r[2] : c[2], r[3], r[4], r[5], r[6])).append(';');
        }
        for (Doc d : orders)
            if (d.mgr.equalsIgnoreCase(a[0]) && day.equals(d.shipDay)) {
                String[] r = null;
                for (String[] x : rows("route"))
                    if (x[0].equalsIgnoreCase(d.mgr) && (r == null || x[2].equalsIgnoreCase(d.cl))) r = x;
                sb.append(String.join("|", client(d.mgr, d.cl)[2], r[3], r[4], "Принята " + d.docNum, "Заявка"))
                        .append(';');
            }
        return sb.toString();
    }

    /**
     * Orders/returns of the manager for a day, records ';', fields '|':
     * uid|client name|document|amount "… Р"|state|source|outOfStock(0/1)
     */
    private String docList(List<Doc> docs, String[] a) {
        if (manager(a[0]) == null) return noManager(a[0]);
        LocalDate day = day(a.length > 1 ? a[1] : "");
        StringBuilder sb = new StringBuilder();
        for (Doc d : docs) {
            if (!d.mgr.equalsIgnoreCase(a[0]) || !(day.equals(d.day) || day.equals(d.shipDay))) continue;
            boolean out = false;
            for (String[] l : d.lines) {
                String[] g = goods(l[0]);
                out |= !d.isReturn && g != null && num(g[8]) < num(l[1]);
            }
            sb.append(String.join("|", d.uid, client(d.mgr, d.cl)[2],
                    d.docNum, rub(d.sum()) + " Р",
                    d.isReturn ? "Принят" : "В обработке", "Мобильная торговля", out ? "1" : "0")).append(';');
        }
        return sb.toString();
    }

    /** cnt;agent;cl|X00000;lat;lon;acc;…;visitUuid;end; a visit sent again replaces its record */
    private String receiveVisit(String[] a) {
        if (a.length < 16) return "Неверный формат визита" + ERR;
        if (manager(a[1]) == null) return noManager(a[1]);
        String cl = a[2].split("\\|")[0];
        if (client(a[1], cl) == null) return noClient(cl);
        int i = 0;
        while (i < visits.size() && !visits.get(i)[15].equals(a[15])) i++;
        if (i < visits.size()) visits.set(i, a); else visits.add(a);
        visitPhotos.putIfAbsent(a[15], new ArrayList<>());
        return "OK<EOF>";
    }

    private String bindVisitPhoto(String[] a) {
        if (a.length < 2 || a[1].isBlank()) return "Нет ссылки на фото" + ERR;
        List<String> list = visitPhotos.get(a[0]);
        if (list == null) return "Нет визита " + a[0] + ERR;
        list.add(a[1]);
        return "OK<EOF>";
    }

    /** uuid;agent;cl;mgr;description;due;created;…8 empty…;code|qty|;… */
    private String receiveTask(String[] a) {
        if (a.length < 7) return "Неверный формат задачи" + ERR;
        if (manager(a[1]) == null) return noManager(a[1]);
        if (client(a[1], a[2]) == null) return noClient(a[2]);
        StringBuilder goods = new StringBuilder();
        for (int i = 7; i < a.length; i++) {
            String[] cq = a[i].split("\\|");
            if (cq.length >= 2) goods.append(goods.length() > 0 ? "&" : "").append(cq[0]).append('*').append(cq[1]);
        }
        tasks.put(a[0], new String[]{a[0], a[1], a[2], a[4], a[5], "0", "0", goods.toString()});
        return "OK;" + a[0];
    }

    /**
     * uuid|cl|title|due|planPct|status|code*netFact*companyFact*pct&…; the facts are the quantities
     * of the goods in the orders received from the client.
     */
    private String taskList(String mgr, String cl) {
        if (manager(mgr) == null) return noManager(mgr);
        StringBuilder sb = new StringBuilder();
        for (String[] t : tasks.values()) {
            if (!t[1].equalsIgnoreCase(mgr) || (!cl.isBlank() && !t[2].equalsIgnoreCase(cl))) continue;
            StringBuilder goods = new StringBuilder();
            int pctSum = 0, n = 0;
            if (!t[7].isEmpty())
                for (String gp : t[7].split("&")) {
                    String[] cp = gp.split("\\*");
                    double plan = cp.length > 1 ? num(cp[1]) : 0, fact = 0;
                    for (Doc d : orders)
                        if (d.cl.equalsIgnoreCase(t[2]))
                            for (String[] l : d.lines) if (l[0].equalsIgnoreCase(cp[0])) fact += num(l[1]);
                    int pct = plan > 0 ? (int) Math.min(100, fact * 100 / plan) : 0;
                    pctSum += pct;
                    n++;
                    goods.append(goods.length() > 0 ? "&" : "").append(cp[0]).append('*').append((int) fact)
                            .append('*').append((int) fact).append('*').append(pct);
                }
            String pct = n > 0 ? String.valueOf(pctSum / n) : t[5];
            sb.append(String.join("|", t[0], t[2], t[3], dayText(t[4]), pct, t[6], goods)).append(';');
        }
        return sb.toString();
    }

    private String taskState(String[] a) {
        String[] t = tasks.get(a[0]);
        if (t == null) return "Нет задачи " + a[0] + ERR;
        if (a.length < 3 || !a[2].trim().matches("\\d+")) return "Неверный статус" + ERR;
        t[6] = a[2].trim();
        return "OK";
    }

    /** lines mgr;cl;postId;fio;tel;email;responsible;dateBirth;note; joined by \n: they replace the client's, updated today */
    private String receiveContacts(String p) {
        Map<String, List<String[]>> got = new LinkedHashMap<>();
        for (String line : p.split("\n")) {
            if (line.isBlank()) continue;
            String[] f = (line + ";;;;;;;;;").split(";", -1);
            if (manager(f[0]) == null) return noManager(f[0]);
            if (client(f[0], f[1]) == null) return noClient(f[1]);
            for (int i = 2; i <= 8; i++) f[i] = f[i].replaceAll("[|#]", " ");
            String resp = f[6].equalsIgnoreCase("true") ? "1" : f[6].trim().matches("\\d+") ? f[6].trim() : "0";
            got.computeIfAbsent(f[1].toUpperCase(), k -> new ArrayList<>())
                    .add(new String[]{f[2], f[3], f[4], f[5], resp, f[7], f[8]});
        }
        contacts.putAll(got);
        for (String cl : got.keySet()) client(null, cl)[22] = LocalDate.now().format(DAY);
        return "OK<EOF>";
    }

    /** plan rows cl;group;skuPlan; fact = distinct goods of the group ordered by the client */
    private String salesPlan(String cl) {
        if (client(null, cl) == null) return noClient(cl);
        JsonArray arr = new JsonArray();
        for (String[] pl : rows("plan")) {
            if (!pl[0].equalsIgnoreCase(cl)) continue;
            List<String> seen = new ArrayList<>();
            for (Doc d : orders)
                if (d.cl.equalsIgnoreCase(cl))
                    for (String[] l : d.lines) {
                        String[] g = goods(l[0]);
                        if (g != null && g[1].equalsIgnoreCase(pl[1]) && !seen.contains(g[0])) seen.add(g[0]);
                    }
            int plan = (int) num(pl[2]);
            JsonObject o = new JsonObject();
            o.addProperty("SKU_План", plan);
            o.addProperty("SKU_Факт", seen.size());
            o.addProperty("ПроцентВыполнения", plan > 0 ? seen.size() * 100 / plan : 0);
            String name = pl[1];
            for (String[] g : rows("group")) if (g[0].equalsIgnoreCase(pl[1])) name = g[2];
            o.addProperty("ТоварнаяГруппаНазвание", name);
            arr.add(o);
        }
        return arr.toString();
    }

    private String receiveMonitoring(String[] a) {
        if (a.length < 5) return "Неверный формат" + ERR;
        if (client(a[3], a[2]) == null) return noClient(a[2]);
        monitoring.add(a);
        return "OK;" + a[0];
    }

    /** cl;mgr;code|code|… -> code|flag; flag 1 = the client got it in a received order */
    private String mustListShipments(String[] a) {
        if (a.length < 3) return "Неверный формат" + ERR;
        if (client(a[1], a[0]) == null) return noClient(a[0]);
        StringBuilder sb = new StringBuilder();
        for (String code : a[2].split("\\|")) {
            if (code.isBlank()) continue;
            boolean got = false;
            for (Doc d : orders)
                if (d.cl.equalsIgnoreCase(a[0])) for (String[] l : d.lines) got |= l[0].equalsIgnoreCase(code);
            sb.append(code).append('|').append(got ? 1 : 0).append(';');
        }
        return sb.toString();
    }

    /** cl;period -> sum<speaker>type; per received order of the client */
    private String clientTickets(String[] a) {
        String[] c = client(null, a[0]);
        if (c == null) return noClient(a[0]);
        StringBuilder sb = new StringBuilder();
        for (Doc d : orders)
            if (d.cl.equalsIgnoreCase(a[0]))
                sb.append(rub(d.sum())).append('<').append(manager(d.mgr)[1]).append('>').append("Заявка ")
                        .append(d.docNum).append(';');
        return sb.toString();
    }

    // ---- notifications, GPS ----

    /** notification rows id;mgr;tag;title;body;epochSeconds;read */
    public synchronized String notifications(String mgr) {
        JsonArray arr = new JsonArray();
        for (String[] n : rows("notification")) {
            if (!n[1].equalsIgnoreCase(mgr)) continue;
            JsonObject o = new JsonObject();
            int id = Integer.parseInt(n[0]);
            o.addProperty("id", id);
            o.addProperty("title", n[3]);
            o.addProperty("body", n[4]);
            o.addProperty("tag", n[2]);
            o.addProperty("read", notificationRead.getOrDefault(id, n[6].equals("1")) ? 1 : 0);
            o.addProperty("date", Long.parseLong(n[5]));
            arr.add(o);
        }
        return arr.toString();
    }

    public synchronized boolean markRead(int id) {
        for (String[] n : rows("notification"))
            if (Integer.parseInt(n[0]) == id) {
                notificationRead.put(id, true);
                return true;
            }
        return false;
    }

    /** GPS;user;provider|time|lat|lon|speed|accuracy;… */
    public synchronized String gps(String req) {
        String[] f = req.split(";");
        if (f.length < 2 || !f[0].equals("GPS")) return "Неверный формат GPS" + ERR;
        if (manager(f[1]) == null) return noManager(f[1]);
        List<String[]> got = new ArrayList<>();
        for (int i = 2; i < f.length; i++) {
            String[] p = f[i].split("\\|", -1);
            if (p.length < 6) return "Неверная точка " + f[i] + ERR;
            got.add(new String[]{f[1], p[0], p[1], p[2], p[3], p[4], p[5]});
        }
        gpsPoints.addAll(got);
        return "OK;" + got.size();
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double num(String s) {
        if (s == null) return 0;
        String t = s.replaceAll("\\s", "").replace('\u00a0', ' ').replace(" ", "").replace(',', '.');
        try {
            return t.isEmpty() ? 0 : Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** dd.MM.yy or dd.MM.yyyy (also with time after a space); anything else = today */
    static LocalDate day(String s) {
        String t = s == null ? "" : s.trim().split(" ")[0];
        try {
            String[] p = t.split("\\.");
            int y = Integer.parseInt(p[2]);
            return LocalDate.of(y < 100 ? 2000 + y : y, Integer.parseInt(p[1]), Integer.parseInt(p[0]));
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    static String dayText(String s) {
        return day(s).format(DAY);
    }

    /** 2 decimals with a comma */
    static String comma(double v) {
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
    }

    /** money with a dot for the exchange files and sums */
    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String qty(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v);
    }

    /** "12 345,60" with plain spaces */
    static String rub(double v) {
        String s = String.format(Locale.ROOT, "%,.2f", Math.abs(v)).replace(',', ' ').replace('.', ',');
        return (v < 0 ? "-" : "") + s;
    }
}
