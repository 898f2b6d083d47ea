/*
 * Holds one delivery route code with its seven weekday flags, and parses a client's packed
 * ShippingPlan text into a list of them. The ROUTE_ constants are only captions; nothing here maps
 * route codes to them.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import java.util.ArrayList;

/**
 * План отгрузки клиента по одному маршруту: код маршрута (1 общий, 2 скоропорт, 3 заморозка,
 * 4 Марс) и семь признаков дней недели, например "1010100".
 */
public class ShippingPlan {
    public static final String ROUTE_COMMON = "Общий";
    public static final String ROUTE_PERISHABLE = "Скоропорт";
    public static final String ROUTE_FREEZE = "Заморозка";
    public static final String ROUTE_MARS = "Марс";

    public int mCode;
    public String mPlan;

    public ShippingPlan(int code, String plan) {
        mCode = code;
        mPlan = plan;
    }

    /**
     * Reads the ShippingPlan column of Clients: entries separated by ',', '|', ';' or spaces, each
     * the route code followed by seven day flags ("10101000"). Entries that do not fit are
     * skipped. Returns null for an empty text.
     */
    static ArrayList<ShippingPlan> parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        ArrayList<ShippingPlan> list = new ArrayList<>();
        // Runs of separators split the text, so "11010100;20101010" gives two entries. A space
        // inside an entry also splits it: "1 1010100" becomes "1" and "1010100", and both are then
        // skipped.
        for (String entry : text.split("[,|;\\s]+")) {
            // Non-digits are removed, so "1-1010100" becomes "11010100".
            String s = entry.replaceAll("[^0-9]", "");
            if (s.length() < 8) continue;
            try {
                // Everything before the last seven digits is the route code. "41111100" gives code
                // 4 and plan "1111100", and "121111100" gives code 12. A code part too large for
                // an int is dropped by the catch.
                list.add(new ShippingPlan(Integer.parseInt(s.substring(0, s.length() - 7)), s.substring(s.length() - 7)));
            } catch (NumberFormatException ignored) {
            }
        }
        // Can be an empty list when no entry fits, unlike the null returned for blank text.
        return list;
    }
}
