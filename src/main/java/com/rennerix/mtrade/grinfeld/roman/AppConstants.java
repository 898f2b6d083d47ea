/*
 * Application-wide constants: shared number formats, line separators, a highlight color, the name
 * of the exchange folder that AppConfig appends to the storage path, and two enums for theme style
 * and action type.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.graphics.Color;
import android.util.Xml;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AppConstants {


    /**
     * Built once from the default locale when the class loads; AppUtils.formatCurrency uses it.
     */
    public static final NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance();

    public static final String encoding = Xml.Encoding.UTF_8.name();
    /**
     * Platform separator, unlike lineSeparatorWin, which is always CR followed by LF.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

    public static final String lineSeparatorWin = new String(new char[]{'\r', '\n'});
    public static final int highlightColor = Color.parseColor("#DAA520");
    public static String exchangeCode = "IMPEXP";

    /**
     * Grouped with two decimals: 1234.5 in an English locale gives "1,234.50".
     */
    public static String amountFormat = "%,.2f";
    /**
     * Three decimals, used by AppUtils.formatDecimal: 0.12345 gives "0.123".
     */
    public static String rateFormat = "%.3f";

    public enum ThemeStyle {
        Default,
        Dark,
        Light,
        Transparent
    }

    public enum ActionType {
        Order,
        Payment,
        Return,
        Visit,
        Photo
    }
}
