/*
 * Loads catalogue goods from the local SQLite table GoodsInStor into Goods objects and collects
 * them in this ArrayList subclass. The static loaders build WHERE clauses or full SQL for one
 * group (parent code), for STM-flagged items, for matrix queries and for must-list codes;
 * loadChild, loadChildSTM and loadSTM hand their clauses to loadList. loadList reads every column
 * by its fixed ColumnNames index and runs a separate transit query for each good.
 * loadChildWithRest instead joins Transit in one query and folds consecutive rows of the same good
 * into one Goods with several shipments. The instance methods find an item by code and sort the
 * list by name.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;
import com.rennerix.mtrade.grinfeld.roman.database.TransitTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Каталог
 */

public class GoodsList extends ArrayList<Goods> {
	public static final String KEY = "GoodsListExtra";
	private static final String TAG = "!->GoodsList";
	/**
	 * ArrayList is Serializable, so the subclass fixes its own serial version.
	 */
	private static final long serialVersionUID = 1L;

	public static final byte MODE_ALL = 0, MODE_LIST = 1, MODE_MATRIX = 2,
			MODE_STM = 3, MODE_MUST_LIST = 4, MODE_PROMOTIONS = 5,
			MODE_NON_LIQUID = 10;

	/**
	 * Counts only items, not folders (FolderFlag 0), lying directly under parentCode; the result
	 * stays 0 if the cursor has no first row.
	 */
	public static int CountInGroup(SQLiteDatabase db, String parentCode) {
		int result = 0;
		final String sql = String.format(Locale.getDefault(),
				"SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = 0",
				"GoodsInStor", ColumnNames.ParentCode.columnName,
				ColumnNames.FolderFlag.columnName);
		// String.valueOf turns a null parentCode into the text "null", so it is bound as that
		// string rather than SQL NULL.
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(parentCode) });
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Items (FolderFlag 0) of one group sorted by Name; loadList also fetches each item's transit
	 * list, so the work grows with the group size.
	 */
	public static GoodsList loadChild(SQLiteDatabase db, String parentCode) {
		String where = String.format("%s = 0 AND %s = ?",
				ColumnNames.FolderFlag.columnName,
				ColumnNames.ParentCode.columnName);
		return loadList(db, where, new String[] { String.valueOf(parentCode) },
				ColumnNames.Name.columnName);
	}

	/**
	 * Same as loadChild but keeps only rows whose Stm flag is 1.
	 */
	public static GoodsList loadChildSTM(SQLiteDatabase db, String parentCode) {
		String where = String.format("%s = 0 AND %s = ? AND %s = 1",
				ColumnNames.FolderFlag.columnName,
				ColumnNames.ParentCode.columnName,
				ColumnNames.Stm);
		return loadList(db, where, new String[] { String.valueOf(parentCode) },
				ColumnNames.Name.columnName);
	}

	// Загрузка товаров группы вместе с транзитом:
	// нескоропортящиеся с положительным остатком,
	// нескоропортящиеся с транзитом и нулевым остатком
	// и скоропортящиеся с положительным остатком
	public static GoodsList loadChildWithRest(SQLiteDatabase db,
			String parentCode) {
		// Three SELECTs share the GoodsInStor–Transit join and differ only in Perishable and
		// RestOnStore tests. The first and third use LEFT JOIN, so goods without transit still
		// appear, with null transit columns. The second uses INNER JOIN, so a zero-rest good
		// appears only if it has shipments. UNION merges them and drops identical rows, then
		// everything is ordered by Name. Example: a non-perishable good with rest 5 and two
		// shipments gives two rows; with rest 0 and no shipments it gives none; a perishable good
		// with rest 0 gives none.
		GoodsList goodsList = new GoodsList();
		String sqlRestTransit = String
				.format("SELECT * FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s = 0 AND %s = ? AND %s = 0 AND %s > 0",
						"GoodsInStor", "Transit",
						"GoodsInStor", ColumnNames.Code.columnName,
						"Transit",
						TransitTable.CODE_GOODS.columnName,
						ColumnNames.FolderFlag.columnName,
						ColumnNames.ParentCode.columnName,
						ColumnNames.Perishable.columnName,
						ColumnNames.RestOnStore.columnName); // остаток положительный

		String sqlHasTransitZeroRest = String
				.format("SELECT * FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s = 0 AND %s = ? AND %s = 0 AND %s = 0",
						"GoodsInStor", "Transit",
						"GoodsInStor", ColumnNames.Code.columnName,
						"Transit",
						TransitTable.CODE_GOODS.columnName,
						ColumnNames.FolderFlag.columnName,
						ColumnNames.ParentCode.columnName,
						ColumnNames.Perishable.columnName,
						ColumnNames.RestOnStore.columnName); // транзит есть 0
																// остаток
		String sqlZeroTransitRest = String
				.format("SELECT * FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s = 0 AND %s = ? AND %s = 1 AND %s > 0",
						"GoodsInStor", "Transit",
						"GoodsInStor", ColumnNames.Code.columnName,
						"Transit",
						TransitTable.CODE_GOODS.columnName,
						ColumnNames.FolderFlag.columnName,
						ColumnNames.ParentCode.columnName,
						ColumnNames.Perishable.columnName,
						ColumnNames.RestOnStore.columnName); // остаток
																// положительный
		String sql = String.format("%s UNION %s UNION %s ORDER BY %s",
				sqlRestTransit, sqlHasTransitZeroRest, sqlZeroTransitRest,
				ColumnNames.Name.columnName);
		String code = String.valueOf(parentCode);
		Cursor cursor = null;
		try {
			// The same parent code is bound three times, once for the placeholder in each SELECT.
			cursor = db.rawQuery(sql, new String[] { code, code, code });
			Goods curGoods = null;
			// SELECT * lists the GoodsInStor columns first, so the fixed ColumnNames indexes still
			// apply; the transit columns and Quant are found by name instead.
			byte TIndex_codgood = (byte) cursor
					.getColumnIndex(TransitTable.CODE_GOODS.columnName), TIndex_DateShip = (byte) cursor
					.getColumnIndex(TransitTable.DATE_SHIP.columnName), TIndex_NumItem = (byte) cursor
					.getColumnIndex(TransitTable.NUM_ITEM.columnName), Qin_Index = (byte) cursor
					.getColumnIndex(ColumnNames.Quant.columnName);
			while (cursor.moveToNext()) {
				// The good's code is read first because it decides whether this row starts a new
				// Goods or only adds a shipment to the previous one.
				String goodsCode = cursor.getString(ColumnNames.Code.index);
				// строки одного товара идут подряд, по одной на каждую поставку транзита
				if (curGoods != null && goodsCode.equalsIgnoreCase(curGoods.getCode())) {
					// A follow-on row contributes only its shipment; every other field was already
					// taken from the good's first row.
					curGoods.addTransitItem(new Shipment(TimeFormatter.parseSqlDate(cursor.getString(TIndex_DateShip)), cursor.getInt(TIndex_NumItem)));
				} else {
					// The first row of a good fills all fields; later rows that match its code,
					// ignoring case, land in the branch above.
					curGoods = new Goods();

					curGoods.setCode(goodsCode);
					curGoods.setName(cursor
							.getString(ColumnNames.Name.index));
					curGoods.setParentCode(cursor
							.getString(ColumnNames.ParentCode.index));
					curGoods.setNameFull(cursor
							.getString(ColumnNames.GoodsNameColumn.index));

					curGoods.setBaseMeash(cursor
							.getString(ColumnNames.BaseMeasure.index));
					curGoods.setPackMeash(cursor
							.getString(ColumnNames.PackMeasure.index));

					curGoods.setNumInPack(cursor
							.getShort(ColumnNames.GoodsInStorColumn.index));
					float weight = cursor
							.getFloat(ColumnNames.Weight.index);

					curGoods.setQuant(cursor.getFloat(Qin_Index));
					curGoods.setRestOnStore(cursor
							.getInt(ColumnNames.RestOnStore.index));

					curGoods.setPriceContract(cursor
							.getFloat(ColumnNames.PriceContract.index));
					curGoods.setPriceStandart(cursor
							.getFloat(ColumnNames.PriceStandard.index));
					curGoods.setPriceShop(cursor
							.getFloat(ColumnNames.PriceShop.index));
					curGoods.setPriceRegion(cursor
							.getFloat(ColumnNames.PriceRegion.index));
					curGoods.setPriceMarket(cursor
							.getFloat(ColumnNames.PriceMarket.index));
					curGoods.setPriceOptSection(cursor
							.getFloat(ColumnNames.PriceOptSection.index));
					curGoods.setBestBefore(cursor
							.getString(ColumnNames.BestBefore.index));
					curGoods.setNDS((byte) cursor
							.getShort(ColumnNames.NDS.index));
					curGoods.setCountry(cursor
							.getString(ColumnNames.Country.index));

					curGoods.setWeight(weight);
					curGoods.setHighLight((byte) cursor
							.getShort(ColumnNames.HighLight.index));
					curGoods.setIsWeightGood(cursor
							.getShort(ColumnNames.IsWeightGood.index) == 1);
					curGoods.isHalfHead(cursor
							.getShort(ColumnNames.IsHalfHead.index) == 1);
					curGoods.perishable(cursor
							.getShort(ColumnNames.Perishable.index) == 1);
					curGoods.stm(cursor
							.getShort(ColumnNames.Stm.index) == 1);
					curGoods.manager(cursor.getString(ColumnNames.Manager2.index));
					// A null transit code means the LEFT JOIN found no shipment, so none is added.
					// Rows from the INNER JOIN always have a matched, non-null code.
					if (cursor.getString(TIndex_codgood) != null) {
						curGoods.addTransitItem(new Shipment(TimeFormatter.parseSqlDate(cursor.getString(TIndex_DateShip)), cursor.getInt(TIndex_NumItem)));
					}
					curGoods.setIsMercury(cursor.getInt(ColumnNames.IsMercury.index));
					curGoods.setIsCustom(cursor.getInt(ColumnNames.IsCustom.index));
					curGoods.setNonCash(cursor.getInt(ColumnNames.NonCash.index) == 1);
					goodsList.add(curGoods);

				}
			}
		} catch (Exception e) {
			// Any failure is logged and stops the loop; the goods built up to that point are still
			// returned.
			AppUtils.logError(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return goodsList;
	}

	/**
	 * Generic loader: where and args go straight to db.query with all columns selected, so the
	 * positional ColumnNames indexes must follow the GoodsInStor column order. args may be null
	 * when where has no placeholders.
	 */
	public static GoodsList loadList(SQLiteDatabase db, String where,
			String[] args, String orderBy) {

		GoodsList goodsList = new GoodsList();
		Cursor cursor = null;
		try {
			cursor = db.query("GoodsInStor", null, where, args,
					null, null, orderBy);

			while (cursor.moveToNext()) {
				Goods curGoods = new Goods();

				curGoods.setCode(cursor
						.getString(ColumnNames.Code.index));
				curGoods.setName(cursor
						.getString(ColumnNames.Name.index));
				curGoods.setParentCode(cursor
						.getString(ColumnNames.ParentCode.index));
				curGoods.setNameFull(cursor
						.getString(ColumnNames.GoodsNameColumn.index));

				curGoods.setBaseMeash(cursor
						.getString(ColumnNames.BaseMeasure.index));
				curGoods.setPackMeash(cursor
						.getString(ColumnNames.PackMeasure.index));
				curGoods.setNumInPack(cursor
						.getFloat(ColumnNames.GoodsInStorColumn.index));

				float weight = cursor
						.getFloat(ColumnNames.Weight.index);

				curGoods.setQuant(cursor
						.getFloat(ColumnNames.Quant.index));
				curGoods.setRestOnStore(cursor
						.getInt(ColumnNames.RestOnStore.index));

				curGoods.setPriceContract(cursor
						.getFloat(ColumnNames.PriceContract.index));
				curGoods.setPriceStandart(cursor
						.getFloat(ColumnNames.PriceStandard.index));
				curGoods.setPriceShop(cursor
						.getFloat(ColumnNames.PriceShop.index));
				curGoods.setPriceRegion(cursor
						.getFloat(ColumnNames.PriceRegion.index));
				curGoods.setPriceMarket(cursor
						.getFloat(ColumnNames.PriceMarket.index));
				curGoods.setPriceOptSection(cursor
						.getFloat(ColumnNames.PriceOptSection.index));
				curGoods.setBestBefore(cursor
						.getString(ColumnNames.BestBefore.index));
				curGoods.setNDS((byte) cursor
						.getShort(ColumnNames.NDS.index));
				curGoods.setCountry(cursor
						.getString(ColumnNames.Country.index));

				curGoods.setWeight(weight);
				curGoods.setHighLight((byte) cursor
						.getShort(ColumnNames.HighLight.index));
				curGoods.setIsWeightGood(cursor
						.getShort(ColumnNames.IsWeightGood.index) == 1);
				curGoods.isHalfHead(cursor
						.getShort(ColumnNames.IsHalfHead.index) == 1);
				curGoods.perishable(cursor
						.getShort(ColumnNames.Perishable.index) == 1);
				curGoods.stm(cursor
						.getShort(ColumnNames.Stm.index) == 1);
				curGoods.manager(cursor.getString(ColumnNames.Manager2.index));
				// An extra query per row, so loading n goods runs n + 1 queries in all.
				curGoods.transitList(Goods.loadTransitList(db,
						curGoods.getCode()));
				curGoods.setIsMercury(cursor.getInt(ColumnNames.IsMercury.index));
				curGoods.setIsCustom(cursor.getInt(ColumnNames.IsCustom.index));
				curGoods.setNonCash(cursor.getInt(ColumnNames.NonCash.index) == 1);
				goodsList.add(curGoods);
			}
			// Closed here on success; the finally block closes the cursor only if it is still
			// open, which covers the exception path.
			cursor.close();
		} catch (Exception e) {
			AppUtils.logError(TAG, e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return goodsList;
	}

	/**
	 * The caller supplies the whole SQL. It must return the GoodsInStor columns in table order
	 * plus a MatrixPrice column. Returns null if args is null or empty (the query is not run) or
	 * if the query yields no rows.
	 */
	public static GoodsList loadMatrix(SQLiteDatabase db, String sql,
			String[] args) {
		GoodsList result = null;
		if (args != null && args.length != 0) {
			Cursor cursor = db.rawQuery(sql, args);

			// The list is created only when rows exist, so add in the loop is never reached while
			// result is null.
			if (cursor.getCount() > 0) {
				result = new GoodsList();
			}

			// MatrixPrice is an extra column outside the fixed ColumnNames positions, so it is
			// found by name. It is stored through price(), apart from the other price fields.
			int columnIndexMatrixPrice = cursor.getColumnIndex("MatrixPrice");
			while (cursor.moveToNext()) {
				Goods curGoods = new Goods();

				curGoods.setCode(cursor
						.getString(ColumnNames.Code.index));
				curGoods.setName(cursor
						.getString(ColumnNames.Name.index));
				curGoods.setParentCode(cursor
						.getString(ColumnNames.ParentCode.index));
				curGoods.setNameFull(cursor
						.getString(ColumnNames.GoodsNameColumn.index));

				curGoods.setBaseMeash(cursor
						.getString(ColumnNames.BaseMeasure.index));
				curGoods.setPackMeash(cursor
						.getString(ColumnNames.PackMeasure.index));
				curGoods.setNumInPack(cursor
						.getShort(ColumnNames.GoodsInStorColumn.index));

				curGoods.setQuant(cursor
						.getFloat(ColumnNames.Quant.index));
				curGoods.setRestOnStore(cursor
						.getInt(ColumnNames.RestOnStore.index));

				curGoods.setPriceContract(cursor
						.getFloat(ColumnNames.PriceContract.index));
				curGoods.setPriceStandart(cursor
						.getFloat(ColumnNames.PriceStandard.index));
				curGoods.setPriceShop(cursor
						.getFloat(ColumnNames.PriceShop.index));
				curGoods.setPriceRegion(cursor
						.getFloat(ColumnNames.PriceRegion.index));
				curGoods.setPriceMarket(cursor
						.getFloat(ColumnNames.PriceMarket.index));
				curGoods.setPriceOptSection(cursor
						.getFloat(ColumnNames.PriceOptSection.index));

				curGoods.price(cursor
						.getFloat(columnIndexMatrixPrice));

				curGoods.setBestBefore(cursor
						.getString(ColumnNames.BestBefore.index));
				curGoods.setNDS((byte) cursor
						.getShort(ColumnNames.NDS.index));
				curGoods.setCountry(cursor
						.getString(ColumnNames.Country.index));

				curGoods.setWeight(cursor
						.getFloat(ColumnNames.Weight.index));
				curGoods.setHighLight((byte) cursor
						.getShort(ColumnNames.HighLight.index));
				curGoods.setIsWeightGood(cursor
						.getShort(ColumnNames.IsWeightGood.index) == 1);
				curGoods.isHalfHead(cursor
						.getShort(ColumnNames.IsHalfHead.index) == 1);
				curGoods.perishable(cursor
						.getShort(ColumnNames.Perishable.index) == 1);
				curGoods.stm(cursor
						.getShort(ColumnNames.Stm.index) == 1);
				curGoods.setIsMercury(cursor
						.getInt(ColumnNames.IsMercury.index));
				curGoods.setIsCustom(cursor
						.getInt(ColumnNames.IsCustom.index));

				curGoods.setNonCash(cursor.getInt(ColumnNames.NonCash.index) == 1);

				result.add(curGoods);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns the codes of non-folder goods listed in MustList for the given agent, with
	 * mobileAgent matched against Category. A non-null parentCode narrows the result to one group.
	 * Returns null when there are no rows or when the query fails before any row is read.
	 */
	public static ArrayList<String> loadMustList(SQLiteDatabase db,
			String agentCode, String mobileAgent, String parentCode) {

		ArrayList<String> mustList = null;
		Cursor cursor = null;
		try {
			String fullQuery = String
					.format("SELECT %s.%s FROM %s JOIN %s ON %s.%s = %s.%s WHERE %s = ? AND %s = 0 AND %s = ?",
							"GoodsInStor",
							ColumnNames.Code.columnName,
							"GoodsInStor",
							"MustList",
							"GoodsInStor",
							ColumnNames.Code.columnName,
							"MustList",
							"CodeGoods",
							"CodeAgent",
							ColumnNames.FolderFlag.columnName,
							"Category");

			String[] args = new String[] { agentCode, mobileAgent };
			// The extra clause and the three-element args are replaced together, so the count of
			// placeholders and of bound values stays the same.
			if (parentCode != null) {
				fullQuery = String.format("%s AND %s = ?", fullQuery,
						ColumnNames.ParentCode.columnName);
				args = new String[] { agentCode, mobileAgent, parentCode };
			}
			cursor = db.rawQuery(fullQuery, args);
			if (cursor.getCount() > 0) {
				// As in loadMatrix, the list exists only when rows exist, so an empty result is
				// null, not an empty list.
				mustList = new ArrayList<String>();
			}
			while (cursor.moveToNext()) {
				mustList.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
			AppUtils.logError(TAG, e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return mustList;
	}

	/**
	 * All STM items across every group; args is null because this WHERE clause has no
	 * placeholders.
	 */
	public static GoodsList loadSTM(SQLiteDatabase db) {
		String where = String.format("%s = 0 AND %s = 1",
				ColumnNames.FolderFlag.columnName, ColumnNames.Stm);
		return loadList(db, where, null, ColumnNames.Name.columnName);
	}

	/**
	 * One shared comparator that orders goods by name, ignoring case; sortVisibleList relies on
	 * it.
	 */
	public static Comparator<Goods> goodsComparator = new Comparator<Goods>() {

		@Override
		public int compare(Goods o1, Goods o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

	// PUBLIC METHODS
	public int getPositionVisibleList(Goods g) {
		// Linear scan that matches codes ignoring case and skips null entries. Returns the first
		// matching index, or -1 if none matches.
		for (int i = 0; i < this.size(); i++) {
			Goods tmp = this.get(i);
			if (tmp != null && tmp.getCode().equalsIgnoreCase(g.getCode())) {
				return i;
			}
		}
		return -1;
	}

	public void sortVisibleList() {
		// Sorts this list in place, so any index taken earlier from getPositionVisibleList may
		// point to a different good afterwards.
		Collections.sort(this, goodsComparator);
	}
}
