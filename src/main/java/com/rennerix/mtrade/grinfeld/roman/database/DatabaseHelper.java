/*
 * Builds and evolves the app's local SQLite schema through Android's SQLiteOpenHelper callbacks,
 * and offers shared SQL strings and batch execution helpers. A fresh install runs onCreate, which
 * creates every table, seeds the dbProp counter row and then builds the indexes. An existing file
 * at an older schema version runs onUpgrade, which picks the step chain for the stored version and
 * applies each remaining schema change in order. Every statement goes through execMultipleSQL,
 * which logs and skips a failing statement instead of throwing, so one bad step does not stop the
 * ones after it. The static join queries and table-clearing arrays are built once when the class
 * loads and hold no per-instance state.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;

/**
 * Each instance opens mtrade.db, and the version passed to the superclass decides whether onCreate
 * or onUpgrade runs when the database is first opened through this helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQL that selects goods rows joined to their Matrix rows for one client; it takes a single
     * bind argument, the Matrix.CodeCli value.
     */
    public static final String goodsInStorByClientQuery;
    /**
     * Like goodsInStorByClientQuery but also filtered by the GoodsInStor parent code; bind
     * arguments must be given as parent code first, then client code, because the placeholders
     * appear in that order.
     */
    public static final String goodsInStorByClientAndGoodsQuery;
    /**
     * Adds RestOnStore > 0 to the parent-code and client filters, so only goods with positive
     * stock come back; the two bind arguments are again parent code, then client code, e.g. {"12",
     * "C7"}.
     */
    public static final String goodsInStorPositiveByClientQuery;
    /**
     * Statements that empty each listed reference table while keeping its schema; passed to
     * execMultipleSQL or execMultipleSQLTxn they run in array order.
     */
    public static final String[] clearMainTablesSql = {
            "DELETE FROM Clients",
            "DELETE FROM GoodsInStor",
            "DELETE FROM ClientCreditInfo",
            "DELETE FROM OurInfo",
            "DELETE FROM Matrix",
            "DELETE FROM MustList",
            "DELETE FROM GoodsNonLiquid",
            "DELETE FROM Transit",
            "DELETE FROM Excluded",
            "DELETE FROM AutoOrder",
            "DELETE FROM Discounts",
            "DELETE FROM Managers",
            "DELETE FROM Remainder",
            "DELETE FROM PhotoFilter",
            "DELETE FROM Post"
    };
    /**
     * Statements that empty the document and activity tables; OrderItem precedes Orders and
     * ReturnItem precedes Returns, so item rows are removed before their header rows.
     */
    public static final String[] clearTransactionTablesSql = {
            "DELETE FROM OrderItem",
            "DELETE FROM Orders",
            "DELETE FROM ReturnItem",
            "DELETE FROM Returns",
            "DELETE FROM Payment",
            "DELETE FROM Visit",
            "DELETE FROM Location",
            "DELETE FROM ShipmentMustList",
            "DELETE FROM Tasks",
            "DELETE FROM TaskItem",
            "DELETE FROM TaskStatusHistory",
            "DELETE FROM Monitoring",
            "DELETE FROM MonitoringProduct",
            "DELETE FROM PaybackPhoto"
    };
    static {
        String.format("SELECT * FROM %s INNER JOIN %s ON (%s.%s=%s.%s) WHERE %s.%s=? ",
                "GoodsInStor",
                "Matrix",
                "GoodsInStor",
                GoodsInStorTable2.Code.COLUMN, "Matrix",
                "CodeGoods",
                "Matrix",
                "CodeCli");

        // The join matches GoodsInStor's code column against Matrix.CodeGoods; with SELECT * the
        // result carries the columns of both tables, so readers must not assume the column set of
        // either table alone.
        goodsInStorByClientQuery = String.format("SELECT * FROM %s INNER JOIN %s ON (%s.%s=%s.%s) WHERE %s.%s=? ",
                "GoodsInStor",
                "Matrix",
                "GoodsInStor",
                GoodsInStorTable2.Code.COLUMN, "Matrix",
                "CodeGoods",
                "Matrix",
                "CodeCli");

        goodsInStorByClientAndGoodsQuery = String.format("SELECT * FROM %s INNER JOIN %s ON (%s.%s=%s.%s) WHERE %s.%s=? AND %s.%s=? ",
                "GoodsInStor",
                "Matrix",
                "GoodsInStor",
                GoodsInStorTable2.Code.COLUMN, "Matrix",
                "CodeGoods",
                "GoodsInStor",
                GoodsInStorTable2.ParentCode.COLUMN,
                "Matrix",
                "CodeCli");

        goodsInStorPositiveByClientQuery = String.format("SELECT * FROM %s INNER JOIN %s ON (%s.%s=%s.%s) WHERE %s.%s=? AND %s.%s>0 AND %s.%s=? ",
                "GoodsInStor",
                "Matrix",
                "GoodsInStor",
                GoodsInStorTable2.Code.COLUMN, "Matrix",
                "CodeGoods",
                "GoodsInStor",
                GoodsInStorTable2.ParentCode.COLUMN,
                "GoodsInStor",
                GoodsInStorTable2.RestOnStore.COLUMN,
                "Matrix",
                "CodeCli");
    }

    /**
     * The file name and version 64 are fixed here; raising the version is what makes
     * SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade then needs a case for
     * the previous version or it falls into the default branch.
     */
    public DatabaseHelper(Context context) {
        // A null factory selects the default cursor factory.
        super(context, "mtrade.db", null, 64);
    }

    /**
     * Runs only when the database file does not exist yet, so it must build the complete current
     * schema directly; onUpgrade does not run afterwards for a new file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table of the current schema, including those later versions add through onUpgrade;
        // the dbProp insert must follow its CREATE so the single counter row exists for
        // DbProp.load and DbProp.save, which read and update that row rather than inserting one.
        String[] statements = {
                DbPropContract.CREATE_COMMAND,
                "INSERT INTO dbProp (numDoc, numOrder) VALUES (1, 1)",
                ClientsTable.CREATE_TABLE,
                GoodsInStorTable2.CREATE_TABLE,
                OrderSql.CREATE_TABLE,
                OrderItemTable.CREATE_TABLE,
                ClientCreditInfoTable.CREATE_TABLE,
                MatrixTable.CREATE_TABLE,
                OurInfoSql.CREATE_TABLE,
                PaymentTable2.CREATE_TABLE,
                ReturnsSql.CREATE_TABLE,
                ReturnItemSql.CREATE_TABLE,
                TasksTable.CREATE_TABLE,
                TransitTable.CREATE_TABLE,
                LastSaleSql.CREATE_TABLE,
                ExcludedSql.CREATE_TABLE,
                OrderStatusTable.CREATE_TABLE,
                GoodsNonLiquidSql.CREATE_TABLE,
                AutoOrderTable.CREATE_TABLE,
                VisitTable.CREATE_TABLE,
                LocationTable.CREATE_TABLE,
                MustListTable.CREATE_TABLE,
                TaskItemSql.CREATE_TABLE,
                TaskStatusHistoryTable.CREATE_TABLE,
                DiscountsSql.CREATE_TABLE,

                ManagersTable.CREATE_TABLE,
                RemainderSql.CREATE_TABLE,
                ShipmentMustListSql.CREATE_TABLE,
                ExtraTableSql.CREATE_COMMAND,
                PhotoFilterTable.CREATE_TABLE,
                ContactsTable.CREATE_TABLE,
                PostTable.CREATE_TABLE,

                PromotionSql.CREATE_COMMAND,
                PromotionCheckedSql.CREATE_COMMAND,
                PromotionItemSql.CREATE_COMMAND,
                PromotionProductSql.CREATE_TABLE,
                PromotionBonusesTable.CREATE_TABLE,

                "create table managers_table(_id integer primary key autoincrement, code_agent text, code_client text, code_manager text, fio text);",
                MonitoringTable.CREATE_TABLE,
                MonitoringProductTable.CREATE_TABLE,
                PaybackPhotoDao.CREATE_TABLE,
                VisitReservedTable.CREATE_TABLE
        };
        // Index statements are kept apart from the tables and run second, because each CREATE
        // INDEX needs its table to exist already.
        String[] indexes = {
                GoodsInStorTable2.CREATE_INDEX,
                GoodsInStorTable2.CREATE_SECOND_INDEX,
                GoodsInStorTable2.CREATE_THIRD_INDEX,
                GoodsInStorTable2.CREATE_FOURTH_INDEX,
                ClientsTable.CREATE_SORT_ORDER_INDEX,
                ClientsTable.CREATE_TODAY_VISIT_INDEX,
                OrderSql.CREATE_INDEX,
                OrderItemTable.INDEX_NUM_ORDER,
                ClientCreditInfoTable.CREATE_INDEX,
                MatrixTable.INDEX_SORT_ORDER,
                PaymentTable2.CREATE_INDEX,
                ReturnsSql.CREATE_INDEX,
                ReturnItemSql.CREATE_INDEX,
                LastSaleSql.CREATE_INDEX,
                ExcludedSql.CREATE_INDEX,
                OrderStatusTable.CREATE_STATUS_INDEX,
                OrderStatusTable.CREATE_TYPE_INDEX,
                GoodsNonLiquidSql.CREATE_INDEX,
                AutoOrderTable.CREATE_INDEX,
                LocationTable.INDEX_SENDED_SIGN,
                LocationTable.INDEX_AGENT_SENDED,
                MustListTable.INDEX_CATEGORY_CODE_GOODS,
                TaskItemSql.CREATE_INDEX,
                DiscountsSql.CREATE_INDEX,

                MonitoringProductTable.INDEX_MONITORING_ID,
        };

        // A failing statement is logged and skipped, so one bad CREATE still leaves the rest of
        // the schema built.
        execMultipleSQL(db, statements);
        execMultipleSQL(db, indexes);
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is below 64. Each case holds the full
     * list of steps from that version up to the current one and ends with break, so exactly one
     * chain runs instead of falling through the later cases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is changed when the version is not increasing.
        if (newVersion <= oldVersion) {
            return;
        }

        // Starts true so each case can AND its chain onto it; the && chain also short-circuits, so
        // a step returning false would stop every later step in that chain.
        boolean success = true;
        switch (oldVersion) {
            // Example: a database at version 39 runs this whole chain, from the TypeSalesPlan
            // column on Clients through the PaybackPhoto isReserved column, reaching the
            // version-64 layout.
            case 39:
                success = addClientsTypeSalesPlanColumn(db) &&
                        createShipmentMustListTable(db) &&
                        addReturnsTypeActAndFirmaColumns(db) &&
                        createTableFromCommand(db) &&
                        createPhotoFilterTable(db) &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            // The chain for 40 is the one for 39 without addClientsTypeSalesPlanColumn; each later
            // case likewise leaves out the steps its version already contains.
            case 40:
                success = success &&
                        createShipmentMustListTable(db) &&
                        addReturnsTypeActAndFirmaColumns(db) &&
                        createTableFromCommand(db) &&
                        createPhotoFilterTable(db) &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 41:
                success = success &&
                        addReturnsTypeActAndFirmaColumns(db) &&
                        createTableFromCommand(db) &&
                        createPhotoFilterTable(db) &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 42:
                success = success &&
                        createTableFromCommand(db) &&
                        createPhotoFilterTable(db) &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 43:
                success = success &&
                        createPhotoFilterTable(db) &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            // Versions 44 and 45 run the same steps; they differ only in whether PaybackPhoto or
            // the visit-reserved table is created first.
            case 44:
                success = success &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 45:
                success = success &&
                        addVisitTypeServerColumn(db) &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createVisitReservedTable(db) &&
                        createPaybackPhotoTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 46:
                success = success &&
                        applyPromotionScripts(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createVisitReservedTable(db) &&
                        createPaybackPhotoTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            // From 47 on, the chain starts with addReservedColumns and no longer includes the
            // promotion scripts or addVisitTypeServerColumn, so those tables and that column are
            // expected to exist already.
            case 47:
                success = success &&
                        addReservedColumns(db) &&
                        addServerTypeColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 48:
                success = success &&
                        addReservedColumns(db) &&
                        createManagersTable(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 49:
                success = success &&
                        addReservedColumns(db) &&
                        addUpperNameColumn(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 50:
                success = success &&
                        addReservedColumns(db) &&
                        addRegMercuryColumns(db) &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 51:
                success = success &&
                        addGoodsInStorColumn(db) &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 52:
                success = success &&
                        createPromotionChecked(db) &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 53:
                // Versions 53 and 54 both rebuild PromotionChecked without first calling
                // createPromotionChecked, since the drop-and-create step works whether or not the
                // table exists.
                success = success &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 54:
                success = success &&
                        recreatePromotionChecked(db) &&
                        addReturnRepaymentColumns(db) &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createVisitReservedTable(db) &&
                        createPaybackPhotoTable(db) &&
                        addPaybackPhotoReservedColumn(db) &&
                        addOrdersDegustationColumn(db);
                break;
            case 55:
                success = success &&
                        addOrderItemCheckedColumn(db) &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 56:
                success = success &&
                        addForeignAgentColumns(db) &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 57:
                success = success &&
                        addGoodsInStorIntegerColumn(db) &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 58:
                success = success &&
                        addReturnsUuidColumn(db) &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 59:
                success = success &&
                        addClientsLastUpdateContactColumn(db) &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 60:
                success = success &&
                        addReservedColumns(db) &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 61:
                // Here addReservedColumns runs after the degustation column; if Visit or Returns
                // already has the column, the ALTER fails, execMultipleSQL logs it and the chain
                // continues.
                success = success &&
                        createPaybackPhotoTable(db) &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addReservedColumns(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 62:
                success = success &&
                        createVisitReservedTable(db) &&
                        addOrdersDegustationColumn(db) &&
                        addReservedColumns(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 63:
                success = success &&
                        addOrdersDegustationColumn(db) &&
                        addReservedColumns(db) &&
                        addPaybackPhotoReservedColumn(db);
                break;
            case 64:
                // Reached only once the constructor's version is raised above 64; it re-runs the
                // PaybackPhoto and reserved-column ALTERs, which fail and are only logged where
                // those columns already exist.
                success = success && addPaybackPhotoReservedColumn(db) && addReservedColumns(db);
                break;
            // Any stored version outside 39–64, such as 38, matches no chain: no schema change is
            // made and only the error log records it, while SQLiteOpenHelper still stores the new
            // version once this method returns.
            default:
                success = false;
                break;
        }

        // Every step method returns true, so for versions 39 to 64 success stays true and only the
        // default branch reaches the error log; SQL failures inside a step are logged separately
        // by execMultipleSQL.
        if (success) {
            AppUtils.logInfo("!->DatabaseHelper", "Successful complete");
        } else {
            AppUtils.logError("!->DatabaseHelper", "Update failed");
        }
    }

    /**
     * When PromotionChecked already exists, the CREATE fails and is only logged, so this step
     * still returns true.
     */
    private boolean createPromotionChecked(SQLiteDatabase db) {
        String[] statements = {
                PromotionCheckedSql.CREATE_COMMAND
        };

        execMultipleSQL(db, statements);
        return true;
    }

    /**
     * Drops and rebuilds PromotionChecked so it always ends with the current columns and unique
     * constraint, discarding every stored row; running it right after createPromotionChecked does
     * no harm because the drop uses IF EXISTS.
     */
    private boolean recreatePromotionChecked(SQLiteDatabase db) {
        String[] statements = {
                "DROP TABLE IF EXISTS " + PromotionCheckedSql.TABLE_NAME,
                PromotionCheckedSql.CREATE_COMMAND
        };

        execMultipleSQL(db, statements);
        return true;
    }

    /**
     * Besides managers_table, it also creates both Monitoring tables and the monitoring-id index;
     * the index statement must stay after MonitoringProductTable's CREATE, since it needs that
     * table.
     */
    private boolean createManagersTable(SQLiteDatabase db) {
        String[] statements = {
                "create table managers_table(_id integer primary key autoincrement, code_agent text, code_client text, code_manager text, fio text);",
                MonitoringTable.CREATE_TABLE,
                MonitoringProductTable.CREATE_TABLE,
                MonitoringProductTable.INDEX_MONITORING_ID,
        };

        execMultipleSQL(db, statements);
        return true;
    }

    /**
     * SQLite accepts ALTER TABLE ADD with NOT NULL only when a non-null default is given, which is
     * why these columns carry DEFAULT 0; existing orders and returns take 0.
     */
    private boolean addServerTypeColumns(SQLiteDatabase db) {
        String[] commands = {
                String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Orders", "OrderTypeServer"),
                String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Returns", "ReturnTypeServer"),
        };

        execMultipleSQL(db, commands);
        return true;
    }

    /**
     * Creates the promotion, item, product and bonus tables in one step; PromotionChecked is
     * handled by its own steps.
     */
    private boolean applyPromotionScripts(SQLiteDatabase db) {
        String[] promotionSql = {
                PromotionSql.CREATE_COMMAND,
                PromotionItemSql.CREATE_COMMAND,
                PromotionProductSql.CREATE_TABLE,
                PromotionBonusesTable.CREATE_TABLE
        };

        execMultipleSQL(db, promotionSql);
        return true;
    }

    /**
     * Existing visits get VisitTypeServer 0 through the default.
     */
    private boolean addVisitTypeServerColumn(SQLiteDatabase db) {
        String[] commands = {
                String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Visit", "VisitTypeServer")
        };

        execMultipleSQL(db, commands);
        return true;
    }

    /**
     * Creates PhotoFilter, one of the tables clearMainTablesSql empties.
     */
    private boolean createPhotoFilterTable(SQLiteDatabase db) {
        String[] sql = {
                PhotoFilterTable.CREATE_TABLE
        };

        execMultipleSQL(db, sql);
        return true;
    }

    /**
     * Runs the same ExtraTableSql statement that onCreate includes, so upgraded and fresh
     * databases get the same table.
     */
    private boolean createTableFromCommand(SQLiteDatabase db) {
        String[] commands = {
                ExtraTableSql.CREATE_COMMAND
        };

        execMultipleSQL(db, commands);
        return true;
    }

    /**
     * Добавление поля TypeAct в таблицу возвратов и поля Firma в кредитные данные клиента.
     */
    private boolean addReturnsTypeActAndFirmaColumns(SQLiteDatabase db) {
        // The tab after the table name is ordinary whitespace to SQLite; Firma gets an
        // empty-string default so NOT NULL holds for existing client credit rows.
        String[] commands = {
                String.format("ALTER TABLE %s\tADD %s smallint NOT NULL DEFAULT 0", "Returns", "TypeAct"),
                String.format("ALTER TABLE %s\tADD %s\tnvarchar(30) NOT NULL DEFAULT ''", "ClientCreditInfo", "Firma")
        };

        execMultipleSQL(db, commands);
        return true;
    }

    /**
     * Adds ShipmentMustList, which clearTransactionTablesSql also empties.
     */
    private boolean createShipmentMustListTable(SQLiteDatabase db) {
        String sql[] = {
                ShipmentMustListSql.CREATE_TABLE
        };

        execMultipleSQL(db, sql);

        return true;
    }

    /**
     * Добавление поля TypeSalesPlan в таблицу клиентов.
     *
     * @param sdb база
     */
    private boolean addClientsTypeSalesPlanColumn(SQLiteDatabase sdb) {
        // Existing clients get TypeSalesPlan 0.
        String str = String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Clients", "TypeSalesPlan");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля NonCash таблицу прайса.
     *
     * @param sdb база
     */
    private boolean addGoodsInStorIntegerColumn(SQLiteDatabase sdb) {
        // The column name comes from GoodsInStorTable2.NonCash, so renaming it there changes what
        // this ALTER adds on every later upgrade.
        String str = String.format("ALTER TABLE %s ADD %s integer NOT NULL DEFAULT 0", "GoodsInStor", GoodsInStorTable2.NonCash);

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля uuid_doc в таблицу возвратов.
     *
     * @param sdb база
     */
    private boolean addReturnsUuidColumn(SQLiteDatabase sdb) {
        // SQLite gives a type containing CHAR text affinity, so nvarchar(36) is stored as text;
        // old returns get an empty uuid_doc.
        String str = String.format("ALTER TABLE %s ADD %s nvarchar(36) NOT NULL DEFAULT ''", "Returns", "uuid_doc");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля last_update_contact в таблицу клиентов и создание таблиц Post и контактов.
     *
     * @param sdb база
     */
    private boolean addClientsLastUpdateContactColumn(SQLiteDatabase sdb) {
        // The ALTER comes first, then Post and the contacts table are created; each statement runs
        // on its own, so a failing ALTER does not prevent the two tables.
        String str = String.format("ALTER TABLE %s ADD %s text NOT NULL DEFAULT ''", "Clients", "last_update_contact");

        String sql[] = {
                str,
                PostTable.CREATE_TABLE,
                ContactsTable.CREATE_TABLE
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля в таблицу прайса и поля ForeignAgent в таблицу клиентов.
     *
     * @param sdb база
     */
    private boolean addForeignAgentColumns(SQLiteDatabase sdb) {
        // The price-list column name comes from GoodsInStorTable2.IS_CUSTOM; ForeignAgent on
        // Clients defaults to 0 for existing rows.
        String str = String.format("ALTER TABLE %s ADD %s integer NOT NULL DEFAULT 0", "GoodsInStor", GoodsInStorTable2.IS_CUSTOM);
        String str2 = String.format("ALTER TABLE %s ADD %s smallint NOT NULL DEFAULT 0", "Clients", "ForeignAgent");

        String sql[] = {
                str,
                str2
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля IsChecked в таблицу позиций заказа.
     *
     * @param sdb база
     */
    private boolean addOrderItemCheckedColumn(SQLiteDatabase sdb) {
        String str = String.format("ALTER TABLE %s ADD %s integer NOT NULL DEFAULT 0", "OrderItem", "IsChecked");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление полей ReturnRepayment и photoIsExist в таблицу возвратов.
     *
     * @param sdb база
     */
    private boolean addReturnRepaymentColumns(SQLiteDatabase sdb) {
        // These two columns have no NOT NULL or default, so rows already in Returns hold NULL in
        // both, and readers must allow for that.
        String str = String.format("ALTER TABLE %s ADD %s smallint", "Returns", "ReturnRepayment");
        String str2 = String.format("ALTER TABLE %s ADD %s smallint", "Returns", "photoIsExist");

        String sql[] = {
                str,
                str2
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление поля IsMercury в таблицу прайса.
     *
     * @param sdb база
     */
    private boolean addGoodsInStorColumn(SQLiteDatabase sdb) {
        // IsMercury is added without a default, so existing goods rows get NULL.
        String str = String.format("ALTER TABLE %s ADD %s int", "GoodsInStor",
                GoodsInStorTable2.IsMercury);

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление признака регистрации Меркурия в таблицу клиентов.
     * Добавление кода менеджера и признака неподтверждённого задания в таблицу заданий.
     *
     * @param sdb база
     */
    private boolean addRegMercuryColumns(SQLiteDatabase sdb) {
        // RegMercury defaults to 1, unlike the other flags here, so every existing client gets 1
        // after the upgrade.
        String str = String.format("ALTER TABLE %s ADD %s smallint NOT NULL DEFAULT 1", "Clients", "RegMercury");
        String str2 = String.format("ALTER TABLE %s ADD %s text ''", "Tasks", "TaskCodeManager");
        String str3 = String.format("ALTER TABLE %s ADD %s short NOT NULL DEFAULT 0", "Tasks", "UNCONFIRMED_TASK");

        String sql[] = {
                str,
                str2,
                str3
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление полей поля верхнего регистра в таблицу клиентов.
     *
     * @param sdb база
     */
    private boolean addUpperNameColumn(SQLiteDatabase sdb) {
        // UpperName starts empty for every existing client; nothing in this step fills it from
        // another column.
        String str = String.format("ALTER TABLE %s ADD %s nvarchar(32) NOT NULL DEFAULT ''", "Clients", "UpperName");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление признака резервирования в таблицы визитов и возвратов.
     *
     * @param sdb база
     */
    private boolean addReservedColumns(SQLiteDatabase sdb) {
        // The two flags are spelled differently, isReserved on Visit and is_reserved on Returns,
        // so queries must use each spelling as written.
        String str = String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Visit", "isReserved");
        String str2 = String.format("ALTER TABLE %s ADD %s int NOT NULL DEFAULT 0", "Returns", "is_reserved");

        String sql[] = {
                str,
                str2
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Every chain that calls both this step and addPaybackPhotoReservedColumn creates the table
     * first, which the ALTER needs.
     */
    private boolean createPaybackPhotoTable(SQLiteDatabase db) {
        String[] sql = {
                PaybackPhotoDao.CREATE_TABLE
        };

        execMultipleSQL(db, sql);
        return true;
    }

    private boolean createVisitReservedTable(SQLiteDatabase db) {
        String[] sql = {
                VisitReservedTable.CREATE_TABLE
        };

        execMultipleSQL(db, sql);
        return true;
    }

    /**
     * Добавление признака дегустации в таблицу заказов.
     *
     * @param sdb база
     */
    private boolean addOrdersDegustationColumn(SQLiteDatabase sdb) {
        // Existing orders get IsDegustation 0.
        String str = String.format("ALTER TABLE %s ADD %s smallint NOT NULL DEFAULT 0", "Orders", "IsDegustation");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Добавление признака резервирования в таблицу фото.
     *
     * @param sdb база
     */
    private boolean addPaybackPhotoReservedColumn(SQLiteDatabase sdb) {
        // Targets PaybackPhoto, so on a database without that table the ALTER fails and is only
        // logged.
        String str = String.format("ALTER TABLE %s ADD %s INTEGER NOT NULL DEFAULT 0", "PaybackPhoto", "isReserved");

        String sql[] = {
                str
        };
        execMultipleSQL(sdb, sql);

        return true;
    }

    /**
     * Runs each statement separately without a transaction of its own, so statements already run
     * stay applied even if a later one fails. Blank or whitespace-only strings are skipped; a
     * SQLException is caught and logged with the failing statement, and the loop moves on. Callers
     * get no result back, which is why every onUpgrade step returns true.
     */
    @SuppressLint("LongLogTag")
    public static void execMultipleSQL(SQLiteDatabase db, String[] sql) {
        for (String s : sql)
            if (s.trim().length() > 0)
                try {
                    db.execSQL(s);
                } catch (SQLException e) {
                    // Only the SQL text is logged, not the exception message.
                    AppUtils.logError("!->DatabaseHelper.execMultipleSQL", s);
                }
    }

    /**
     * Wraps the whole batch in one transaction so the statements commit together. Each
     * SQLException is caught and logged with its message and statement, and the transaction is
     * still marked successful, so statements that worked are committed even when others failed.
     * Unlike execMultipleSQL it does not skip blank strings.
     */
    @SuppressLint("LongLogTag")
    public static void execMultipleSQLTxn(SQLiteDatabase db, String[] sql) {
        db.beginTransaction();
        for (String s : sql) {
            try {
                db.execSQL(s);
            } catch (SQLException e) {
                AppUtils.logError("!->DatabaseHelper " + e.getMessage() + "|||.execMultipleSQLTXN", s);
            }
        }
        // Reached for every batch, since the catch inside the loop absorbs SQL errors.
        db.setTransactionSuccessful();
        // Commits because setTransactionSuccessful was called; without that call endTransaction
        // would roll the batch back.
        db.endTransaction();
    }

}
