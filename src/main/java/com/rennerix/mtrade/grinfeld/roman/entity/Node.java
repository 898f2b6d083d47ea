/*
 * Holds one goods group of a tree loaded from the GoodsInStor table, with its parent code, own
 * code, name, depth level and child list, and carries it between Android components as a
 * Parcelable. The static loaders return flat lists for one level; callers nest them with addChild
 * or setChild, which set each child's level to the parent's plus one. findAndExpand walks that
 * tree by code and expands the match and then its ancestors, found by parent code. Selection goes
 * through one static field, so only the node last passed through setSelection keeps the selection
 * that setSelection gives. Parcel writing and reading use the same field order, children included
 * recursively.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.Code;
import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.FolderFlag;
import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.Name;
import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.Order;
import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.ParentCode;
import static com.rennerix.mtrade.grinfeld.roman.database.ColumnNames.Stm;

@SuppressWarnings("unused")
public class Node implements Parcelable {
    /**
     * Rebuilds nodes through the Parcel constructor, which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>() {
        @Override
        public Node createFromParcel(Parcel parcel) {
            return new Node(parcel);
        }

        @Override
        public Node[] newArray(int size) {
            return new Node[size];
        }
    };

    public static final String NODE_KEY = "node";
    public static final String SUBNODE_KEY = "subNode";
    public static final String KEY = "GoodsGroupNode";

    /**
     * Filter for loadSubGroups: folder rows only (flag 1) whose parent code equals the bound
     * argument; fields lists the three columns in the Node(parent, code, name) argument order.
     */
    private static String where = String.format("%s = 1 AND %s = ?", FolderFlag.columnName, ParentCode.columnName);
    private static String[] fields = {ParentCode.columnName, Code.columnName, Name.columnName};

    /**
     * Static, so shared by every Node in the process; setSelection uses it to clear the node
     * selected before.
     */
    private static Node mLastSelected;

    private boolean mIsExpanded;
    private boolean mIsSelected;
    private byte mDiscount;
    /**
     * Depth in the tree, roots at 0; findAndExpand stops climbing at level 0.
     */
    private byte mLevel;
    private String mNameGroup;
    private String mParentCode;
    private String mCodeGroup;
    /**
     * Kept apart from mChild: addChild and setChild refresh it, childCount(int) overwrites it, and
     * the parcel does not carry it.
     */
    private int mChildCount;
    private ArrayList<Node> mChild;

    /**
     * Reads in exactly the order of writeToParcel: three strings, two bytes, a two-element boolean
     * array, then the child list, whose elements come back as Nodes through this class's loader.
     */
    public Node(Parcel parcel) {
        mParentCode = parcel.readString();
        mCodeGroup = parcel.readString();
        mNameGroup = parcel.readString();
        mLevel = parcel.readByte();
        mDiscount = parcel.readByte();

        boolean bools[] = new boolean[2];
        parcel.readBooleanArray(bools);
        mIsExpanded = bools[0];
        mIsSelected = bools[1];

        // Restore List of children
        mChild = parcel.readArrayList(Node.class.getClassLoader());
    }

    /**
     * Creates a level-0, collapsed, unselected node with an empty child list; loaders and addChild
     * or setChild set the level afterwards.
     */
    public Node(String parentCode, String codeGroup, String nameGroup) {
        mParentCode = parentCode;
        mCodeGroup = codeGroup;
        mNameGroup = nameGroup;
        mChildCount = 0;
        mLevel = 0;
        mIsExpanded = false;
        mIsSelected = false;
        mDiscount = 0;
        mChild = new ArrayList<>();
    }

    /**
     * Depth-first search for the node whose code matches code, ignoring case; a null subNodes
     * starts at startNodes. On a match the node is expanded and, if it is not a root, the search
     * restarts from startNodes for its parent code, so the chain up to level 0 ends expanded.
     * Example: code C at level 2 under B under root A expands C, then B, then A.
     */
    public static void findAndExpand(final ArrayList<Node> startNodes, ArrayList<Node> subNodes, final String code) {
        if (subNodes == null) {
            subNodes = startNodes;
        }

        final int sizeSubRoot = subNodes.size();
        for (int i = 0; i < sizeSubRoot; i++) {
            Node node = subNodes.get(i);
            if (node.getCode().equalsIgnoreCase(code)) {
                node.isExpanded(true);
                if (node.getLevel() > 0) {
                    findAndExpand(startNodes, null, node.getParentCode());
                }
                // Ends only this call's scan; calls further up keep looping over their remaining
                // siblings.
                return;
            }

            // No match here: descend into this node's children before moving on to the next
            // sibling.
            findAndExpand(startNodes, node.getChild(), code);
        }
    }

    @SuppressWarnings("unused")
    public static Node load(final SQLiteDatabase db, final String code) {
        final String q = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ?", ParentCode.columnName, Code.columnName, Name.columnName,
                "GoodsInStor", Code.columnName);
        final Cursor cursor = db.rawQuery(q, new String[]{code});
        Node node = null;
        if (cursor.moveToFirst()) {
            node = new Node(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }

        cursor.close();
        return node;
    }

    /**
     * @param db         - db
     * @param code       - код родительской группы (where GoodsInStor.ParentCode = code)
     * @param startLevel - стартовый уровень
     * @return список подгрупп или null, если их нет
     */
    public static ArrayList<Node> loadSubGroups(final SQLiteDatabase db, final String code, final byte startLevel) {
        Cursor cursor = null;

        ArrayList<Node> nodes = null;
        try {
            cursor = db.query("GoodsInStor", fields,
                    where, new String[]{code}, null, null, Order.columnName);

            if (cursor.getCount() > 0) {
                //Если есть записи устанавливаем дерево
                nodes = new ArrayList<>();
            }

            // With zero rows moveToNext is false at once, so the still-null list is never touched.
            while (cursor.moveToNext()) {
                final Node newNode = new Node(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                newNode.setLevel(startLevel);
                nodes.add(newNode);
            }

        } catch (Exception e) {
            // returns whatever was loaded so far
        } finally {
            // Runs after success, after a caught exception and when nothing was found.
            if (cursor != null) cursor.close();
        }

        return nodes;
    }

    /**
     * Same shape as loadSubGroups, but selects every non-folder row (flag 0) with the Stm column
     * at 1, binding no arguments. Returns null when nothing matches, or when the query fails,
     * after printing the stack trace.
     */
    public static ArrayList<Node> loadSubGroupsSTM(final SQLiteDatabase db, final String parentCode, final byte startLevel) {
        Cursor cursor = null;

        ArrayList<Node> nodes = null;
        try {

            cursor = db.query("GoodsInStor", new String[]{ParentCode.columnName, Code.columnName, Name.columnName},
                    String.format("%s = 0  AND %s = 1", FolderFlag.columnName, Stm),
                    null, null, null, Order.columnName);

            if (cursor.getCount() > 0) {
                //Если есть записи устанавливаем дерево
                nodes = new ArrayList<>();
            }

            while (cursor.moveToNext()) {
                final Node newNode = new Node(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                newNode.setLevel(startLevel);
                if (nodes != null) nodes.add(newNode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return nodes;
    }

    /**
     * Creates the list on first use, makes the child one level deeper than this node, appends it
     * and syncs mChildCount. The byte level wraps: a parent at 127 gives a child at -128.
     */
    public void addChild(Node child) {
        if (mChild == null) {
            mChild = new ArrayList<>();
        }
        child.setLevel((byte) (mLevel + 1));
        mChild.add(child);

        if (mChild != null)
            mChildCount = mChild.size();
    }

    public int childCount() {
        return mChildCount;
    }

    public void childCount(int count) {
        mChildCount = count;
    }

    public ArrayList<Node> getChild() {
        return mChild;
    }

    /**
     * Keeps the given list reference and sets each direct child to this level plus one (parent 2
     * gives children 3); grandchildren keep their levels. A null list clears mChild but leaves
     * mChildCount at its old value.
     */
    public void setChild(ArrayList<Node> childs) {
        if (childs != null)
            mChildCount = childs.size();

        byte childLevel = (byte) (mLevel + 1);
        if (childs != null) {
            for (Node n : childs) {
                n.setLevel(childLevel);
            }
        }

        mChild = childs;
    }

    public String getCode() {
        return mCodeGroup;
    }

    public void setCode(String codeGroup) {
        mCodeGroup = codeGroup;
    }

    public String getName() {
        return mNameGroup;
    }

    public void setName(String name) {
        mNameGroup = name;
    }

    public String getParentCode() {
        return mParentCode;
    }

    public void setParentCode(String parentCode) {
        mParentCode = parentCode;
    }

    public byte getLevel() {
        return mLevel;
    }

    public void setLevel(byte level) {
        mLevel = level;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void isExpanded(boolean isExpand) {
        mIsExpanded = isExpand;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flips expansion for this node only; children keep their own flags.
     */
    public void toggle() {
        mIsExpanded = !mIsExpanded;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public byte discount() {
        return mDiscount;
    }

    public void discount(byte discount) {
        mDiscount = discount;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", mParentCode, mCodeGroup, mNameGroup);
    }

    /**
     * Field order here must match the Parcel constructor; writeList writes each child Node
     * recursively through its own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mParentCode);
        parcel.writeString(mCodeGroup);
        parcel.writeString(mNameGroup);
        parcel.writeByte(mLevel);
        parcel.writeByte(mDiscount);

        parcel.writeBooleanArray(new boolean[]{mIsExpanded, mIsSelected});
        parcel.writeList(mChild);

    }

    public void isSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Single selection: unselects the node selected before, if it is another one, then records
     * this node as the last selected. Nodes marked through isSelected(true) are not recorded, so a
     * later setSelection does not clear them.
     */
    public void setSelection() {
        if (mLastSelected != null && mLastSelected != this) {
            mLastSelected.isSelected(false);
        }

        mIsSelected = true;
        mLastSelected = this;
    }
}
