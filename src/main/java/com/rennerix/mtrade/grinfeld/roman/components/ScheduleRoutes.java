/*
 * Builds its cells in code: one description view and seven equal day cells. All day cells are
 * redrawn from the route and showText fields whenever either is set.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the transport routes dialog: a description column of settable width, then a cell for
 * each day of the week, Monday first. The route is a string with one character a day; a day whose
 * character is not '0' is a delivery day and its cell is filled. With showText the cells carry the
 * day names, which makes the row the header of the table.
 */
public class ScheduleRoutes extends LinearLayout {

    private static final String[] DAY_NAMES = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
    /**
     * ARGB: opaque green for delivery days, faint translucent white for the others.
     */
    private static final int COLOR_DELIVERY = 0xFF4CAF50;
    private static final int COLOR_NO_DELIVERY = 0x33FFFFFF;

    private TextView descriptionView;
    /**
     * One cell per day name, so the array fixes the number of columns.
     */
    private final TextView[] dayViews = new TextView[DAY_NAMES.length];
    private boolean showText;
    private String route = "";

    public ScheduleRoutes(Context context) {
        super(context);
        init(context);
    }

    public ScheduleRoutes(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // 1 dp in pixels, used as the gap around each day cell.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        descriptionView = new TextView(context);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setGravity(Gravity.CENTER_VERTICAL);
        // Wraps its text until setDescriptionWidth gives it a fixed width; rows line up only when
        // each gets the same width.
        addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < dayViews.length; i++) {
            TextView day = new TextView(context);
            day.setTextColor(Color.WHITE);
            day.setGravity(Gravity.CENTER);
            // Zero width with weight 1 shares the width left after the description equally among
            // the seven cells.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(margin, margin, margin, margin);
            addView(day, params);
            dayViews[i] = day;
        }
        // With the empty route every cell starts as a non-delivery day.
        refresh();
    }

    public void setDescriptionText(String text) {
        descriptionView.setText(text);
    }

    /**
     * @param width width of the description column in px
     */
    public void setDescriptionWidth(int width) {
        // The layout params exist because init added the view with them.
        descriptionView.getLayoutParams().width = width;
        descriptionView.requestLayout();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        refresh();
    }

    public void setRoute(String route) {
        // Null is kept as an empty route, which shows no delivery days.
        this.route = route == null ? "" : route;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < dayViews.length; i++) {
            // Missing characters mean no delivery and extra ones are ignored. For example, "10101"
            // marks Monday, Wednesday and Friday; any character other than '0' counts.
            boolean delivery = i < route.length() && route.charAt(i) != '0';
            // Text is set on every pass, so switching showText off clears the day names.
            dayViews[i].setText(showText ? DAY_NAMES[i] : "");
            dayViews[i].setBackgroundColor(delivery ? COLOR_DELIVERY : COLOR_NO_DELIVERY);
        }
    }
}
