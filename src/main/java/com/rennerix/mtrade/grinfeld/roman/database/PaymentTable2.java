/*
 * Defines the Payment table and its client index. Rows carry agent and client codes, a document
 * number and date, the document sum as text and the paid amount, plus a sent flag, a visit key and
 * a record type. The table uses the _ID column from BaseColumns as an AUTOINCREMENT key, so SQLite
 * numbers the rows itself. CREATE_INDEX must run after CREATE_TABLE.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

/**
 * Описание структуры таблицы оплат.
 */
public final class PaymentTable2 implements BaseColumns {

    private static final String _TABLE = "Payment";
    private static final String CODE_AGENT_ = "CodeAgent";
    private static final String CODE_CLI_ = "CodeCli";
    private static final String NUM_DOC_ = "NumDoc";
    private static final String DATE_DOC_ = "DateDoc";
    private static final String SUM_ = "SumDoc";
    private static final String AMOUNT_ = "Amount";
    private static final String SENDED_SIGN = "SendedSign";
    private static final String VISIT_FK = "VisitFK";
    private static final String REC_TYPE_ = "RecType";

    /**
     * SumDoc is declared nvarchar(8), so it gets text affinity and its values compare as strings.
     * Amount is money, so it gets numeric affinity. The first placeholder after the table name
     * receives _ID.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tINTEGER\tPRIMARY KEY AUTOINCREMENT," + //_id
                    "%s\tnvarchar(6)\t    NOT NULL DEFAULT \'\'," + //CodeAgent
                    "%s\tnvarchar(6)\t    NOT NULL DEFAULT \'\'," + //CodeCli
                    "%s\tnvarchar(10)\tNOT NULL DEFAULT \'\'," + //NumDoc
                    "%s\tdatetime\t\tNOT NULL DEFAULT 0," +     //DateDoc
                    "%s\tnvarchar(8)\t\tNOT NULL DEFAULT \'\'," +     //SumDoc
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +           //Amount
                    "%s\tsmallint        NOT NULL DEFAULT 0," +      //SendedSign
                    "%s\tnvarchar(36)\tNOT NULL DEFAULT \'\'," +     //VisitFK
                    "%s\tsmallint        NOT NULL DEFAULT 0)",       //RecType
            _TABLE, _ID, CODE_AGENT_, CODE_CLI_, NUM_DOC_,
            DATE_DOC_, SUM_, AMOUNT_, SENDED_SIGN, VISIT_FK, REC_TYPE_);

    /**
     * Column order matters here. Queries filtering on CodeAgent, or on CodeAgent and CodeCli, can
     * use this index, but a filter on NumDoc or DateDoc alone cannot.
     */
    public static final String CREATE_INDEX = String.format("CREATE INDEX idxPaymentClient ON %s ( %s, %s, %s, %s )",
            _TABLE, CODE_AGENT_, CODE_CLI_, NUM_DOC_, DATE_DOC_);

    static {
        // Запрос индекса по признаку отправки формируется, но нигде не сохраняется
        String.format("CREATE INDEX idxPaymentSended ON %s ( %s )",
                _TABLE, SENDED_SIGN);
    }

}
