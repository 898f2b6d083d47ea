/*
 * Holds a shipment date and a count, passed between Android components as a Parcelable. The date
 * travels as epoch milliseconds followed by the count as an int, and the Parcel constructor reads
 * them back in that same order. writeToParcel needs a non-null date, because it calls getTime on
 * it.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Класс Shipment
 * - инициализация/хранение данных о поставке
 *
 */

public class Shipment implements Parcelable {
    public static final Creator<Shipment> CREATOR = new Creator<Shipment>() {

        @Override
        public Shipment createFromParcel(Parcel source) {
            return new Shipment(source);
        }

        @Override
        public Shipment[] newArray(int size) {
            return new Shipment[size];
        }
    };
    private Date mDateShip;
    private int mCount;

    public Shipment() {
        // Defaults to the current moment and a count of 0.
        this(new Date(System.currentTimeMillis()), 0);
    }

    public Shipment(Date dateShip, int count) {
        mDateShip = dateShip;
        mCount = count;
    }

    public Shipment(Parcel parcel) {
        // Rebuilds the date from the milliseconds written first by writeToParcel. Swapping these
        // reads would break the round trip.
        mDateShip = new Date(parcel.readLong());
        mCount = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return mCount;
    }

    public Date getDateShip() {
        return mDateShip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDateShip.getTime());
        dest.writeInt(mCount);
    }
}
