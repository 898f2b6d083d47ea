/*
 * Builds display rows of a client line plus two left/right line pairs, either from the packed
 * operational order and return text or from the OrderStatus table. loadOrdersFromString and
 * loadReturnsFromString share loadFromString and differ only in the caption placed before the
 * number. load fills the same slots from five table columns and leaves the tag null and
 * out-of-stock false. loadDistinct returns a column's distinct values. The private constructor
 * means rows come only from these factories.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Строка списка статусов документов: клиент, две строки по два поля и признак отсутствия
 * товара. The tag of an operational order is its uid, by which its lines are requested.
 * <p>
 * The order and return lists (ЗаказыВОперативке, ВозвратыВОперативке) are records separated by
 * ';', each with fields separated by '|':
 * uid|client|number|sum|state|source|outOfStock, e.g.
 * "3f2a…|ООО Ромашка|1234|1 500,00 Р|Собран|с сайта|0;". The sum is shown as given; one without a
 * currency sign gets " Р". outOfStock "1" marks an order with goods out of stock. Trailing fields
 * may be left out; a record without a client is skipped.
 */
public class Status {
    private String mClientName = "";
    private String mLeft2Line = "";
    private String mRight2Line = "";
    private String mLeft3Line = "";
    private String mRight3Line = "";
    private boolean mOutOfStock;
    private Object mTag;

    private Status() {
    }

    private static String field(String[] fields, int index) {
        // A missing trailing field reads as "", so short records parse without index errors. Every
        // field is trimmed.
        return fields.length > index ? fields[index].trim() : "";
    }

    private static ArrayList<Status> loadFromString(String text, String caption) {
        ArrayList<Status> list = new ArrayList<>();
        // split without a limit drops trailing empty pieces, so a final ';' adds no record. An
        // empty record in the middle has no client and is skipped.
        for (String record : text.split(";")) {
            // The -1 limit keeps empty trailing fields, so positions do not shift: "a||c" gives
            // three fields.
            String[] fields = record.split("\\|", -1);
            String client = field(fields, 1);
            // Because field trims, a client made only of spaces also counts as empty.
            if (client.isEmpty()) continue;
            Status status = new Status();
            status.mTag = field(fields, 0);
            status.mClientName = client;
            status.mLeft2Line = caption + field(fields, 2);
            String sum = field(fields, 3);
            // The currency mark is added only when missing: "1 500,00" becomes "1 500,00 Р", a sum
            // already containing Р or ₸ is kept, and an empty sum becomes " Р".
            status.mRight2Line = sum.contains("Р") || sum.contains("₸") ? sum : sum + " Р";
            status.mLeft3Line = field(fields, 4);
            status.mRight3Line = field(fields, 5);
            // Only an exact "1" after trimming marks out of stock. "0", an empty field or a
            // missing field give false.
            status.mOutOfStock = field(fields, 6).equals("1");
            list.add(status);
        }
        return list;
    }

    /**
     * Parses the operational order list (format in the class comment).
     */
    public static ArrayList<Status> loadOrdersFromString(String text) {
        return loadFromString(text, "Заявка № ");
    }

    /**
     * Parses the operational return list (format in the class comment).
     */
    public static ArrayList<Status> loadReturnsFromString(String text) {
        return loadFromString(text, "Возврат № ");
    }

    /**
     * Delivery statuses from the OrderStatus table: client; expeditor and phone; status and order
     * type.
     */
    public static ArrayList<Status> load(SQLiteDatabase db, String filter, String[] args) {
        ArrayList<Status> list = new ArrayList<>();
        // The getters rely on this projection order (Client, Expeditor, Phone, Status, OrderType
        // as indexes 0 to 4). A null filter returns every row.
        Cursor cursor = db.query("OrderStatus", new String[]{"Client", "Expeditor", "Phone", "Status", "OrderType"},
                filter, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Status status = new Status();
                // Rows from the table keep a null tag and out-of-stock false.
                status.mClientName = cursor.getString(0);
                status.mLeft2Line = cursor.getString(1);
                status.mRight2Line = cursor.getString(2);
                status.mLeft3Line = cursor.getString(3);
                status.mRight3Line = cursor.getString(4);
                list.add(status);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The distinct values of a column of the OrderStatus table, sorted.
     */
    public static ArrayList<String> loadDistinct(SQLiteDatabase db, String column) {
        ArrayList<String> values = new ArrayList<>();
        // The column name goes straight into the query, so it must be a real OrderStatus column.
        // With distinct set to true and the results ordered by that column, each value appears
        // once.
        Cursor cursor = db.query(true, "OrderStatus", new String[]{column}, null, null, null, null, column, null);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getLeft2Line() {
        return mLeft2Line;
    }

    public String getRight2Line() {
        return mRight2Line;
    }

    public String getLeft3Line() {
        return mLeft3Line;
    }

    public String getRight3Line() {
        return mRight3Line;
    }

    public boolean isOutOfStock() {
        return mOutOfStock;
    }

    public Object getTag() {
        return mTag;
    }
}
