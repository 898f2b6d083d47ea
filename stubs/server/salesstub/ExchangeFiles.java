// Stand-in for the company's sales server: the FILES exchange archive (reference data for one manager).
// Flat zip of windows-1251 ';'-separated text files in the field order background/ImportTask parses,
// named as R.array.list_files lists them (read from src/main/res/values*/*.xml, else the names below).
package salesstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExchangeFiles {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final String[] DEFAULT_NAMES = {"KLIENTS.TXT", "GOODS.TXT", "DOLGI.TXT", "OURINFO.TXT", "MATRIX.TXT",
            "MUSTLIST.TXT", "NONLIQUID.TXT", "TRANSIT.TXT", "EXCLUDED.TXT", "AUTOORDER.TXT", "DISCOUNTS.TXT",
            "MANAGERS.TXT", "OST_SKL.TXT", "PHOTOFILTER.TXT", "POST.TXT"};

    private final Store store;
    final String[] names;

    ExchangeFiles(Store store, Path repoRoot) {
        this.store = store;
        this.names = listFiles(repoRoot);
    }

    /** R.array.list_files from the app's resources, when they are there and have 15 names */
    static String[] listFiles(Path repoRoot) {
        Path res = repoRoot.resolve("src/main/res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                Pattern array = Pattern.compile("<string-array\\s+name=\"list_files\"[^>]*>(.*?)</string-array>",
                        Pattern.DOTALL);
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml")
                        && f.getParent().getFileName().toString().equals("values"))::iterator) {
                    Matcher m = array.matcher(Files.readString(p, StandardCharsets.UTF_8));
                    if (!m.find()) continue;
                    List<String> items = new ArrayList<>();
                    Matcher it = Pattern.compile("<item>\\s*(.*?)\\s*</item>").matcher(m.group(1));
                    while (it.find()) items.add(it.group(1));
                    if (items.size() == 15) return items.toArray(new String[0]);
                }
            } catch (IOException | RuntimeException e) {
                // fall back to the default names
            }
        }
        return DEFAULT_NAMES;
    }

    /** the zip for the manager, or null for an unknown manager */
    byte[] zip(String mgr) throws IOException {
        String[] m;
        String[][] files = new String[15][];
        synchronized (store) {
            m = store.manager(mgr == null ? "" : mgr);
            if (m == null) return null;
            files[0] = clients(m[0]);
            files[1] = goods(m[0]);
            files[2] = debts(m[0]);
            files[3] = rows("firm", null, r -> String.join(";", r[0], r[1], r[2], r[3], "", r[4], r[5], r[6], r[7]));
            files[4] = rows("matrix", m[0], r -> String.join(";", r));
            files[5] = rows("must", m[0], r -> String.join(";", r));
            files[6] = rows("nonliquid", m[0], r -> String.join(";", r));
            files[7] = rows("transit", null, r -> String.join(";", r[0], Store.dayText(r[1]), r[2]));
            files[8] = rows("excluded", null, r -> String.join(";", r));
            files[9] = rows("autoorder", m[0], r -> String.join(";", r));
            files[10] = rows("discount", m[0], r -> String.join(";", r));
            files[11] = rows("manager", null, r -> String.join(";", r[0], r[1], r[2], r[3]));
            files[12] = rows("sklad", null, r -> String.join(";", m[0], r[0], r[1], r[2], r[3]));
            files[13] = rows("photofilter", null, r -> String.join(";", r));
            files[14] = rows("post", null, r -> String.join(";", r));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < 15; i++) {
                // ImportTask reads a name with OST_SKL as <pref_exclusive><name>
                String name = names[i].contains("OST_SKL") ? m[4].trim() + names[i] : names[i];
                zip.putNextEntry(new ZipEntry(name));
                zip.write(String.join("\r\n", files[i]).concat("\r\n").getBytes(CP1251));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(m[0] + "_dolgi.html"));
            zip.write(debtsHtml(m).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private interface Line {
        String of(String[] r);
    }

    /** rows of a kind, field 0 equal to the manager when mgr is given */
    private String[] rows(String kind, String mgr, Line line) {
        List<String> out = new ArrayList<>();
        for (String[] r : store.rows(kind)) if (mgr == null || r[0].equalsIgnoreCase(mgr)) out.add(line.of(r));
        return out.toArray(new String[0]);
    }

    /**
     * type 0: 35 fields, start date (field 17) as yyyyMMdd, contacts (field 33) as
     * post name|fio|tel|email|responsible|birth|note| joined by #, their last update (field 34)
     */
    private String[] clients(String mgr) {
        List<String> out = new ArrayList<>();
        for (String[] c : store.rows("client")) {
            if (!c[0].equalsIgnoreCase(mgr)) continue;
            StringBuilder contacts = new StringBuilder();
            for (String[] k : store.contactsOf(c[1]))
                contacts.append(contacts.length() > 0 ? "#" : "").append(store.postName(k[0])).append('|')
                        .append(String.join("|", java.util.Arrays.copyOfRange(k, 1, 7))).append('|');
            int sku = 0;
            for (String[] x : store.rows("matrix")) if (x[0].equalsIgnoreCase(mgr) && x[1].equalsIgnoreCase(c[1])) sku++;
            String[] f = new String[35];
            java.util.Arrays.fill(f, "");
            f[0] = mgr;
            f[1] = c[1];
            f[2] = c[2];
            f[3] = c[3];
            f[4] = c[4];
            f[5] = c[5];
            f[6] = c[6];
            f[7] = c[7];
            f[8] = store.manager(mgr)[1];
            f[10] = c[8];
            f[11] = Store.money(Store.num(c[9]));
            f[12] = Store.money(Store.num(c[10]));
            f[13] = Store.money(store.clientDebt(c[1]));
            f[14] = Store.money(Store.num(c[11]));
            f[16] = dayMask(c[19]);
            f[17] = Store.day(c[21]).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
            f[18] = "00000000000000000000000000000000000000000000000000000000000000";
            f[19] = c[20];
            f[21] = c[15];
            f[22] = c[16];
            f[23] = c[12];
            f[24] = c[13];
            f[25] = String.valueOf(sku);
            f[26] = "1" + dayMask(c[19]);
            f[28] = c[18];
            f[29] = "0"; // Clients.TypeSalesPlan: 1 = the client has a sales plan (its context menu offers it)
            for (String[] x : store.rows("plan")) if (x[0].equalsIgnoreCase(c[1])) f[29] = "1";
            f[30] = c[14].replace(",", "п".equalsIgnoreCase(c[16]) ? "П," : ",") + ("п".equalsIgnoreCase(c[16]) ? "П" : "");
            f[31] = "1";
            f[32] = "0";
            f[33] = contacts.toString();
            f[34] = c[22];
            out.add(String.join(";", f));
        }
        return out.toArray(new String[0]);
    }

    /** Visit days "Пн,Чт" as the seven day flags of Clients.Visit / ShippingPlan: "1001000" */
    static String dayMask(String days) {
        String[] week = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        StringBuilder mask = new StringBuilder();
        for (String d : week) mask.append(days.contains(d) ? '1' : '0');
        return mask.toString();
    }

    /**
     * type 1: groups then goods, 35 fields as ImportTask.parseGoodsLine / GoodsTable.insertGoods read them:
     * 1 folder flag (1 group, 0 goods), 2 code, 3 parent group code, 4 name, 5 base measure, 6 pack measure,
     * 7 in pack, 8 quantum (0 = 1), 9-14 the six prices (contract, standard, shop, region, market, opt section),
     * 15 manufacturer, 16 VAT %, 21 full name, 23 weight of a unit, 27 weight goods 1/0, 30 own brand 0/1,
     * 31 date. The stock is not in the file (RestOnStore comes from ПолучитьОстатки).
     */
    private String[] goods(String mgr) {
        List<String> out = new ArrayList<>();
        for (String[] g : store.rows("group"))
            out.add(goodsLine(mgr, "1", g[0], g[1].isEmpty() ? "00000" : g[1], g[2], "", "0", "0", "0", "0", "", 0)); // top: the app's root code (pref_root_code)
        for (String[] g : store.rows("goods"))
            out.add(goodsLine(mgr, "0", g[0], g[1], g[3], g[4], g[10], g[5], g[6], g[7], g[9], store.rest(g[0])));
        return out.toArray(new String[0]);
    }

    private static String goodsLine(String mgr, String folder, String code, String parent, String name, String measure,
                                    String weight, String pack, String price, String nds, String maker, double rest) {
        String[] f = new String[35];
        java.util.Arrays.fill(f, "0");
        f[0] = mgr;
        f[1] = folder;
        f[2] = code;
        f[3] = parent;
        f[4] = name;
        f[5] = measure;
        f[7] = pack;
        f[8] = "0";
        f[6] = folder.equals("1") ? "" : "упак";
        f[9] = Store.money(Store.num(price));
        for (int i = 10; i <= 14; i++) f[i] = f[9];
        f[15] = maker;
        f[16] = folder.equals("1") ? "0" : String.valueOf((int) Store.num(nds));
        f[17] = "";
        f[21] = name;
        f[23] = weight.equals("1") ? "1" : "0";
        f[27] = weight;
        f[31] = Store.dayText("");
        return String.join(";", f);
    }

    /** type 2: mgr;cl;num;date;sum;open debt;fio;expeditor;phone;type;firm (paid documents left out) */
    private String[] debts(String mgr) {
        List<String> out = new ArrayList<>();
        for (String[] d : store.rows("debt")) {
            double left = store.docDebt(d);
            if (!d[0].equalsIgnoreCase(mgr) || left <= 0) continue;
            out.add(String.join(";", d[0], d[1], d[2], Store.dayText(d[3]), Store.money(Store.num(d[4])),
                    Store.money(left), d[6], d[7], d[8], d[9], d[10]));
        }
        return out.toArray(new String[0]);
    }

    private String debtsHtml(String[] m) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>Долги: ")
                .append(m[1]).append("</h3><table border=\"1\"><tr><th>Клиент</th><th>Накладная</th><th>Долг</th></tr>");
        for (String[] d : store.rows("debt")) {
            double left = store.docDebt(d);
            if (!d[0].equalsIgnoreCase(m[0]) || left <= 0) continue;
            String[] c = store.client(m[0], d[1]);
            sb.append("<tr><td>").append(c == null ? d[1] : c[2]).append("</td><td>").append(d[2]).append(" от ")
                    .append(d[3]).append("</td><td>").append(Store.rub(left)).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }
}
