/*
 * Describes the ClientCreditInfo table, one row per client document with its sums, expeditor and
 * firm, and turns a row's values into an INSERT string. The column-name constants are shared by
 * CREATE_TABLE, CREATE_INDEX and insertCreditInfo, so schema and insert change together. The index
 * must be created after the table it names.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

/**
 * Реализация описания таблицы КредитыКлиентов сущности ClientCreditInfo.
 */
public final class ClientCreditInfoTable implements BaseColumns {

    private static final String _TABLE = "ClientCreditInfo";
    private static final String CODE_AGENT_ = "CodeAgent";
    private static final String CODE_CLI_ = "CodeCli";
    private static final String NUM_DOC_ = "NumDoc";
    private static final String DATE_ = "DateDoc";
    private static final String FIO_ = "FIO";
    private static final String SUM_DOC_ = "SumDoc";
    private static final String CREDIT_DOC_ = "CreditDoc";
    private static final String EXPEDITOR_ = "Expeditor";
    private static final String PHONE_ = "ExpeditorPhone";
    private static final String TYPE_ = "DocType";
    private static final String FIRMA_ = "Firma";

    /**
     * SQLite accepts the nvarchar, money and datetime type names and maps them by affinity rather
     * than by length. DateDoc defaults to the number 0 rather than a date string.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tnvarchar(6)\t NOT NULL DEFAULT '',"   +    //CodeAgent
                    "%s\tnvarchar(6)\t NOT NULL DEFAULT '',"   +    //CodeCli
                    "%s\tnvarchar(10) NOT NULL DEFAULT '',"   +    //NumDoc
                    "%s\tdatetime\t NOT NULL DEFAULT 0,"     +     //Date
                    "%s\tnvarchar(20) NOT NULL DEFAULT '',"        //FIO
                    + "%s\tmoney\t\t NOT NULL DEFAULT 0," +     //SumDoc
                    "%s\tmoney\t\t NOT NULL DEFAULT 0," +  //CreditDoc
                    "%s\tnvarchar(30) NOT NULL DEFAULT ''," +  //Expeditor
                    "%s\tnvarchar(30) NOT NULL DEFAULT ''," +           //ExpeditorPhone
                    "%s\tnvarchar(1) NOT NULL DEFAULT ''," +            //Type
                    "%s\tnvarchar(30) NOT NULL DEFAULT '')",            //Firma
            _TABLE, CODE_AGENT_, CODE_CLI_, NUM_DOC_, DATE_, FIO_, SUM_DOC_,
            CREDIT_DOC_, EXPEDITOR_, PHONE_, TYPE_, FIRMA_);

    /**
     * The index leads with CodeAgent and CodeCli, so lookups by agent, or by agent and client, can
     * use it, and NumDoc and DateDoc narrow the match further. A filter on NumDoc alone cannot use
     * it.
     */
    public static final String CREATE_INDEX = String.format("CREATE INDEX idxClientCreditInfo " +
            "ON %s ( %s, %s, %s, %s )", _TABLE, CODE_AGENT_, CODE_CLI_, NUM_DOC_, DATE_);

    /**
     * The INSERT column list follows the parameter order, with SumDoc and CreditDoc before FIO,
     * and that differs from CREATE_TABLE. A new column must therefore be added at the same place
     * in the column list, the placeholders and the arguments.
     */
    public static String insertCreditInfo(String codeAgent, String codeCli, String numDoc, String date, String sumDoc, String creditDoc,
                                          String fio, String expeditor, String phone, char type, String firma) {
        // Text values, including date, are quoted and escaped. sumDoc and creditDoc go in bare and
        // must already be numeric text such as 1500.00. A type of ' is written as '' so its
        // one-character literal stays closed, and any other char is written as is.
        return String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES " +
                        "('%s', '%s', '%s', '%s', %s, %s, '%s', '%s', '%s', '%s', '%s')", _TABLE, CODE_AGENT_, CODE_CLI_, NUM_DOC_,
                DATE_, SUM_DOC_, CREDIT_DOC_, FIO_, EXPEDITOR_, PHONE_, TYPE_, FIRMA_, escape(codeAgent), escape(codeCli),
                escape(numDoc), escape(date), sumDoc, creditDoc, escape(fio), escape(expeditor), escape(phone),
                type == '\'' ? "''" : String.valueOf(type), escape(firma));
    }

    /**
     * Doubles single quotes for use inside '...' literals. A null value is returned unchanged.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
