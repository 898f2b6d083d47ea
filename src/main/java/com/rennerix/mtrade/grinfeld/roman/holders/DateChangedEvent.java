/*
 * Carries a picked date and the view it was picked for, all fixed at construction. Each value has
 * two getters that return the same field, so either name can be used; for example, getMonth and
 * getMonthOfYear both give 0 for January.
 */
package com.rennerix.mtrade.grinfeld.roman.holders;

import android.view.View;

/**
 * An EventBus event posted by DatePickerFragment when a date is picked for a date button. The
 * month is zero-based, as in Calendar.
 */
public class DateChangedEvent {

    private final View targetView;
    private final int year;
    private final int month;
    private final int day;

    /**
     * The month is stored as given, without adding 1, so showing it as a calendar number needs
     * month + 1.
     */
    public DateChangedEvent(View targetView, int year, int month, int day) {
        this.targetView = targetView;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * @return the view the date was picked for
     */
    public View getTargetView() {
        return targetView;
    }

    /**
     * Same as getTargetView.
     */
    public View getView() {
        return targetView;
    }

    public int getYear() {
        return year;
    }

    /**
     * @return the zero-based month
     */
    public int getMonth() {
        return month;
    }

    /**
     * Same as getMonth: zero-based.
     */
    public int getMonthOfYear() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Same as getDay.
     */
    public int getDayOfMonth() {
        return day;
    }
}
