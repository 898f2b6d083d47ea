/*
 * Holds one client contact and moves it between the Contacts SQLite table and Android Parcels.
 * Static helpers load an agent's contacts, either all of them or only those for one client. Other
 * helpers delete a contact by id, delete an agent's reserved contacts, update chosen columns, or
 * mark a contact reserved. The load methods read cursor columns by the positions in ContactsTable,
 * and the Parcel constructor reads fields in the order writeToParcel writes them.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.database.ContactsTable;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Parcelable {
    /**
     * Log tag used when a load method catches an exception.
     */
    private static final String TAG = "#Contacts";

    private int responsible;
    private int id;
    private String codeClient;
    private String post;
    private String fio;
    private String tel;
    private String email;
    private String note;
    private String dateBirth;

    /**
     * Arguments come in the order id, client code, post, fio, tel, email, responsible, birth date,
     * note, and both load methods pass cursor values in that same order.
     */
    public Contact(int id, String codeClient, String post, String fio, String tel, String email, int responsible, String dateBirth, String note) {
        this.id = id;
        this.codeClient = codeClient;
        this.post = post;
        this.fio = fio;
        this.tel = tel;
        this.email = email;
        this.responsible = responsible;
        this.dateBirth = dateBirth;
        this.note = note;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them (id, codeClient, post, fio,
     * tel, email, responsible, dateBirth, note), or every field after the mismatch gets the wrong
     * value.
     */
    protected Contact(Parcel in) {
        id = in.readInt();
        codeClient = in.readString();
        post = in.readString();
        fio = in.readString();
        tel = in.readString();
        email = in.readString();
        responsible = in.readInt();
        dateBirth = in.readString();
        note = in.readString();
    }

    /**
     * Required by Parcelable so that Android can rebuild a Contact, or an array of them, from a
     * Parcel.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Returns true only when SQLite reports at least one deleted row. The id is concatenated into
     * the where clause rather than bound as an argument.
     */
    public static boolean deleteContact(SQLiteDatabase db, int id) {
        return db.delete("Contacts", ContactsTable.ID + "=" + id, null) > 0;
    }

    /**
     * Removes rows whose reserved column equals "1" and whose agent code matches, with both values
     * bound as arguments. A row only reaches this state through updateReservedContact or an
     * outside write.
     */
    public static void deleteReserved(SQLiteDatabase db, String codeAgent) {
        db.delete("Contacts", ContactsTable.RESERVED.column + " =? and " + ContactsTable.CODE_AGENT.column + " = ?", new String[]{"1", codeAgent});
    }

    /**
     * Returns every contact stored for the agent code. Any exception is logged rather than thrown,
     * so the caller gets the rows read so far, or an empty list. The finally block closes the
     * cursor on both the normal and the failing path.
     */
    public static List<Contact> loadAll(SQLiteDatabase db, String codeAgent) {
        List<Contact> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "select * from Contacts where " + ContactsTable.CODE_AGENT.column + " = ?";
            cursor = db.rawQuery(sql, new String[]{codeAgent});

            while (cursor.moveToNext()) {
                // Values are fetched by column position, so the select * result must keep the
                // column order that the ContactsTable indexes describe.
                int id = cursor.getInt(ContactsTable.ID.index);
                String cCli = cursor.getString(ContactsTable.CODE_CLIENT.index);
                String post = cursor.getString(ContactsTable.POST.index);
                String fio = cursor.getString(ContactsTable.FIO.index);
                String tel = cursor.getString(ContactsTable.TEL.index);
                String email = cursor.getString(ContactsTable.EMAIL.index);
                int resp = cursor.getInt(ContactsTable.RESPONSIBLE.index);
                String date = cursor.getString(ContactsTable.DATE_BIRTH.index);
                String note = cursor.getString(ContactsTable.NOTE.index);

                result.add(new Contact(id, cCli, post, fio, tel, email, resp, date, note));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Works like loadAll but also filters on client code. The bound values go in the order agent
     * code, then client code, to match the two placeholders.
     */
    public static List<Contact> loadContacts(SQLiteDatabase db, String clcode, String agCode) {
        List<Contact> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "select * from Contacts where " +
                    ContactsTable.CODE_AGENT.column + " = ? and " + ContactsTable.CODE_CLIENT.column + " = ? ";
            cursor = db.rawQuery(sql, new String[]{agCode, clcode});

            while (cursor.moveToNext()) {
                int id = cursor.getInt(ContactsTable.ID.index);
                String cCli = cursor.getString(ContactsTable.CODE_CLIENT.index);
                String post = cursor.getString(ContactsTable.POST.index);
                String fio = cursor.getString(ContactsTable.FIO.index);
                String tel = cursor.getString(ContactsTable.TEL.index);
                String email = cursor.getString(ContactsTable.EMAIL.index);
                int resp = cursor.getInt(ContactsTable.RESPONSIBLE.index);
                String date = cursor.getString(ContactsTable.DATE_BIRTH.index);
                String note = cursor.getString(ContactsTable.NOTE.index);

                result.add(new Contact(id, cCli, post, fio, tel, email, resp, date, note));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Changes only the columns present in cv for the row with this id. The number of affected rows
     * is discarded, so a missing id passes silently.
     */
    public static void updateContact(SQLiteDatabase db, ContentValues cv, int id) {
        db.update("Contacts", cv, ContactsTable.ID + "=" + id, null);
    }

    /**
     * Sets only the reserved column to 1 for this id, which makes the row a target for
     * deleteReserved when its agent code also matches.
     */
    public static void updateReservedContact(SQLiteDatabase db, int contactId) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsTable.RESERVED.column, 1);
        db.update("Contacts", cv, ContactsTable.ID + "=" + contactId, null);
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCodeClient() {
        return codeClient;
    }

    public String getDateBirth() {
        return dateBirth;
    }

    public String getEmail() {
        return email;
    }

    public String getFio() {
        return fio;
    }

    public int getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getPost() {
        return post;
    }

    public int getResponsible() {
        return responsible;
    }

    public String getTel() {
        return tel;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

    public void setDateBirth(String dateBirth) {
        this.dateBirth = dateBirth;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public void setResponsible(int responsible) {
        this.responsible = responsible;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * Field order here is the contract that the Parcel constructor reads back. Add any new field
     * to both methods at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(codeClient);
        dest.writeString(post);
        dest.writeString(fio);
        dest.writeString(tel);
        dest.writeString(email);
        dest.writeInt(responsible);
        dest.writeString(dateBirth);
        dest.writeString(note);
    }
}
