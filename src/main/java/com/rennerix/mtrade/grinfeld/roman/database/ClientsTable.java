/*
 * Defines the Clients table, one row per client keyed by CodeCli, with its contact, pricing,
 * credit, visit and location data. It builds the SQL to create the table, index it, read one
 * client and insert one. The private name constants feed every statement, so a column is renamed
 * in one place. CREATE_TABLE runs first, then the two indexes. SELECT_BY_CODE_CLI binds the client
 * code through ?, while insertClient writes every value into the statement text itself.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

import java.util.Locale;

/**
 * Although it implements BaseColumns, the schema below defines no _ID column; rows are keyed by
 * CodeCli instead.
 */
public final class ClientsTable implements BaseColumns {

    private static final String _TABLE = "Clients";
    private static final String CODE_AGENT_ = "CodeAgent";
    private static final String CODE_CLI_ = "CodeCli";
    private static final String NAME_ = "Name";
    private static final String FULL_NAME_ = "FullName";
    private static final String INN_ = "Inn";
    private static final String ADDRESS_ = "PostAddress";
    private static final String PHONE_ = "Phone";
    private static final String CHIEF_ = "Chief";
    private static final String MANAGER_ = "Manager";
    private static final String TYPE_PRICE_ = "TypePrice";
    private static final String DISCOUNT_ = "Discount";
    private static final String MAX_CREDIT_ = "MaxCredit";
    private static final String CUR_CREDIT_ = "CurCredit";
    private static final String AVG_ORDER_ = "AvgOrder";
    private static final String VISIT_ = "Visit";
    private static final String START_DATE_ = "StartDate";
    private static final String VISIT_PLAN_ = "VisitPlan";
    private static final String TODAY_VISIT_ = "TodayVisit";
    private static final String STOP_SHIPMENT_ = "StopShipment";
    private static final String TYPE_PAY_ = "TypePay";
    private static final String LATITUDE_ = "Latitude";
    private static final String LONGITUDE_ = "Longitude";
    private static final String SKU_ = "SKU";
    private static final String SHIPPING_PLAN_ = "ShippingPlan";
    private static final String FIRMS_ARRAY_ = "FirmsArray";
    private static final String SORT_ORDER_ = "SortOrder";
    private static final String MLCATEGORY_ = "MLCategory";
    private static final String TYPE_SALES_PLAN = "TypeSalesPlan";
    /**
     * This column is filled by insertClient from name, not from a caller argument. Rows inserted
     * through this class therefore hold the upper-cased name here.
     */
    private static final String UPPER_NAME_ = "UpperName";
    private static final String REG_MERCURY_ = "RegMercury";
    private static final String FOREIGN_AGENT_ = "ForeignAgent";
    /**
     * The column is stored as text with an empty-string default, and insertClient quotes and
     * escapes its value.
     */
    private static final String LAST_UPDATE_CONTACTS = "last_update_contact";

    /**
     * CodeCli is the primary key, so a second insert with the same code fails with a constraint
     * error instead of adding a row. Visit and VisitPlan default to strings of 7 and 62 zeros,
     * matching their nchar widths. StopShipment defaults to the text '0', while TypePrice and
     * RegMercury default to 1 and the other numbers to 0.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT '',"  +   //CodeAgent,
                    "%s\tnvarchar(6)\t\tNOT NULL CONSTRAINT PK_ClientCode PRIMARY KEY," +   //CodeCli,
                    "%s\tnvarchar(32)\tNOT NULL DEFAULT '',"        + //Name,
                    "%s\tnvarchar(50)\tNOT NULL DEFAULT '',"        + //FullName,
                    "%s\tnvarchar(20)\tNOT NULL DEFAULT '',"        + //Inn,
                    "%s\tnvarchar(100)\tNOT NULL DEFAULT '',"        + //PostAddress,
                    "%s\tnvarchar(50)\tNOT NULL DEFAULT '',"        + //Phone,
                    "%s\tnvarchar(60)\tNOT NULL DEFAULT '',"       + //Chief,
                    "%s\tnvarchar(60)\tNOT NULL DEFAULT '',"       +    //Manager,
                    "%s\tsmallint\t\tNOT NULL DEFAULT 1,"            +    //TypePrice,
                    "%s\tint\t\t\t\tNOT NULL DEFAULT 0,"          +  //Discount,
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0,"              + //MaxCredit,
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0,"              + //CurCredit,
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0,"          +  //AvgOrder,
                    "%s\tnchar(7)\t\tNOT NULL DEFAULT '0000000',"             +    //Visit,
                    "%s\tnchar(8)\t\tNOT NULL DEFAULT '',"         +  //StartDate,
                    "%s\tnchar(62)\t\tNOT NULL DEFAULT '00000000000000000000000000000000000000000000000000000000000000',"          +    //VisitPlan,
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0,"    +  //TodayVisit,
                    "%s\tnchar(1)\t\tNOT NULL DEFAULT '0',"    +  //StopShipment,
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0,"    +  //TypePay,
                    "%s\tREAL\t    \tNOT NULL DEFAULT 0,"    +  //Latitude,
                    "%s\tREAL\t    \tNOT NULL DEFAULT 0,"    +  //Longitude,
                    "%s\tint\t\t    \tNOT NULL DEFAULT 0,"    +  //SKU
                    "%s\tnvarchar(38)   \tNOT NULL DEFAULT '',"    +  //ShippingPlan
                    "%s\tnvarchar(20)   \tNOT NULL DEFAULT '',"    +  //FirmsArray
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0,"    +  //SortOrder
                    "%s\tnvarchar(30)   \tNOT NULL DEFAULT '',"    +  //MLCategory
                    "%s   int NOT NULL DEFAULT 0, " + //Type Sales Plan
                    "%s\tnvarchar(32)\tNOT NULL DEFAULT '',"        + //UpperName,
                    "%s\tsmallint\t\tNOT NULL DEFAULT 1,"            + //RegMercury,
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0,"            + //ForeignAgent,
                    "%s\ttext\t\tNOT NULL DEFAULT '')",               //last_update_contact
            _TABLE, CODE_AGENT_, CODE_CLI_, NAME_, FULL_NAME_, INN_, ADDRESS_, PHONE_, CHIEF_, MANAGER_,
            TYPE_PRICE_, DISCOUNT_, MAX_CREDIT_, CUR_CREDIT_, AVG_ORDER_,
            VISIT_, START_DATE_, VISIT_PLAN_, TODAY_VISIT_, STOP_SHIPMENT_, TYPE_PAY_, LATITUDE_,
            LONGITUDE_, SKU_, SHIPPING_PLAN_, FIRMS_ARRAY_, SORT_ORDER_,
            MLCATEGORY_, TYPE_SALES_PLAN, UPPER_NAME_, REG_MERCURY_,

            FOREIGN_AGENT_,
            LAST_UPDATE_CONTACTS);

    /**
     * Selects every column of the one row whose CodeCli matches. The code is bound through ? by
     * the caller's query call instead of being spliced into the text.
     */
    public static String SELECT_BY_CODE_CLI = String.format("SELECT * FROM %s WHERE %s = ?",
            _TABLE, CODE_CLI_);

    /**
     * Single-column index on TodayVisit, created after CREATE_TABLE, for filtering clients by that
     * value.
     */
    public static final String CREATE_TODAY_VISIT_INDEX = String.format("CREATE INDEX idxClientTodayVisit " +
            "ON %s ( %s )", _TABLE, TODAY_VISIT_);
    /**
     * Single-column index on SortOrder, for ordering or filtering by that column.
     */
    public static final String CREATE_SORT_ORDER_INDEX = String.format("CREATE INDEX idxSortOrder " +
            "ON %s ( %s )", _TABLE, SORT_ORDER_);

    /**
     * Takes one argument per column except UpperName, which is derived from name. name must not be
     * null, because toUpperCase is called on it. discount, maxCredit, curCredit, avgOrder,
     * latitude, longitude and SKU are written bare and must already be valid numeric text such as
     * 55.75. todayVisit is also written bare, so it has to be a digit character.
     */
    public static String insertClient(String codeAgent, String codeCli, String name, String fulLName, String inn, String postAddress,
                                      String phone, String chief, String manager, byte typePrice, String discount,
                                      String maxCredit, String curCredit, String avgOrder, String visit, String startDate,
                                      String visitPlan, char todayVisit, char stopShipment, byte typePay, String latitude,
                                      String longitude, String SKU, String shippingPlan, String firmsArray, String mlCategory,
                                      int sortOrder, int typeSalesPlan, byte regMercury, byte foreignAgent,
                                      String lastUpdateContacts) {
        // The INSERT column list puts MLCategory before SortOrder, unlike CREATE_TABLE, and the
        // placeholders and arguments follow this list. A new column must go at the same spot in
        // all three. Locale.US keeps the %d values (typePay, sortOrder, typeSalesPlan, regMercury,
        // foreignAgent) in ASCII digits whatever the device locale. A stopShipment of ' is doubled
        // so its literal stays closed. For example, name Alfa gives UpperName ALFA, and a'b is
        // upper-cased first and then escaped to A''B.
        return String.format(Locale.US,
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s," +
                        "%s, %s, %s," +
                        "%s, %s, %s, %s, %s, %s, %s, %s) " +
                        "VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s, %s, %s, %s, %s, '%s', '%s', " +
                        "'%s', %s, '%s', %d, %s, %s, %s, '%s', '%s', '%s', %d, %d, '%s'," +
                        " %d, %d, '%s')",
                _TABLE, CODE_AGENT_, CODE_CLI_, NAME_, FULL_NAME_, INN_, ADDRESS_, PHONE_, CHIEF_, MANAGER_, TYPE_PRICE_,
                DISCOUNT_, MAX_CREDIT_, CUR_CREDIT_, AVG_ORDER_, VISIT_, START_DATE_, VISIT_PLAN_, TODAY_VISIT_,
                STOP_SHIPMENT_, TYPE_PAY_, LATITUDE_, LONGITUDE_, SKU_, SHIPPING_PLAN_, FIRMS_ARRAY_, MLCATEGORY_,
                SORT_ORDER_, TYPE_SALES_PLAN, UPPER_NAME_, REG_MERCURY_,

                FOREIGN_AGENT_, LAST_UPDATE_CONTACTS,

                escape(codeAgent), escape(codeCli), escape(name), escape(fulLName), escape(inn), escape(postAddress),
                escape(phone), escape(chief), escape(manager), typePrice, discount, maxCredit,
                curCredit, avgOrder, escape(visit), escape(startDate), escape(visitPlan), todayVisit,
                stopShipment == '\'' ? "''" : String.valueOf(stopShipment), typePay, latitude, longitude,
                SKU, escape(shippingPlan), escape(firmsArray), escape(mlCategory), sortOrder, typeSalesPlan,
                escape(name.toUpperCase()), regMercury,

                foreignAgent,
                escape(lastUpdateContacts)
        );
    }

    /**
     * Doubles single quotes, so a'b becomes a''b. A null value is passed through, and
     * String.format writes it as the word null.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
