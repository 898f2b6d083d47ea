/*
 * Builds a two-level tree of catalog groups and keeps it in static fields read by getNodes and
 * getSubNodes. Both public loaders call load with a query that counts goods in one subgroup. load
 * walks the top-level groups under rootCode and then their subgroups, runs the count for each
 * subgroup and keeps only the non-empty ones. The two lists are parallel, so subNodes.get(i) holds
 * the children of nodes.get(i). Each load replaces both lists together at its end, and both are
 * null before the first load.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.database.ColumnNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Дерево групп каталога для матрицы клиента или для товаров СТМ: группы первого уровня под
 * корнем (map key Node.NODE_KEY) и их подгруппы с товарами (Node.SUBNODE_KEY). Only subgroups
 * that hold such goods are kept, and only groups that keep a subgroup. A subgroup's child count
 * is its number of goods, a group's the number of its kept subgroups.
 */
public class GoodsMatrix {
    /**
     * Shared by all callers. A new load swaps in fresh lists, so references obtained earlier keep
     * the old tree.
     */
    private static List<Map<String, Node>> nodes;
    private static List<List<Map<String, Node>>> subNodes;

    public static List<Map<String, Node>> getNodes() {
        return nodes;
    }

    public static List<List<Map<String, Node>>> getSubNodes() {
        return subNodes;
    }

    /**
     * Groups with goods of the client's matrix.
     */
    public static void loadGroup(SQLiteDatabase db, String rootCode, String clientCode) {
        // Counts GoodsInStor rows with FolderFlag 0 under the subgroup that also appear in Matrix
        // for the client. The two placeholders take the subgroup code and then clientCode, which
        // is how load builds its arguments.
        load(db, rootCode, String.format("SELECT COUNT(*) FROM %s INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = 0 AND %s.%s = ?",
                "GoodsInStor", "Matrix", "GoodsInStor", ColumnNames.Code.columnName, "Matrix", "CodeGoods",
                "GoodsInStor", ColumnNames.ParentCode.columnName, "GoodsInStor", ColumnNames.FolderFlag.columnName,
                "Matrix", "CodeCli"), clientCode);
    }

    /**
     * Groups with goods of the own brand (Stm).
     */
    public static void loadGroupSTM(SQLiteDatabase db, String rootCode, String clientCode) {
        // This query has a single placeholder and null is passed as extraArg, so clientCode is not
        // used here.
        load(db, rootCode, String.format("SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = 0 AND %s = 1",
                "GoodsInStor", ColumnNames.ParentCode.columnName, ColumnNames.FolderFlag.columnName,
                ColumnNames.Stm.columnName), null);
    }

    // countSql counts the goods of one subgroup: first argument the subgroup code, then extraArg
    private static void load(SQLiteDatabase db, String rootCode, String countSql, String extraArg) {
        List<Map<String, Node>> groups = new ArrayList<>();
        List<List<Map<String, Node>>> children = new ArrayList<>();

        // A null result means there are no groups, which leaves both lists empty rather than null.
        ArrayList<Node> topGroups = Node.loadSubGroups(db, rootCode, (byte) 0);
        if (topGroups != null) {
            for (Node group : topGroups) {
                List<Map<String, Node>> groupChildren = new ArrayList<>();
                ArrayList<Node> subGroups = Node.loadSubGroups(db, group.getCode(), (byte) 1);
                if (subGroups != null) {
                    for (Node subGroup : subGroups) {
                        // The number of arguments must match the placeholders in countSql: one
                        // when extraArg is null, two otherwise.
                        String[] args = extraArg == null ? new String[]{subGroup.getCode()}
                                : new String[]{subGroup.getCode(), extraArg};
                        int count = 0;
                        // Errors from rawQuery propagate uncaught, and the static tree keeps its
                        // previous contents. Once the cursor exists, the finally block closes it.
                        Cursor cursor = db.rawQuery(countSql, args);
                        try {
                            if (cursor.moveToFirst()) count = cursor.getInt(0);
                        } finally {
                            cursor.close();
                        }
                        // For example, subgroups with 3 and 0 goods keep only the first, with
                        // childCount 3, and their group then gets childCount 1.
                        if (count > 0) {
                            subGroup.childCount(count);
                            Map<String, Node> child = new HashMap<>();
                            child.put(Node.SUBNODE_KEY, subGroup);
                            groupChildren.add(child);
                        }
                    }
                }
                // A group whose subgroups were all empty is dropped together with its children
                // list, which keeps the two lists aligned.
                if (groupChildren.size() > 0) {
                    group.childCount(groupChildren.size());
                    Map<String, Node> item = new HashMap<>();
                    item.put(Node.NODE_KEY, group);
                    groups.add(item);
                    children.add(groupChildren);
                }
            }
        }
        nodes = groups;
        subNodes = children;
    }
}
