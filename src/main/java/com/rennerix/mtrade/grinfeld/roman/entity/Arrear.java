/*
 * Holds one line of a client's account history, either a charge document or a payment, and can be
 * passed between Android components as a Parcelable. loadList queries the local database for one
 * agent and client, builds one object per row and keeps them in a static list that getItem and
 * getList read, so loadList has to run before either of those is called. Setters replace null text
 * and dates with defaults, and the constructors send the expeditor fields through the same
 * setters.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public class Arrear implements Parcelable {
    public static final byte DOC_P = 0; // документ - платеж
    public static final byte DOC_N = 1; // документ - начисление
    public static final Creator<Arrear> CREATOR = new Creator<Arrear>() {
        @Override
        public Arrear createFromParcel(Parcel source) {
            return new Arrear(source);
        }

        @Override
        public Arrear[] newArray(int size) {
            return new Arrear[size];
        }
    };
    private static final float DEFAULT_MONEY = 0f;

    /**
     * Shared by all callers and replaced, not cleared, on each loadList; it stays null until the
     * first load.
     */
    private static ArrayList<Arrear> mList;

    private String mAgentCode;      //  agent
    private String mAgentFIO;
    private String firma; // фирма

    private String mClient;         // client
    private String mDocNumber;      // num doc
    private float mDocSum;          // sum
    private float mDocCredit;       // credit
    private float mDocPayment;      // payment
    private Date mDocDate;          // date doc
    private String mExpeditor;
    private String mExpeditorPhone;
    private byte mDocType;
    /**
     * Shown in place of a missing expeditor name or phone.
     */
    private final String UNKNOWN = "<Неизвестный>";

    /**
     * Defaults: empty codes and number, zero sums, the current time as the date, the placeholder
     * for both expeditor fields, and the charge type.
     */
    public Arrear() {
        this("", "", "", "", DEFAULT_MONEY, DEFAULT_MONEY, DEFAULT_MONEY, new Date(System.currentTimeMillis()), null, null, DOC_N, "");
    }


    /**
     * Expeditor and phone go through their setters, so null becomes the placeholder; the other
     * arguments are stored as given, including null.
     */
    public Arrear(String agentCode, String agentFIO, String client,
                  String docNumber, float docSum, float docCredit, float docPayment,
                  Date docDate, String expeditor, String expeditorPhone, byte docType, String firma) {

        mAgentCode = agentCode;
        mAgentFIO = agentFIO;
        mClient = client;
        mDocNumber = docNumber;
        mDocSum = docSum;
        mDocCredit = docCredit;
        mDocPayment = docPayment;
        mDocDate = docDate;
        setExpeditor(expeditor);
        setExpeditorPhone(expeditorPhone);
        mDocType = docType;
        this.firma = firma;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public Arrear(Parcel pa) {
        mAgentCode = pa.readString();
        mAgentFIO = pa.readString();
        mClient = pa.readString();

        mDocNumber = pa.readString();
        mDocSum = pa.readFloat();
        mDocCredit = pa.readFloat();
        mDocPayment = pa.readFloat();
        mDocDate = (Date) pa.readSerializable();

        setExpeditor(pa.readString());
        setExpeditorPhone(pa.readString());

        mDocType = pa.readByte();
        firma = pa.readString();
    }


    /**
     * Returns null for an index past the end; a negative index is passed to the list unchanged.
     */
    public static Arrear getItem(int index) {
        if (index < mList.size()) {
            return mList.get(index);
        }
        return null;
    }

    /**
     * Returns the shared list itself, so changes made by the caller are also seen by getItem.
     */
    public static ArrayList<Arrear> getList() {
        return mList;
    }

    /**
     * Rebuilds the static list for one agent and client. The first SELECT takes charge documents
     * together with their matching payment row of RecType 1, or with none. The second takes
     * payments of RecType 2 or null whose joined CreditDoc is null, which includes payments with
     * no charge document of the same agent, client, number and date. UNION ALL keeps duplicates,
     * and the rows are sorted by date, then record type, then number.
     */
    public static void loadList(SQLiteDatabase DB, String agentCode, String clientCode) {
        mList = new ArrayList<>();
        String sql = "SELECT " +
                        "ClientCreditInfo.NumDoc as NumDocT," +
                        "ClientCreditInfo.FIO as AgentFIO, " +
                        "ClientCreditInfo.CreditDoc as CreditDocT, " +
                        "ClientCreditInfo.SumDoc as SumDocT, " +
                        "Payment.Amount as AmountT, " +
                        "ClientCreditInfo.DateDoc as DateDocT, " +
                        "Payment.RecType as RecTypeT, " +
                        "ClientCreditInfo.Expeditor as Expeditor, " +
                        "ClientCreditInfo.ExpeditorPhone as ExpeditorPhone, " +
                        "ClientCreditInfo.DocType as DocType, " +
                        "ClientCreditInfo.Firma as Firma " +
                        "FROM ClientCreditInfo LEFT JOIN Payment ON (ClientCreditInfo.CodeAgent=Payment.CodeAgent) AND (ClientCreditInfo.CodeCli=Payment.CodeCli) AND (ClientCreditInfo.NumDoc=Payment.NumDoc) AND (ClientCreditInfo.DateDoc=Payment.DateDoc) " +
                        "WHERE ClientCreditInfo.CodeAgent=? " +
                        "AND ClientCreditInfo.CodeCli=? AND (Payment.RecType=1 or Payment.RecType is NULL) " +
                        "UNION ALL SELECT " +
                        "Payment.NumDoc as NumDocT, " +
                        "ClientCreditInfo.FIO as AgentFIO, " +
                        "ClientCreditInfo.CreditDoc as CreditDocT, " +
                        "ClientCreditInfo.SumDoc as SumDocT, " +
                        "Payment.Amount as AmountT, " +
                        "Payment.DateDoc as DateDocT, " +
                        "Payment.RecType as RecTypeT, " +
                        "ClientCreditInfo.Expeditor as Expeditor, " +
                        "ClientCreditInfo.ExpeditorPhone as ExpeditorPhone, " +
                        "ClientCreditInfo.DocType as DocType, " +
                        "ClientCreditInfo.Firma as Firma " +
                        "FROM Payment LEFT JOIN ClientCreditInfo ON (Payment.CodeAgent=ClientCreditInfo.CodeAgent) AND (Payment.CodeCli=ClientCreditInfo.CodeCli) AND (Payment.NumDoc=ClientCreditInfo.NumDoc) AND (Payment.DateDoc=ClientCreditInfo.DateDoc) WHERE (CreditDoc is NULL) AND Payment.CodeAgent=? AND Payment.CodeCli=? AND (Payment.RecType=2 OR Payment.RecType is NULL) " +
                        "ORDER BY DateDocT, RecTypeT, NumDocT ";

        Cursor cr = null;

        try {
            // The agent and client codes are bound twice because each half of the union has its
            // own pair of placeholders.
            cr = DB.rawQuery(sql, new String[]{agentCode, clientCode, agentCode, clientCode});
            // With no rows the list stays empty rather than null.
            if (cr.getCount() < 1) {
                cr.close();
                return;
            }
            // Column indexes are looked up once by the aliases from the query, so renaming an
            // alias in the SQL needs the same change here.
            int numDocIndex = cr.getColumnIndex("NumDocT");
            int fioAgentIndex = cr.getColumnIndex("AgentFIO");
            int creditDocIndex = cr.getColumnIndex("CreditDocT");
            int sumDocIndex = cr.getColumnIndex("SumDocT");
            int amountIndex = cr.getColumnIndex("AmountT");
            int dateDocIndex = cr.getColumnIndex("DateDocT");
            int expeditorIndex = cr.getColumnIndex("Expeditor");
            int expcoPhoneIndex = cr.getColumnIndex("ExpeditorPhone");
            int docTypeIndex = cr.getColumnIndex("DocType");
            int firmaIndex = cr.getColumnIndex("Firma");


            while (cr.moveToNext()) {
                // Each row starts from the default object, so setters that receive null keep their
                // defaults.
                Arrear arr = new Arrear();
                arr.setClient(clientCode);
                arr.setAgentCode(agentCode);
                arr.setDocNumber(cr.getString(numDocIndex));
                arr.setAgentFIO(cr.getString(fioAgentIndex));
                arr.setDocCredit(cr.getFloat(creditDocIndex));
                arr.setDocSum(cr.getFloat(sumDocIndex));
                arr.setDocPayment(cr.getFloat(amountIndex));
                java.util.Date date;
                // Dates are stored as text and parsed by TimeFormatter.parseSqlDate; a null result
                // becomes the current time in setDocDate.
                String strDate = cr.getString(dateDocIndex);
                date = TimeFormatter.parseSqlDate(strDate);
                arr.setDocDate(date);
                arr.setExpeditor(cr.getString(expeditorIndex));
                arr.setExpeditorPhone(cr.getString(expcoPhoneIndex));

                String docType = cr.getString(docTypeIndex);
                byte type = DOC_N;
                // Only a DocType starting with the letter П marks a payment document; a null or
                // any other value keeps the charge type.
                if (docType != null && docType.charAt(0) == 'П') {
                    type = DOC_P;
                }
                arr.setDocType(type);
                arr.setFirma(cr.getString(firmaIndex));
                mList.add(arr);
            }
        } catch (Exception ex) {
            AppUtils.logError("!->Arrear.loadList()", ex.toString());
        } finally {
            if (cr != null) cr.close();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAgentCode() {
        return mAgentCode;
    }

    public String getAgentFIO() {
        return mAgentFIO;
    }

    public String getClient() {
        return mClient;
    }

    public float getDocCredit() {
        return mDocCredit;
    }

    public Date getDocDate() {
        return mDocDate;
    }

    public String getDocNumber() {
        return mDocNumber;
    }

    public Float getDocPayment() {
        return mDocPayment;
    }

    public float getDocSum() {
        return mDocSum;
    }

    public byte getDocType() {
        return mDocType;
    }

    public String getExpeditor() {
        return mExpeditor;
    }

    public String getExpeditorPhone() {
        return mExpeditorPhone;
    }

    public String getFirma() {
        return firma;
    }

    public void setAgentCode(String agentCode) {
        mAgentCode = agentCode;
    }

    public void setAgentFIO(String agentFIO) {
        mAgentFIO = agentFIO;
    }

    public void setClient(String client) {
        mClient = client;
    }


    public void setDocCredit(float docCredit) {
        mDocCredit = docCredit;
    }

    public void setDocDate(Date docDate) {
        mDocDate = (docDate != null) ? docDate : new Date(System.currentTimeMillis());
    }

    public void setDocNumber(String docNumber) {
        // A null document number becomes an empty string.
        mDocNumber = (docNumber != null) ? docNumber : "";
    }

    public void setDocPayment(Float docPayment) {
        // A null payment becomes zero.
        mDocPayment = (docPayment != null) ? docPayment : DEFAULT_MONEY;
    }

    public void setDocSum(float docSum) {
        mDocSum = docSum;
    }

    public void setDocType(byte docType) {
        mDocType = docType;
    }

    public void setExpeditor(String expeditor) {
        mExpeditor = (expeditor != null) ? expeditor : UNKNOWN;
    }

    public void setExpeditorPhone(String expeditorPhone) {
        mExpeditorPhone = (expeditorPhone != null) ? expeditorPhone : UNKNOWN;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }

    /**
     * The write order must match the Arrear(Parcel) constructor field by field.
     */
    @Override
    public void writeToParcel(Parcel pa, int flags) {
        pa.writeString(mAgentCode);
        pa.writeString(mAgentFIO);
        pa.writeString(mClient);
        pa.writeString(mDocNumber);
        pa.writeFloat(mDocSum);
        pa.writeFloat(mDocCredit);
        pa.writeFloat(mDocPayment);
        pa.writeSerializable(mDocDate);
        pa.writeString(mExpeditor);
        pa.writeString(mExpeditorPhone);
        pa.writeByte(mDocType);
        pa.writeString(firma);
    }
}
