/*
 * Notification record that can be passed through an Android Parcel. The public constructor builds
 * it from stored values, writeToParcel flattens the six fields, and CREATOR rebuilds them through
 * the protected constructor in the same order. Only setRead changes a field after construction, so
 * marking a notification as read touches nothing else.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Уведомление: id, заголовок, текст, источник (tag), признак прочтения (1 прочитано) и дата в
 * секундах.
 */
public class FireBaseNotification implements Parcelable {
    /**
     * Entry point used when unparcelling; newArray only allocates, so every slot is null.
     */
    public static final Creator<FireBaseNotification> CREATOR = new Creator<FireBaseNotification>() {
        @Override
        public FireBaseNotification createFromParcel(Parcel in) {
            return new FireBaseNotification(in);
        }

        @Override
        public FireBaseNotification[] newArray(int size) {
            return new FireBaseNotification[size];
        }
    };

    private int id;
    private String title;
    private String message;
    private String tag;
    private int read;
    private long date;

    public FireBaseNotification(int id, String title, String message, String tag, int read, long date) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.tag = tag;
        this.read = read;
        this.date = date;
    }

    /**
     * Reads must follow writeToParcel exactly: int, three strings, int, long. Reordering either
     * side shifts every later field.
     */
    protected FireBaseNotification(Parcel in) {
        id = in.readInt();
        title = in.readString();
        message = in.readString();
        tag = in.readString();
        read = in.readInt();
        date = in.readLong();
    }

    /**
     * flags is ignored, and all six fields are always written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(tag);
        dest.writeInt(read);
        dest.writeLong(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public long getDate() {
        return date;
    }
}
