/*
 * Builds the rows of a document list for visits, orders, payments or returns, reducing each row to
 * a caption, three display fields, a tag and a highlight state. loadList picks one SQL query for
 * the action type, replaces the shared static list and count, and turns each cursor row into a
 * Document through a switch per type before appending it with Add. In test mode, orders come from
 * Monitoring records instead of the query. getCount, getItem and getList read that shared state,
 * so they show whatever the most recent loadList call produced. Document objects can also be
 * passed through a Parcel.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents visual element of Document list-view (in fact, a short information)
 */
public class Document implements Parcelable {

    public static final String KEY = "document";
    private static final String TAG = "!->DocumentsList";
    /**
     * Placed between client name and document number in a payment caption, so name "A" with number
     * "15" becomes "A док.№ 15".
     */
    private static final String PAYMENT_SEPARATOR = " док.№ ";
    // Состояния документа (значения isHighLight)
    public static final byte NORMAL = 0;
    public static final byte RESERVED = 1;
    public static final byte DELETED = 2;

    /**
     * Shared by every caller. loadList assigns a new list here, so a reference taken earlier from
     * getList keeps the old rows.
     */
    private static ArrayList<Document> mList = new ArrayList<>();
    /**
     * Kept in step with mList by Add and reset to 0 by loadList. It is a short, so it counts no
     * more than 32767 rows before wrapping.
     */
    private static short mCount = 0;

    private short mID;
    public String mCodeCli;
    private String mCaption;
    private String mFieldLeft;
    private String mFieldCenter;
    private String mFieldRight;
    public String mTag;
    public byte isHighLight;
    private byte typeReserveServer;
    private byte typeMoney;


    /**
     * Skips null, and counts an element only when the list reports it was added.
     */
    private static void Add(Document pViewElement) {
        if (pViewElement == null) return;
        if (mList.add(pViewElement)) {
            mCount++;
        }
    }

    /**
     * Gives id 0, empty strings for every text field, NORMAL as typeReserveServer and 0 as
     * typeMoney. The per-type fields left unset later keep these empty values.
     */
    public Document() {
        this((short) 0, "", "", "", "", "", false, NORMAL, (byte) 0);
    }

    /**
     * Reads in writeToParcel order, narrowing the int back to short. mCodeCli and isHighLight are
     * not in the parcel, so here they keep the Java defaults null and 0.
     */
    private Document(Parcel in) {
        mID = (short) in.readInt();
        mCaption = in.readString();
        mFieldLeft = in.readString();
        mFieldCenter = in.readString();
        mFieldRight = in.readString();
        mTag = in.readString();
        typeReserveServer = in.readByte();
        typeMoney = in.readByte();
    }

    // highLight не используется: isHighLight всегда начинается с NORMAL
    public Document(short pID, String pCaption, String pFieldLeft, String pFieldCenter, String pFieldRight, String pTag,
                    boolean highLight, byte typeReserveServer, byte typeMoney) {
        mID = pID;
        mCaption = pCaption;
        mFieldLeft = pFieldLeft;
        mFieldCenter = pFieldCenter;
        mFieldRight = pFieldRight;
        mTag = pTag;
        isHighLight = NORMAL;
        this.typeReserveServer = typeReserveServer;
        this.typeMoney = typeMoney;
    }

    /**
     * Required by Parcelable so that Android can rebuild a Document, or an array of them, from a
     * Parcel.
     */
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    public static short getCount() {
        return mCount;
    }

    /**
     * Indexes the shared list directly, so idx must be in 0..getCount()-1, or ArrayList throws.
     */
    public static Document getItem(int idx) {
        return mList.get(idx);
    }

    /**
     * Returns the live shared list itself, so changes made by a caller are visible to every other
     * user until the next loadList.
     */
    public static ArrayList<Document> getList() {
        return mList;
    }

    /**
     * Loads the documents of the given type into {@code mList}, resetting {@code mCount}.
     *
     * @param dbHelper    database to read from
     * @param pActionType type of documents to load
     * @return the refilled {@code mList}
     */
    public static ArrayList<Document> loadList(final SQLiteDatabase dbHelper,
                                               AppConstants.ActionType pActionType) {


        // Stays empty if pActionType matches none of the four cases below.
        String sql = "";
        switch (pActionType) {
            case Visit:
                // Result positions are 0 _id, 1 VisitState, 2 OrderSKU, 3 OrderSum, 4 StartTime, 5
                // CodeCli, 6 Name, 7 VisitTypeServer. One row is returned per VisitLocation group.
                sql = String.format("SELECT %s, %s, %s," +
                                "%s, %s, %s, %s, %s FROM %s " +
                                "INNER JOIN %s ON (%s = %s) Group By %s",
                        "_id","VisitState","OrderSKU",
                        "OrderSum","StartTime",
                        "CodeCli", "Name", "VisitTypeServer","Visit",
                        "Clients", "CodeCli", "VisitClientCode", "VisitLocation");
                break;
            case Order:
                // CodeCli is qualified with Clients because both joined tables have that column.
                // Positions are 0 code, 1 name, 2 NumOrder, 3 TotalSum, 4 TotalWeight, 5
                // OrderState, 6 Reserved, 7 DateShip, 8 OrderTypeServer, 9 TypePay2, grouped and
                // sorted by order number.
                sql = String.format("SELECT %s.%s, %s, %s, %s, %s, %s,"
                                + " %s, %s, %s, %s FROM %s"
                                + " INNER JOIN %s ON (%s.%s = %s.%s)"
                                + " GROUP BY %s ORDER BY %s ",
                        "Clients", "CodeCli", "Name", "NumOrder", "TotalSum", "TotalWeight", "OrderState",
                        "Reserved", "DateShip", "OrderTypeServer", "TypePay2",
                        "Orders",
                        "Clients", "Clients", "CodeCli", "Orders", "CodeCli",
                        "NumOrder", "NumOrder");
                break;
            case Payment:
                // Positions are 0 client Name, 1 Payment _id, 2 Amount, 3 NumDoc, 4 DateDoc, 5
                // SumDoc, 6 SendedSign. This query has no ordering.
                sql = String.format("SELECT %s.%s, %s.%s, %s.%s,"
                                + " %s.%s, %s.%s, %s.%s, %s.%s FROM %s"
                                + " INNER JOIN %s ON %s.%s = %s.%s",
                        "Clients", "Name", "Payment", "_id",
                        "Payment", "Amount",
                        "Payment", "NumDoc", "Payment", "DateDoc", "Payment", "SumDoc",
                        "Payment", "SendedSign", "Payment",
                        "Clients", "Clients", "CodeCli", "Payment", "CodeCli");
                break;
            case Return:
                // Positions are 0 Name, 1 NumReturn, 2 TotalSum, 3 TotalWeight, 4 ReturnState, 5
                // DateReturn, 6 WasSended, 7 ReturnTypeServer, sorted by return number.
                sql = String.format("SELECT %s, %s, %s, %s,"
                                + " %s, %s, %s, %s FROM %s"
                                + " INNER JOIN %s ON (%s.%s = %s.%s) ORDER BY %s",
                        "Name", "NumReturn", "TotalSum", "TotalWeight",
                        "ReturnState", "DateReturn", "WasSended", "ReturnTypeServer","Returns",
                        "Clients",
                        "Clients", "CodeCli", "Returns", "CodeCli",
                        "NumReturn");
                break;
        }

        Document document;
        Cursor cursor = null;
        try {
            // The reset happens before the query runs, so if reading fails, getList returns only
            // the rows added before the failure and none of the previous load.
            mList = new ArrayList<>();
            mCount = 0;
            // The database query runs for every type except orders in test mode; the test-mode
            // branch is the only other path.
            if (!AppConfig.isTestMode() || !pActionType.equals(AppConstants.ActionType.Order)) {
                cursor = dbHelper.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    document = new Document();
                    switch (pActionType) {

                        case Order:
                            // The order number is read first so that unconfirmed orders are
                            // dropped before any other column is read. The continue also skips
                            // Add.
                            short numOrder = cursor.getShort(2);
                            // неподтверждённые заказы не показываются
                            if (numOrder == Order.UNCONFIRMED_ORDER_NUMBER)
                                continue;
                            String cliCode = cursor.getString(0);
                            String cliName = cursor.getString(1);
                            float summary = cursor.getFloat(3);
                            float weight = cursor.getFloat(4);
                            String state = cursor.getString(5);
                            short reserved = cursor.getShort(6);
                            String date = cursor.getString(7);
                            byte orderTypeServer = (byte) cursor.getInt(8);
                            byte typeMoney = (byte) cursor.getInt(9);
                            document.setTypeReserveServer(orderTypeServer);
                            document.setTypeMoney(typeMoney);

                            document.setID(numOrder);
                            document.mCodeCli = cliCode;
                            document.setCaption(cliName);
                            document.setFieldLeft(
                                    String.format(AppConstants.amountFormat, summary, Locale.ENGLISH));
                            document.setFieldCenter(String.format(AppConstants.rateFormat, weight, Locale.ENGLISH));
                            document.mTag = date;

                            // A state containing "V" counts as active. Reserved 1 then gives
                            // "Резерв" with RESERVED, and any other value gives "Создана" with
                            // NORMAL. A state without "V" gives "Удалена" with DELETED. For
                            // example, state "V" with reserved 0 shows "Создана".
                            if (state.contains("V")) {
                                if (reserved == 1) {
                                    document.setFieldRight("Резерв");
                                    document.isHighLight = RESERVED;
                                } else {
                                    document.setFieldRight("Создана");
                                    document.isHighLight = NORMAL;
                                }
                            } else {
                                document.setFieldRight("Удалена");
                                document.isHighLight = DELETED;
                            }
                            break;

                        case Payment:
                            // The id comes from Payment._id at position 1, and the document number
                            // is stored in mTag and reused in the caption.
                            document.setID(cursor.getShort(1));
                            document.mTag = cursor.getString(3);   /** numDoc */
                            document.setCaption(cursor.getString(0) + PAYMENT_SEPARATOR + document.mTag);
                            // Left shows DateDoc reformatted by TimeFormatter, center shows Amount
                            // as read, and right shows SumDoc.
                            document.setFieldLeft(TimeFormatter.formatRuDate(cursor.getString(4)));  /** dateDoc */
                            document.setFieldCenter(cursor.getString(2));
                            document.setFieldRight(cursor.getString(5));
                            // SendedSign becomes the highlight byte without being mapped to a
                            // label.
                            document.isHighLight = (byte) cursor.getShort(6);
                            break;

                        case Return:
                            // The return number becomes the id, mTag holds DateReturn, and
                            // WasSended at position 6 takes the role of the reserved flag in the
                            // same "V" check used for orders.
                            document.setID(cursor.getShort(1));
                            document.setCaption(cursor.getString(0));
                            summary = cursor.getFloat(2);
                            document.setFieldLeft(
                                    String.format(AppConstants.amountFormat, summary, Locale.ENGLISH));
                            weight = cursor.getFloat(3);
                            document.setFieldCenter(String.format(AppConstants.rateFormat,
                                    weight, Locale.ENGLISH));
                            state = cursor.getString(4);
                            document.mTag = cursor.getString(5);
                            reserved = cursor.getShort(6);
                            byte returnTypeServer = (byte) cursor.getInt(7);
                            document.setTypeReserveServer(returnTypeServer);
                            if (state.contains("V")) {
                                if (reserved == 1) {
                                    document.setFieldRight("Резерв");
                                    document.isHighLight = RESERVED;
                                } else {
                                    document.setFieldRight("Создана");
                                    document.isHighLight = NORMAL;
                                }
                            } else {
                                document.setFieldRight("Удалена");
                                document.isHighLight = DELETED;
                            }
                            break;

                        case Visit:
                            // CodeCli at position 5 is never read, and VisitState at position 1 is
                            // used directly as the highlight state.
                            short pDocumentID = cursor.getShort(0);
                            short highlight = cursor.getShort(1);
                            short sku = cursor.getShort(2);
                            float sum = cursor.getFloat(3);
                            Date pDocumentTime = TimeFormatter.parseSqlDateTime(cursor.getString(4));//START TIME
                            String pDocumentCaption = cursor.getString(6);
                            byte typeServer = (byte) cursor.getInt(7);

                            document.setTypeReserveServer(typeServer);
                            document.setID(pDocumentID);
                            // Start time is printed in the app's configured time zone, with two
                            // spaces between date and time.
                            SimpleDateFormat tmf = new SimpleDateFormat("yyyy-MM-dd'  'HH:mm:ss");
                            tmf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZone(MyApp.getAppContext())));
                            String mTag = tmf.format(pDocumentTime);
                            document.mTag = mTag;
                            document.setCaption(pDocumentCaption);
                            document.setFieldLeft(String.format(AppConstants.amountFormat, sum));
                            document.setFieldCenter(String.format("SKU: %d ", sku));
                            document.isHighLight = (byte) highlight;
                            // A VisitState outside 0, 1 and 2 leaves the right field as the empty
                            // string set by the default constructor.
                            switch (document.isHighLight) {
                                case NORMAL:
                                    document.setFieldRight("Создан");
                                    break;
                                case RESERVED://зарез
                                    document.setFieldRight("Резерв");
                                    break;
                                case DELETED://удалён
                                    document.setFieldRight("Удалён");
                                    break;
                            }

                            break;
                    }
                    // Every row that reaches this point is counted, including those from a type
                    // whose case left the fields unset.
                    Add(document);
                }
            }
            else {
                // в режиме тестировщика заказы берутся из мониторинга
                List<Monitoring> monitoring = Monitoring.load(dbHelper, String.format(Locale.ENGLISH, "%s = %d", "UNCONFIRMED_MONITORING", 1));
                for (Monitoring monitor : monitoring) {
                    document = new Document();
                    document.setID((short) monitor.getId());
                    document.mCodeCli = monitor.getCodeClient();
                    document.setCaption(monitor.getClient().mName);
                    // The boolean is turned into the 0/1 flag so that the same "V" and reserved
                    // rules used for database orders apply here.
                    short reserved = (short) (monitor.isReserved() ? 1 : 0);
                    String date = TimeFormatter.ruDateTimeFormat.format(monitor.getDate());
                    document.mTag = date;
                    document.setTypeReserveServer((byte) monitor.getTypeServer());
                    if (monitor.getState().contains("V")) {
                        if (reserved == 1) {
                            document.setFieldRight("Резерв");
                            document.isHighLight = RESERVED;
                        } else {
                            document.setFieldRight("Создана");
                            document.isHighLight = NORMAL;
                        }
                    } else {
                        document.setFieldRight("Удалена");
                        document.isHighLight = DELETED;
                    }
                    Add(document);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns the same object that getList now returns.
        return mList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getFieldCenter() {
        return mFieldCenter;
    }

    public String getFieldLeft() {
        return mFieldLeft;
    }

    public String getFieldRight() {
        return mFieldRight;
    }

    public short getID() {
        return mID;
    }

    public byte getTypeMoney() {
        return typeMoney;
    }

    public byte getTypeReserveServer() {
        return typeReserveServer;
    }

    public void setCaption(String pCaption) {
        mCaption = pCaption;
    }

    public void setFieldCenter(String pFieldSt) {
        mFieldCenter = pFieldSt;
    }

    public void setFieldLeft(String pFieldRd) {
        mFieldLeft = pFieldRd;
    }

    public void setFieldRight(String mFieldRight) {
        this.mFieldRight = mFieldRight;
    }

    public void setID(short pID) {
        mID = pID;
    }

    public void setTypeMoney(byte typeMoney) {
        this.typeMoney = typeMoney;
    }

    public void setTypeReserveServer(byte typeReserveServer) {
        this.typeReserveServer = typeReserveServer;
    }


    /**
     * Writes in the order the Parcel constructor reads. mCodeCli and isHighLight are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeString(mCaption);
        dest.writeString(mFieldLeft);
        dest.writeString(mFieldCenter);
        dest.writeString(mFieldRight);
        dest.writeString(mTag);
        dest.writeByte(typeReserveServer);
        dest.writeByte(typeMoney);
    }
}
