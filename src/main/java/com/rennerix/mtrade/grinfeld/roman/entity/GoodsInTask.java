/*
 * Read-only record of one goods entry in a task, loaded from TaskItem together with its catalog
 * name and able to cross a Parcel. loadList runs one query per task and turns each row into this
 * type. Callers read the data only through the getters, because the class has no setters.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;

import java.util.ArrayList;

/**
 * Товар задачи (строка таблицы TaskItem): код, название, процент выполнения, количество по
 * задаче, продано, квант.
 */
public class GoodsInTask implements Parcelable {
    public static final Creator<GoodsInTask> CREATOR = new Creator<GoodsInTask>() {
        @Override
        public GoodsInTask createFromParcel(Parcel in) {
            return new GoodsInTask(in);
        }

        @Override
        public GoodsInTask[] newArray(int size) {
            return new GoodsInTask[size];
        }
    };

    private String mCode;
    private String mName;
    private byte mPercent;
    private short mCount;
    private short mSold;
    private float mQuant;

    public GoodsInTask(String code, String name, byte percent, short count, short sold, float quant) {
        mCode = code;
        mName = name;
        mPercent = percent;
        mCount = count;
        mSold = sold;
        mQuant = quant;
    }

    protected GoodsInTask(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mPercent = in.readByte();
        // Counts are written as ints and cast back here, so any short value survives the round
        // trip.
        mCount = (short) in.readInt();
        mSold = (short) in.readInt();
        mQuant = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeByte(mPercent);
        dest.writeInt(mCount);
        dest.writeInt(mSold);
        dest.writeFloat(mQuant);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The goods of a task, with their names from GoodsInStor. Null when the task has none.
     */
    public static ArrayList<GoodsInTask> loadList(SQLiteDatabase db, String taskUuid) {
        ArrayList<GoodsInTask> list = null;
        Cursor cursor = null;
        try {
            // The nested SELECT gives the name in column 5, or NULL when no GoodsInStor row has
            // that code. Columns 0 to 4 feed the constructor in the order listed.
            cursor = db.rawQuery("SELECT TaskItem_CodeGoods, TaskItem_Percent, TaskItem_TotalCount, TaskItem_Sold, quant, " +
                    "(SELECT Name FROM GoodsInStor WHERE Code = TaskItem_CodeGoods) FROM TaskItem WHERE task_fk = ?",
                    new String[]{taskUuid});
            while (cursor.moveToNext()) {
                // The list is created at the first row, so a task with no items yields null rather
                // than an empty list.
                if (list == null) list = new ArrayList<>();
                // A missing name becomes an empty string, so records built here never hold a null
                // name.
                String name = cursor.isNull(5) ? "" : cursor.getString(5);
                // Narrowing keeps only the low bits: a percent above 127 or a count above 32767
                // wraps around, so stored values must fit the byte and short ranges.
                list.add(new GoodsInTask(cursor.getString(0), name, (byte) cursor.getInt(1),
                        (short) cursor.getInt(2), (short) cursor.getInt(3), cursor.getFloat(4)));
            }
        } catch (Exception e) {
            AppUtils.logError("!->GoodsInTask", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public String code() {
        return mCode;
    }

    public String name() {
        return mName;
    }

    public byte percent() {
        return mPercent;
    }

    public short count() {
        return mCount;
    }

    public short sold() {
        return mSold;
    }

    public float getQuant() {
        return mQuant;
    }
}
