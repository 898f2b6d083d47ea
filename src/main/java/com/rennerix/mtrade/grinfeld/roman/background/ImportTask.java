/*
 * Imports semicolon-separated text files, decoded as windows-1251, into the app's SQLite database
 * on a background thread while a horizontal progress dialog reports each step. onPreExecute loads
 * the file-name list, preferences and data directory that doInBackground depends on. For each
 * requested file, doInBackground resolves its path, takes the file type from the name's position
 * in the file-name list, clears that type's tables and passes every line to the matching parse
 * method. Each parser turns one line into SQL text through a table helper, or returns null to skip
 * the line. Statements are buffered and executed every 1000 lines and again at the end of the
 * file. onPostExecute closes the dialog, reloads the configuration and notifies the listener.
 */
package com.rennerix.mtrade.grinfeld.roman.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.AutoOrderTable;
import com.rennerix.mtrade.grinfeld.roman.database.ClientCreditInfoTable;
import com.rennerix.mtrade.grinfeld.roman.database.ClientsTable;
import com.rennerix.mtrade.grinfeld.roman.database.ContactsTable;
import com.rennerix.mtrade.grinfeld.roman.database.DatabaseHelper;
import com.rennerix.mtrade.grinfeld.roman.database.DbProp;
import com.rennerix.mtrade.grinfeld.roman.database.DiscountsSql;
import com.rennerix.mtrade.grinfeld.roman.database.ExcludedSql;
import com.rennerix.mtrade.grinfeld.roman.database.GoodsTable;
import com.rennerix.mtrade.grinfeld.roman.database.ManagersMerchTable;
import com.rennerix.mtrade.grinfeld.roman.database.ManagersTable;
import com.rennerix.mtrade.grinfeld.roman.database.MatrixTable;
import com.rennerix.mtrade.grinfeld.roman.database.MustListTable;
import com.rennerix.mtrade.grinfeld.roman.database.OurInfoSql;
import com.rennerix.mtrade.grinfeld.roman.database.PhotoFilterTable;
import com.rennerix.mtrade.grinfeld.roman.database.PostTable;
import com.rennerix.mtrade.grinfeld.roman.database.RemainderSql;
import com.rennerix.mtrade.grinfeld.roman.database.TransitTable;
import com.rennerix.mtrade.grinfeld.roman.fragments.StatisticsFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ImportListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Задача импорта данных в базу данных
 */
public class ImportTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * When set, doInBackground calls prepareDatabase before any file is read. doInBackground reads
     * this flag once at its start, so it must be set before execute.
     */
    private boolean clearBeforeImport = false;
    public boolean silent = false;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Filled in onPreExecute from a resource array. The position of the matching name becomes the
     * file type, which selects both the parser in doInBackground and the entry in
     * DatabaseHelper.clearMainTablesSql, so the order of the array matters.
     */
    private String[] fileNames;
    /**
     * Texts shown in the progress dialog. onProgressUpdate picks one by dividing the progress step
     * by two.
     */
    private String[] fileDescriptions;
    /**
     * Set for each file by the name lookup in doInBackground, and advanced by one by the last
     * progress update of that file.
     */
    private byte fileType;
    /**
     * SQL run by prepareDatabase. It is taken from DatabaseHelper.clearTransactionTablesSql in
     * onPreExecute.
     */
    private String[] createStatements;
    private ImportListener listener;
    /**
     * Preference value put in front of any requested name containing OST_SKL, so that file is
     * opened under the prefixed name.
     */
    private String exclusivePrefix;
    /**
     * Manager code from preferences. Most parsers return null for a line whose first column does
     * not match it.
     */
    private String managerCode;
    /**
     * Directory searched first for each file. The exchange folder on external storage is the
     * fallback.
     */
    private String dataDir;

    /**
     * @param activity Активность, из которой запущен импорт
     * @param listener Слушатель
     */
    public ImportTask(Activity activity, ImportListener listener) {
        // Resets the state that parseSeriesLine keeps between lines. An AsyncTask instance
        // executes only once, so every import starts with no previous key and group index -1.
        super();
        this.activity = activity;
        this.listener = listener;
        lastKey = "";
        groupIndex = -1;
    }

    /**
     * Resets DbProp, then runs createStatements. createStatements is null until onPreExecute has
     * run, so this is only valid from doInBackground.
     */
    private void prepareDatabase(SQLiteDatabase db) {
        DbProp.reset(db);
        DatabaseHelper.execMultipleSQL(db, createStatements);
    }

    /**
     * Hides, then dismisses, the dialog made by showProgressDialog, if one was made.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    /**
     * Turns one auto-order line into an AutoOrderTable insert. The columns are manager code,
     * product code, product name, price, minimum count and buy count. The method returns null for
     * lines under 14 characters, for an empty field, or when the first column differs from
     * managerCode, ignoring case. String.split drops trailing empty strings, so missing trailing
     * columns keep their "0" defaults: "M01;P0001;Milk;12,50" gives price "12.50" and both counts
     * "0".
     */
    private String parseCodeLine(String line, String managerCode) {
        String result = null;
        if (line.length() < 14) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;

        String theCode = "", theProduct = "", thePrice = "0", theMinCount = "0", theBuyCount = "0";

        for (String s : strings) {
            // An empty field between separators, as in "M01;;Milk;5", rejects the whole line.
            if (s.length() < 1) {
                return null;
            }

            switch (i++) {
                case 0:
                    if (!s.equalsIgnoreCase(managerCode)) {
                        // строка файла неправильная
                        return null;
                    }
                    break;
                case 1:
                    theCode = s;
                    break;
                case 2:
                    theProduct = s;
                    break;
                case 3:
                    // The decimal comma becomes a dot, so "12,50" is stored as "12.50".
                    thePrice = s.replace(',', '.');
                    break;
                case 4:
                    theMinCount = s;
                    break;
                case 5:
                    theBuyCount = s;
                    break;
                default:
                    break;
            }
        }

        result = AutoOrderTable.insertAutoOrder(managerCode, theCode, theProduct, thePrice, theMinCount, theBuyCount);

        return result;
    }

    /**
     * Builds the insert for one client line and appends inserts for the contacts packed into
     * column 33. It returns null for lines under 30 characters or when the first column differs
     * from managerCode. In test mode only columns 0 to 6 are read, and column 2 fills both the
     * client code and the address. Otherwise columns 0 to 34 are mapped, and columns 9, 15, 20 and
     * 27 are skipped. Columns missing from the line keep the defaults declared below.
     */
    private String parseOrderLine(String line, String managerCode) {
        final String replaceChars = "\"";

        if (line.length() < 30) {
            return null;
        }

        String[] strings = line.split(";");
        // Starts with a line separator, so the contact inserts appended to the client insert begin
        // on new lines. doInBackground later splits them into separate statements.
        StringBuilder strItems = new StringBuilder(AppConstants.lineSeparator);

        int i = 0;
        String theManagerCode = "";
        String theAgentCode = "";
        String theClientCode = "";
        String theAddress = "";
        String theRouteNum = "";
        String theRecepColourCode = "";
        String theClientsType = "";
        String theDistributor = "";
        String theRepresentative = "";
        String theOborot = "";
        String theOborotCntr = "";
        String theDistribCode = "";
        String theCheckMobile = "";
        String theKlAdvDstProvis = "";
        String thePrevOborot = "";
        String theAddressUnload = "";

        String thePrice1 = "0.00";
        String thePrice2 = "0.00";

        String thePlannedPayDate = "0";
        String thePayDelay = "0";
        String restr1 = "0";
        String restr2 = "0";
        String theStock = "0";

        // Defaults for absent columns. In test mode column 10 is never read, so theClientsCatMRM
        // keeps 2.
        int theClientsCatMRM = 2;
        char theClientClass = '0';
        char theClientsSubType = '0';
        byte theKlSkidka = 0;
        int theTransportCode = 0;
        byte theOrdersType = 1;
        byte theorderStatus = 0;

        for (String line_s : strings) {
            if (AppConfig.isTestMode()) {
                switch (i++) {
                    case 0:
                        if (line_s.equalsIgnoreCase(managerCode)) {
                            theManagerCode = line_s;
                        } else {
                            // строка файла неправильная
                            return null;
                        }
                        break;

                    case 1:
                        theAgentCode = line_s;
                        break;

                    case 2:
                        // Double and single quotes are stripped from text that goes into the SQL
                        // string, here and for the colour code and address below.
                        theClientCode = line_s.replace(replaceChars, "").replace("'", "");
                        theAddress = line_s.replace(replaceChars, "").replace("'", "");
                        break;

                    case 3:
                        theRouteNum = line_s;
                        // The route number is cut to its first 20 characters. The client type
                        // below is cut to 50.
                        if (theRouteNum.length() > 20)
                            theRouteNum = theRouteNum.substring(0, 20);
                        break;

                    case 4:
                        // An empty colour code becomes the placeholder "<Не указан>".
                        theRecepColourCode = line_s.length() == 0 ? "<Не указан>" : line_s.replace(replaceChars, "").replace("'", "");
                        break;

                    case 5:
                        theClientsType = line_s;
                        if (theClientsType.length() > 50)
                            theClientsType = theClientsType.substring(0, 50);
                        break;

                    case 6:
                        theRepresentative = line_s;
                        break;

                    default:
                        break;
                }
            } else {
                switch (i++) {
                    case 0:
                        if (line_s.equalsIgnoreCase(managerCode)) {
                            theManagerCode = line_s;
                        } else {
                            // строка файла неправильная
                            return null;
                        }
                        break;

                    case 1:
                        theAgentCode = line_s;
                        break;

                    case 2:
                        theClientCode = line_s.replace(replaceChars, "").replace("'", "");
                        break;

                    case 3:
                        theAddress = line_s.replace(replaceChars, "").replace("'", "");
                        break;

                    case 4:
                        theRouteNum = line_s;
                        if (theRouteNum.length() > 20)
                            theRouteNum = theRouteNum.substring(0, 20);
                        break;

                    case 5:
                        theRecepColourCode = line_s.length() == 0 ? "<Не указан>" : line_s.replace(replaceChars, "").replace("'", "");
                        break;

                    case 6:
                        theClientsType = line_s;
                        if (theClientsType.length() > 50)
                            theClientsType = theClientsType.substring(0, 50);
                        break;

                    case 7:
                        theDistributor = line_s;
                        break;

                    case 8:
                        theRepresentative = line_s;
                        break;

                    case 10: {
                        // Category from column 10. Values 2 to 7 map to 0 to 5, so "5" gives 3,
                        // and any other number gives 0. The 3 passed to the helper is its
                        // fallback, so text the helper cannot parse ends as category 1.
                        int kl = AppUtils.parseIntOrDefault(line_s, 3);
                        switch (kl) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                theClientsCatMRM = kl - 2;
                                break;

                            default:
                                theClientsCatMRM = 0;
                                break;
                        }
                        break;
                    }

                    case 11:
                        // Empty values in columns 11 to 14 fall back to "0", which keeps the
                        // generated SQL numeric.
                        thePlannedPayDate = line_s.length() > 0 ? line_s : "0";
                        break;

                    case 12:
                        thePayDelay = line_s.length() > 0 ? line_s : "0";
                        break;

                    case 13:
                        restr1 = line_s.length() > 0 ? line_s : "0";
                        break;

                    case 14:
                        restr2 = line_s.length() > 0 ? line_s : "0";
                        break;

                    case 16:
                        theOborot = line_s;
                        break;

                    case 17:
                        theOborotCntr = line_s;
                        break;

                    case 18:
                        theDistribCode = line_s;
                        break;

                    case 19:
                        // Only the first character is kept, here and in column 21. An empty field
                        // gives '0'.
                        theClientClass = line_s.length() > 0 ? line_s.charAt(0) : '0';
                        break;

                    case 21:
                        theClientsSubType = line_s.length() > 0 ? line_s.charAt(0) : '0';
                        break;

                    case 22:
                        // The Cyrillic letter "п", in either case, gives 1. Any other present
                        // value, including empty, gives 2. If the column is absent, the value
                        // stays 0.
                        theKlSkidka = (byte) (line_s.equalsIgnoreCase("п") ? 1 : 2);
                        break;

                    case 23:
                        // Whitespace inside the number is removed and the comma replaced, so " 1
                        // 234,50 " becomes "1234.50". An empty field gives "0.00", and column 24
                        // is handled the same way.
                        thePrice1 = line_s.trim().replaceAll("\\s", "");
                        thePrice1 = thePrice1.length() > 0 ?
                                thePrice1.replace(',', '.') : "0.00";
                        break;

                    case 24:
                        thePrice2 = line_s.trim().replaceAll("\\s", "");
                        thePrice2 = thePrice2.length() > 0 ?
                                thePrice2.replace(',', '.') : "0.00";
                        break;

                    case 25:
                        theStock = line_s.length() > 0 ? line_s : "0";
                        break;

                    case 26:
                        theCheckMobile = line_s;
                        break;

                    case 28:
                        thePrevOborot = line_s;
                        break;

                    case 29:
                        // A transport code that does not parse falls back to the helper's default
                        // of 0.
                        theTransportCode = AppUtils.parseIntOrDefault(line_s, 0);
                        break;

                    case 30:
                        theKlAdvDstProvis = line_s;
                        break;

                    case 31:
                        try {
                            // If Byte.parseByte rejects the value, for example text or a number
                            // above 127, the default stays: 1 for the order type and 0 for the
                            // status below.
                            theOrdersType = Byte.parseByte(line_s);
                        } catch (Exception e) {
                            // остается значение по умолчанию
                        }
                        break;

                    case 32:
                        try {
                            theorderStatus = Byte.parseByte(line_s);
                        } catch (Exception e) {
                            // остается значение по умолчанию
                        }
                        break;

                    case 33:
                        // Contacts are separated by '#'. Each contact is seven '|'-separated
                        // fields followed by a closing '|'. Everything after the last '|' is cut,
                        // then at most seven pieces are taken, so any further '|' stays inside the
                        // seventh piece. Entries with fewer than seven pieces are skipped, and an
                        // empty stock field counts as 0.
                        if (!line_s.isEmpty()) {
                            String[] contacts = line_s.split("#");
                            String[] info;
                            String conExtract;
                            for (String conStr : contacts) {
                                //Обрезаем последний разделитель | , удаляем все данные после последнего разделителя
                                conExtract = conStr.substring(0, conStr.lastIndexOf("|"));
                                info = conExtract.split("[|]", 7);
                                if (info.length == 7) {
                                    String conCode = info[0];
                                    String conName = info[1];
                                    String conPost = info[2];
                                    String conGroup = info[3];
                                    int conStock = info[4].isEmpty() ? 0 : Integer.parseInt(info[4]);
                                    String conSumm = info[5];
                                    // An eight-character value gets "19" inserted after its sixth
                                    // character, so "12.03.85" becomes "12.03.1985".
                                    if (conSumm.length() == 8) {
                                        conSumm = conSumm.substring(0, 6).concat("19").concat(conSumm.substring(6, 8));
                                    }
                                    String conColourCode = info[6];
                                    // Each contact is keyed by managerCode and by the agent code
                                    // from column 1. The loop has already read column 1 by the
                                    // time it reaches column 33.
                                    strItems.append(ContactsTable.insertContact(managerCode, theAgentCode,
                                            conCode, conName, conPost,
                                            conGroup, conStock, conSumm, conColourCode));
                                    strItems.append(AppConstants.lineSeparator);
                                }
                            }
                        }
                        break;

                    case 34:
                        theAddressUnload = line_s;
                        break;

                    default:
                        break;
                }
            }
        }
        // The client insert comes first and the contact inserts follow it. The fixed 0 argument
        // does not come from the line.
        String s = ClientsTable.insertClient(
                theManagerCode,
                theAgentCode,
                theClientCode,
                theAddress,
                theRouteNum,
                theRecepColourCode,
                theClientsType,
                theDistributor,
                theRepresentative,
                (byte) theClientsCatMRM,
                thePlannedPayDate,
                thePayDelay,
                restr1,
                restr2,
                theOborot,
                theOborotCntr,
                theDistribCode,
                theClientClass,
                theClientsSubType,
                theKlSkidka,
                thePrice1,
                thePrice2,
                theStock,
                theCheckMobile,
                theKlAdvDstProvis,
                thePrevOborot,
                0,
                theTransportCode,
                theOrdersType,
                theorderStatus,
                theAddressUnload
        );
        //Дополнительное добавление контактов
        return s.concat(strItems.toString());
    }

    /**
     * Maps one credit-info line to a ClientCreditInfoTable insert. It returns null for lines under
     * 16 characters or when the first column does not match managerCode. Column 3 goes through
     * TimeFormatter.toSqlDate and column 8 through AppUtils.keepDigits. Column 9 gives the rights
     * flag as its first character in upper case, and the flag stays 'Н' when the column is absent
     * or empty. Empty fields are accepted here, unlike in parseCodeLine.
     */
    private String parseContactLine(String line, String managerCode) {
        String result = null;

        if (line.length() < 16) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;
        String theClientCode = "", theCode = "", theDate = "", theAddress = "",
                theNumberContract = "", theDateContract = "",
                thePosition = "", thePhones = "", theCodeManager = "";

        char theRight = 'Н';

        for (String s : strings) {
            switch (i++) {
                case 0:
                    if (!s.equalsIgnoreCase(managerCode)) {
                        // строка файла неправильная
                        return null;
                    }
                    break;
                case 1:
                    theClientCode = s;
                    break;
                case 2:
                    theCode = s;
                    break;
                case 3:
                    theDate = TimeFormatter.toSqlDate(s);
                    break;
                case 4:
                    theAddress = s;
                    break;
                case 5:
                    theNumberContract = s;
                    break;
                case 6:
                    theDateContract = s;
                    break;
                case 7:
                    thePosition = s;
                    break;
                case 8:
                    thePhones = AppUtils.keepDigits(s);
                    break;
                case 9:
                    if (s != null && s.length() > 0)
                        theRight = s.toUpperCase().charAt(0);
                    break;
                case 10:
                    theCodeManager = s;
                    break;
            }
        }

        result = ClientCreditInfoTable.insertCreditInfo(managerCode, theClientCode, theCode, theDate, theAddress,
                theNumberContract, theDateContract, thePosition, thePhones, theRight, theCodeManager);

        return result;
    }

    /**
     * Maps one discount line to a DiscountsSql insert: name, code, a byte category and a float
     * size. The first column only has to contain managerCode, not equal it, so "XM01" passes for
     * "M01". Lines under 13 characters give null. The category is cast to byte, so it wraps
     * outside -128..127: 200 becomes -56.
     */
    private String parsePriceLine(String line, String managerCode) {
        String result = null;

        if (line.length() < 13) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;

        String theDiscName = "";
        String theDiscCode = "";

        float theDiscountsSize = 0.0f;
        byte theDiscountCategory = 0;

        for (String s : strings) {
            switch (i++) {
                case 0:
                    if (!s.contains(managerCode)) {
                        // строка файла неправильная
                        return null;
                    }
                    break;

                case 1:
                    theDiscName = s;
                    break;

                case 2:
                    theDiscCode = s;
                    break;

                case 3:
                    theDiscountCategory = (byte) (AppUtils.parseIntSafe(s));
                    break;
                case 4:
                    theDiscountsSize = AppUtils.parseFloatSafe(s);
                    break;
            }
        }

        result = DiscountsSql.insertDiscount(managerCode, theDiscName, theDiscCode,
                theDiscountCategory, theDiscountsSize);

        return result;
    }

    /**
     * Shared by all calls of parseSeriesLine during one import. They hold the key of the previous
     * line and the index of its group.
     */
    private String lastKey = "";
    private byte groupIndex = -1;

    /**
     * Maps a key;product-code line to an ExcludedSql insert tagged with a group index. Each change
     * of key from the previous line, compared ignoring case, opens a new group, so only adjacent
     * lines share an index: keys A, A, B, A give 0, 0, 1, 2. Lines under 10 characters return null
     * before the state is touched. groupIndex is a byte, so the group after index 127 gets -128.
     */
    private String parseSeriesLine(String line) {
        String result = null;

        if (line.length() < 10) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;
        String theSerialProductsKey = "";
        String theProductCode = "";

        for (String s : strings) {
            switch (i++) {
                case 0:
                    // новый ключ - новая группа
                    if (!lastKey.equalsIgnoreCase(s)) {
                        groupIndex++;
                        lastKey = s;
                    }

                    theSerialProductsKey = s;
                    break;

                case 1:
                    theProductCode = s;
                    break;

                default:
                    break;
            }
        }

        result = ExcludedSql.insertExcluded(theSerialProductsKey, theProductCode, groupIndex);

        return result;
    }

    /**
     * Maps one line to an OurInfoSql insert from nine columns, with no manager check. Backslashes
     * are removed from column 2. Column 8 keeps only its digits and stays empty when the field is
     * empty. Lines under 10 characters give null.
     */
    private String parseProductLine(String line) {
        String result = null;

        if (line.length() < 10) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;
        String key = "", code = "", company = "", units = "", group = "", inBox = "", boxInWait = "",
                minAmount = "", TN = "";

        for (String value : strings) {
            switch (i++) {
                case 0:
                    key = value;
                    break;

                case 1:
                    code = value;
                    break;

                case 2:
                    company = value.replace("\\", "");
                    break;

                case 3:
                    units = value;
                    break;

                case 4:
                    group = value;
                    break;

                case 5:
                    inBox = value;
                    break;

                case 6:
                    boxInWait = value;
                    break;

                case 7:
                    minAmount = value;
                    break;

                case 8:
                    TN = value.length() > 0 ? AppUtils.keepDigits(value) : "";
                    break;
            }
        }

        result = OurInfoSql.insertOurInfo(key, code, company, units, group, inBox, boxInWait, minAmount, TN);

        return result;
    }

    /**
     * Парсит товарную строку
     *
     * @param line
     * @param posIndex
     * @return
     */
    private String parseGoodsLine(String line, int posIndex) {
        // Maps one goods line to a GoodsTable insert. posIndex is the zero-based line number in
        // the file and is stored with the row. Lines under 27 characters give null. Column 0 is
        // ignored, and columns 18, 19, 22, 24 and 25 are not read. Because split drops trailing
        // empty fields, trailing columns that are absent keep the defaults below.
        String result = null;
        if (line.length() < 27) {
            return null;
        }
        String[] strings = line.split(";");

        int i = 0;
        char doc_type = '0';
        String code = "",
                articul = "",
                name = "",
                type = "",
                imported = "",
                manufacturer = "",
                expDate = "",
                series = "",
                ostdate = "";
        String oborotPrice = "0.00",
                nds = "0.00",
                ndsSum = "0.00",
                boxCount = "0.00",
                discount = "0.00",
                fcOrderPrice = "0.00";
        String countPack = "0",
                maxOrder = "0",
                price = "0",
                miniPrice = "0",
                hexColor = "0",
                supplier = "0",
                importFlag = "0",
                recProd = "0",
                qty = "0",
                prodStatus = "0",
                magazine = "0",
                globalPrice = "0";
        String aPrice = "10";

        for (String value : strings) {
            switch (i++) {
                case 1:
                    // The document type is the first character of column 1.
                    doc_type = value.charAt(0);
                    break;

                case 2:
                    code = value;
                    break;

                case 3:
                    articul = value;
                    break;

                case 4:
                    // The name passes through AppUtils.sanitize, then is cut to 50 characters.
                    name = AppUtils.sanitize(value);
                    if (name.length() > 50)
                        name = name.substring(0, 50);
                    break;

                case 5:
                    type = value;
                    break;

                case 6:
                    imported = value;
                    break;

                case 7:
                    countPack = value.length() > 0 ?
                            value.replace(',', '.') : "0";
                    break;

                case 8:
                    // The maximum order never ends up as the text "0": an empty field or exactly
                    // "0" becomes "1", while "2,5" becomes "2.5".
                    maxOrder = value.length() > 0 ?
                            value.replace(',', '.') : "1";
                    maxOrder = maxOrder.equals("0") ? "1" : maxOrder;
                    break;

                case 9:
                    price = value.length() > 0 ? value : "0.00";
                    break;

                case 10:
                    oborotPrice = value.length() > 0 ? value : "0.00";
                    break;

                case 11:
                    nds = value.length() > 0 ? value : "0.00";
                    break;

                case 12:
                    ndsSum = value.length() > 0 ? value : "0.00";
                    break;

                case 13:
                    boxCount = value.length() > 0 ? value : "0.00";
                    break;

                case 14:
                    discount = value.length() > 0 ? value : "0.00";
                    break;

                case 15:
                    manufacturer = value.length() > 0 ? value : "Нет данных";
                    break;

                case 16:
                    // When column 16 is present, it replaces the default "10", even if it is
                    // empty.
                    aPrice = value;
                    break;

                case 17:
                    expDate = value;
                    break;

                case 20:
                    miniPrice = value;
                    break;

                case 21:
                    series = AppUtils.sanitize(value);
                    break;

                case 23:
                    fcOrderPrice = value.length() > 0 ? value : "0.00";
                    break;

                case 26:
                    hexColor = value;
                    break;

                case 27:
                    supplier = value;
                    break;

                case 28:
                    // Rows flagged "1" are logged under their articul, which column 3 has already
                    // set.
                    if (value.equals("1")) {
                        AppUtils.logInfo("!->ImportFile", articul);
                    }
                    importFlag = value;
                    break;

                case 29:
                    recProd = value;
                    break;

                case 30:
                    qty = value;
                    break;

                case 31:
                    ostdate = value;
                    break;

                case 32:
                    prodStatus = value;
                    break;

                case 33:
                    magazine = value;
                    break;

                case 34:
                    globalPrice = value;
                    break;

                default:
                    break;

            }
        }

        // The literal "0" fills one argument that no column supplies.
        result = GoodsTable.insertGoods(doc_type, code, articul,
                name, type, imported, countPack, maxOrder,
                price, oborotPrice, nds, ndsSum, boxCount, discount, fcOrderPrice,
                manufacturer, aPrice, expDate, miniPrice, series, "0",
                hexColor, supplier, importFlag, recProd, qty, ostdate, posIndex,
                prodStatus, magazine, globalPrice);

        return result;
    }


    /**
     * Maps code;name;date;time to a manager insert: into ManagersMerchTable in test mode,
     * otherwise into ManagersTable. There is no manager-code check, so every row of the file is
     * kept. Lines under 9 characters give null.
     */
    private String parseVisitLine(String line) {
        String result = null;

        if (line.length() < 9) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;
        String theCode = "", theName = "", doc_Date = "", doc_Time = "";

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    theCode = line_s;
                    break;

                case 1:
                    theName = line_s;
                    break;
                case 2:
                    doc_Date = line_s;
                    break;

                case 3:
                    doc_Time = line_s;
                    break;
            }
        }

        if (AppConfig.isTestMode()) {
            result = ManagersMerchTable.insertManager(theCode, theName,
                    doc_Date, doc_Time);
        } else {
            result = ManagersTable.insertManager(theCode, theName,
                    doc_Date, doc_Time);
        }
        return result;
    }

    /**
     * Maps manager;product;product code;count to a MatrixTable insert and keeps posIndex as the
     * row position. It returns null for lines under 9 characters or for another manager. The count
     * is parsed with AppUtils.parseFloatSafe.
     */
    private String parseStockLine(String line, String managerCode, int posIndex) {
        String result = null;

        if (line.length() < 9) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;
        String theProduct = "";
        String theProductCode = "";
        float theCount = 0.0f;

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    if (!line_s.equalsIgnoreCase(managerCode)) {
                        // строка файла неправильная
                        return null;
                    }

                    break;

                case 1:
                    theProduct = line_s;
                    break;

                case 2:
                    theProductCode = line_s;
                    break;

                case 3:
                    theCount = AppUtils.parseFloatSafe(line_s);
                    break;
            }
        }

        result = MatrixTable.insertMatrix(theProduct, theProductCode, theCount, posIndex);

        return result;
    }

    /**
     * Maps a must-list line to a MustListTable insert. The line needs at least three columns and a
     * first column equal to managerCode, ignoring case. Otherwise, or if it is under 6 characters,
     * the result is null. Extra columns are ignored, and the stored code is the first column
     * exactly as written in the file.
     */
    private String parseDiscountLine(String line, String managerCode) {
        String result = null;

        if (line.length() < 6) {
            return null;
        }

        String[] strings = line.split(";");
        if (strings != null && strings.length >= 3) {
            if (strings[0].equalsIgnoreCase(managerCode)) {
                String code = strings[0];
                String prod_code = strings[1];
                String prod_name = strings[2];
                result = MustListTable.insertMustList(code, prod_code, prod_name);
            }
        }

        return result;
    }

    /**
     * Maps a line to a RemainderSql insert, with no length or manager check. Column 0 is skipped,
     * column 1 is the name and column 3 the code. An empty short name becomes "<Не задан>", but a
     * missing column 2 leaves it empty.
     */
    private String parseReasonLine(String line) {
        String theCode = "";
        String theName = "";
        String theShortName = "";
        String theShop = "";

        String[] strings = line.split(";");

        int i = 0;

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    break;

                case 1:
                    theName = line_s;
                    break;

                case 2:
                    theShortName = line_s.isEmpty() ?
                            "<Не задан>" : line_s;
                    break;

                case 3:
                    theCode = line_s;
                    break;

                case 4:
                    theShop = line_s;
                    break;
            }
        }
        return RemainderSql.insertRemainder(theName, theShortName, theCode, theShop);
    }

    /**
     * Maps a three-column line to a TransitTable insert. Column 1 goes through
     * TimeFormatter.toSqlDate before it is passed as the second argument. Lines under 9 characters
     * give null.
     */
    private String parseMoneyLine(String line) {
        String result = null;
        String theRate = "0";
        String theIdent = "";
        String theMDate = "";

        if (line.length() < 9) {
            return null;
        }

        String[] strings = line.split(";");

        int i = 0;

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    theMDate = line_s;
                    break;

                case 1:
                    theIdent = TimeFormatter.toSqlDate(line_s);
                    break;

                case 2:
                    theRate = line_s;
                    break;
            }
        }

        result = TransitTable.insertTransit(theMDate, theIdent, theRate);
        return result;
    }

    /**
     * Maps code;name to a PhotoFilterTable insert. There is no length check, so even an empty line
     * produces an insert with an empty code and name.
     */
    private String parseTaskLine(String line) {
        String result = null;
        String theCode;
        String theName;

        String[] strings = line.split(";");

        int i = 0;
        theCode = "";
        theName = "";

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    theCode = line_s;
                    break;

                case 1:
                    theName = line_s;
                    break;
            }
        }

        result = PhotoFilterTable.insertFilter(theCode, theName);

        return result;
    }

    /**
     * Maps code;name to a PostTable insert. Column 0 goes through Integer.parseInt, so a
     * non-numeric code, including an empty line, throws NumberFormatException. doInBackground
     * catches it, which ends the whole import with false.
     */
    private String parseStatusLine(String line) {
        int code;
        String name;

        String[] strings = line.split(";");

        int i = 0;
        code = 0;
        name = "";

        for (String line_s : strings) {
            switch (i++) {
                case 0:
                    code = Integer.parseInt(line_s);
                    break;

                case 1:
                    name = line_s;
                    break;
            }
        }

        return PostTable.insertPost(code, name);

    }

    /**
     * Builds a horizontal dialog that the user cannot cancel. The title equals the wait message
     * when StatisticsFragment.confirmImportEnabled is true, and is another resource string
     * otherwise. The message starts as the wait text and is replaced for each file by
     * onProgressUpdate.
     */
    private void showProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        String message = context.getString(R.string.mes_wait_for_load);
        String title = StatisticsFragment.confirmImportEnabled ?
                message :
                context.getString(R.string.mes_wait_for_load_doc_not_del);

        progressDialog.setMessage(context.getString(R.string.mes_wait_for_load));
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**
     *
     * @param clearBeforeImport
     */
    public void setClearBeforeImport(boolean clearBeforeImport) {
        this.clearBeforeImport = clearBeforeImport;
    }

    /**
     * Фоновая задача импорта данных
     *
     * @param strings Имена файлов для импорта
     * @return true, если импорт прошел без ошибок
     */
    @Override
    protected Boolean doInBackground(String... strings) {

        // Any exception from opening, reading or parsing leaves the loop. It is logged and false
        // is returned, and batches that already ran are not undone here.
        try {
            // The database comes from the application object and is not closed by this task.
            SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
            // Предварительная очистка таблиц
            if (clearBeforeImport) {
                prepareDatabase(db);
            }

            MyApp.setUser(AppConfig.getInstance(activity).getManagerCode());

            // The dialog exists here because onPreExecute runs before this method. The range
            // allows two steps per requested file.
            progressDialog.setProgress(0);
            // Два этапа на файл: чтение данных и запись в БД
            progressDialog.setMax(strings.length * 2);

            String fileName, newFileName;
            for (byte i = 0; i < strings.length; i++) {
                fileName = strings[i];
                newFileName = fileName;
                // Only the opened name is prefixed. fileName stays unprefixed, and the type lookup
                // below uses fileName.
                if (fileName.contains("OST_SKL")) {
                    newFileName = exclusivePrefix + fileName;
                }

                // In test mode the clients, managers and matrix files are read from their _M
                // variants, while the type is still taken from the requested name.
                if (AppConfig.isTestMode()) {
                    if (fileName.contains("KLIENTS"))
                        newFileName = "KLIENTS_M.TXT";
                    else if (fileName.contains("MANAGERS"))
                        newFileName = "MANAG_M.TXT";
                    else if (fileName.contains("MATRIX"))
                        newFileName = "MATRIX_M.TXT";
                }

                File file = new File(dataDir, newFileName);

                // Проверка на существование файла в папке с программой,
                // если файла там нет, идем во внешнее хранилище
                // и пытаемся найти файл там.
                if (!file.exists()) {
                    // Fallback is the exchange folder on external storage. If the file is in
                    // neither place, it is skipped with a log entry that names only the dataDir
                    // path, and none of its tables are cleared.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.exchangeCode;
                    file = new File(filePath, newFileName);
                    if (!file.exists()) {
                        AppUtils.logError("!->ImportFile", "Файл не существует: " + dataDir +
                                File.separator + newFileName);
                        continue;
                    }
                }

                // Определяем тип файла по его имени
                for (byte k = 0; k < fileNames.length; k++) {
                    // The type is the position of the requested name in fileNames, compared
                    // ignoring case. If nothing matches, fileType keeps its previous value.
                    if (fileNames[k].equalsIgnoreCase(fileName)) {
                        fileType = k;
                        break;
                    }
                }

                /* Очистка таблиц */
                String clear_table_sql = DatabaseHelper.clearMainTablesSql[this.fileType];
                String[] clearTables;
                // Two types clear a pair of tables: Managers also empties managers_table, and
                // Clients also empties Contacts, since parseOrderLine writes contacts along with
                // clients.
                if (clear_table_sql.equals("DELETE FROM Managers")) {
                    clearTables = new String[2];
                    clearTables[0] = "DELETE FROM managers_table";
                    clearTables[1] = "DELETE FROM Managers";
                } else if (clear_table_sql.equals("DELETE FROM Clients")) {
                    clearTables = new String[2];
                    clearTables[0] = "DELETE FROM Clients";
                    clearTables[1] = "DELETE FROM Contacts";
                } else {
                    clearTables = new String[1];
                    clearTables[0] = clear_table_sql;
                }
                if (clear_table_sql != null) {
                    try {
                        // A failed clear is logged and the import goes on, adding rows to whatever
                        // the tables still hold.
                        DatabaseHelper.execMultipleSQLTxn(db, clearTables);
                    } catch (Exception e) {
                        AppUtils.logError("!->ImportFile", "Clear table error: " + e.toString());
                    }
                }

                FileInputStream fis = new FileInputStream(file);
                // windows-1251 is a single-byte Cyrillic code page. Reading with it lets Cyrillic
                // values such as the "п" flag compare correctly.
                InputStreamReader isr = new InputStreamReader(fis, "windows-1251");
                BufferedReader br = new BufferedReader(isr);
                StringBuffer sb = new StringBuffer();

                String line, s = null;
                int posIndex = 0, LIstep = 1000;

                // чтение данных
                while ((line = br.readLine()) != null) {
                    s = null;
                    // Type 6 has no parser, so its lines produce nothing. Any unlisted type is
                    // treated the same way.
                    switch (fileType) {
                        case 0:
                            s = parseOrderLine(line, managerCode);
                            break;
                        case 1:
                            s = parseGoodsLine(line, posIndex);
                            break;
                        case 2:
                            s = parseContactLine(line, managerCode);
                            break;
                        case 3:
                            s = parseProductLine(line);
                            break;
                        case 4:
                            s = parseStockLine(line, managerCode, posIndex);
                            break;
                        case 5:
                            s = parseDiscountLine(line, managerCode);
                            break;
                        case 7:
                            s = parseMoneyLine(line);
                            break;
                        case 8:
                            s = parseSeriesLine(line);
                            break;
                        case 9:
                            s = parseCodeLine(line, managerCode);
                            break;
                        case 10:
                            s = parsePriceLine(line, managerCode);
                            break;
                        case 11:
                            s = parseVisitLine(line);
                            break;
                        case 12:
                            s = parseReasonLine(line);
                            break;
                        case 13:
                            s = parseTaskLine(line);
                            break;
                        case 14:
                            s = parseStatusLine(line);
                            break;
                        default:
                            break;
                    }

                    if (s != null) {
                        // Each result is followed by the separator that the batch step splits on.
                        // Results from parseOrderLine already contain separators, so they split
                        // into several statements.
                        sb.append(s + AppConstants.lineSeparator);
                    }
                    // запись в БД порциями по 1000 строк
                    if (++posIndex >= LIstep) {
                        // A fresh buffer follows each batch, so the buffer never holds SQL for
                        // more than about 1000 lines.
                        DatabaseHelper.execMultipleSQLTxn(db, sb.toString().split(AppConstants.lineSeparator));
                        sb = new StringBuffer();
                        LIstep += 1000;
                    }
                }
                br.close();
                // Progress after reading is 2 * fileType + 1, for example 3 for type 1.
                publishProgress(fileType * 2 + 1);

                // Runs the last partial batch of fewer than 1000 lines, except for type 6.
                if (fileType != 6) {
                    if (sb.length() > 0) {
                        DatabaseHelper.execMultipleSQLTxn(db, sb.toString()
                                .split(AppConstants.lineSeparator));
                    }
                }
                // Progress after writing is 2 * (fileType + 1), for example 4 for type 1. fileType
                // itself is advanced by one, and the next file's lookup overwrites it when a name
                // matches.
                publishProgress(++fileType * 2);
            }
        } catch (Exception e) {
            AppUtils.logError("!->ImportFile", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Обработка результата импорта
     *
     * @param aBoolean
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs whatever the result. The Boolean is not passed on, so the listener gets only the
        // task, after the configuration has been reloaded.
        dismissProgress();
        AppConfig.reload(activity);
        if (listener != null)
            listener.onImportFinished(this);
    }

    /**
     * Обновление прогресс-диалога
     *
     * @param values текущий шаг прогресса
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Maps a step to a description by halving it and capping at the last entry. Step 7 shows
        // description 3, and any step beyond the array shows the last description.
        if (fileDescriptions != null && progressDialog != null) {
            int fileIndex =
                    values[0] / 2 >= fileDescriptions.length - 1 ?
                            fileDescriptions.length - 1 :
                            values[0] / 2;
            String msg = String.format("Обработка файла: %s",
                    fileDescriptions[fileIndex]);
            progressDialog.setMessage(msg);
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and fills every field that method reads. The
        // dialog is made first, so doInBackground can set its range.
        showProgressDialog(activity);
        if (AppConfig.isTestMode()) {
            // Test mode uses the merch file list, so the type numbers follow the order of that
            // array.
            fileNames = activity.getResources().getStringArray(R.array.list_files_merch);
        } else {
            fileNames = activity.getResources().getStringArray(R.array.list_files);
        }
        fileDescriptions = activity.getResources().getStringArray(R.array.list_files_description);
        createStatements = DatabaseHelper.clearTransactionTablesSql;
        managerCode = AppUtils.getPrefString(activity,
                R.string.pref_codeManager);
        exclusivePrefix = AppUtils.getPrefString(activity,
                R.string.pref_exclusive);
        dataDir = AppConfig.getInstance(activity.getApplicationContext()).getDataDir();
    }

    /**
     * @param b установить беззвучный импорт
     */
    public void setSilent(boolean b) {
        silent = b;
    }

}
