/*
 * Represents a client task with its goods list, passed between Android components as a Parcelable,
 * with one process-wide current task. Task(Parcel) reads the fields in exactly the order
 * writeToParcel writes them, so a new field must go at the same position in both. The no-argument
 * constructor makes a fresh task. The full constructor rebuilds a stored one but leaves the goods
 * list null and sets the creation time to now, until goodsList and addCreationDate set them.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Задача по клиенту (строка таблицы Tasks) с её товарами. Статус - индекс в R.array.task_statuses
 * (3 - выполнена).
 */
public class Task implements Parcelable {
    /**
     * Android uses CREATOR to unmarshal tasks; it delegates to Task(Parcel).
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Shared by the whole process, set and read only through setCurrentTask and getCurrentTask,
     * and never cleared here.
     */
    private static Task currentTask;

    public UUID mUUID;
    public String mAgent = "";
    public String mClientCode = "";
    public String mDescription = "";
    public long mDateDue;
    public long mCreationDate;
    public byte mCurrentStatus;
    private String mClientName = "";
    private String mManagerCode = "";
    private byte mAvgPercent;
    private int mUnconfirmed;
    private boolean mReserved;
    private ArrayList<GoodsInTask> mGoodsList;
    private Client mClient;

    /**
     * A new task with a fresh id, created and due now.
     */
    public Task() {
        // A random UUID gives a new task an id before it is stored anywhere.
        mUUID = UUID.randomUUID();
        mCreationDate = System.currentTimeMillis();
        // The due date starts equal to the creation time, so a new task is due at once until
        // dueDate changes it.
        mDateDue = mCreationDate;
        mGoodsList = new ArrayList<>();
    }

    public Task(UUID uuid, String agent, String clientCode, String description, long dateDue,
                byte currentStatus, int unconfirmed, boolean reserved) {
        mUUID = uuid;
        mAgent = agent;
        mClientCode = clientCode;
        mDescription = description;
        mDateDue = dateDue;
        mCurrentStatus = currentStatus;
        mUnconfirmed = unconfirmed;
        mReserved = reserved;
        // The creation time is set to now, not passed in, so a loaded task needs addCreationDate
        // to restore its stored time. mGoodsList stays null here.
        mCreationDate = System.currentTimeMillis();
    }

    protected Task(Parcel in) {
        String uuid = in.readString();
        // A null UUID is written as a null string and read back as null, so a task without an id
        // survives the round trip.
        mUUID = uuid != null ? UUID.fromString(uuid) : null;
        mAgent = in.readString();
        mClientCode = in.readString();
        mDescription = in.readString();
        mDateDue = in.readLong();
        mCreationDate = in.readLong();
        mCurrentStatus = in.readByte();
        mClientName = in.readString();
        mManagerCode = in.readString();
        mAvgPercent = in.readByte();
        mUnconfirmed = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false.
        mReserved = in.readByte() == 1;
        // Must match writeTypedList below. A null goods list is written as -1 and read back as
        // null.
        mGoodsList = in.createTypedArrayList(GoodsInTask.CREATOR);
        // The client may be null. Client's class loader is used to instantiate it.
        mClient = in.readParcelable(Client.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID != null ? mUUID.toString() : null);
        dest.writeString(mAgent);
        dest.writeString(mClientCode);
        dest.writeString(mDescription);
        dest.writeLong(mDateDue);
        dest.writeLong(mCreationDate);
        dest.writeByte(mCurrentStatus);
        dest.writeString(mClientName);
        dest.writeString(mManagerCode);
        dest.writeByte(mAvgPercent);
        dest.writeInt(mUnconfirmed);
        dest.writeByte((byte) (mReserved ? 1 : 0));
        dest.writeTypedList(mGoodsList);
        // The same flags are passed on to the nested client.
        dest.writeParcelable(mClient, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Task getCurrentTask() {
        return currentTask;
    }

    public static void setCurrentTask(Task task) {
        currentTask = task;
    }

    public String UUID() {
        // Returns the id as text, or null when there is none.
        return mUUID != null ? mUUID.toString() : null;
    }

    public String agent() {
        return mAgent;
    }

    public void agent(String agent) {
        mAgent = agent;
    }

    public String clientCode() {
        return mClientCode;
    }

    public void clientCode(String clientCode) {
        mClientCode = clientCode;
    }

    public void clientName(String clientName) {
        mClientName = clientName;
    }

    public String description() {
        return mDescription;
    }

    public void description(String description) {
        mDescription = description;
    }

    public long dateDue() {
        return mDateDue;
    }

    public void dueDate(long dateDue) {
        // The setter is named dueDate while its getter is dateDue.
        mDateDue = dateDue;
    }

    public long dateCreation() {
        return mCreationDate;
    }

    public void addCreationDate(long creationDate) {
        mCreationDate = creationDate;
    }

    public byte currentStatus() {
        return mCurrentStatus;
    }

    /**
     * The status the task was last changed to, which is its current status.
     */
    public byte lastStatusIndex() {
        // Returns the same field as currentStatus(); no history of status changes is kept.
        return mCurrentStatus;
    }

    public void changeStatus(byte status) {
        // Any byte is accepted; nothing checks it against the statuses array.
        mCurrentStatus = status;
    }

    public void avgPercent(byte percent) {
        mAvgPercent = percent;
    }

    public ArrayList<GoodsInTask> goodsList() {
        // Returns the live list, which is null for a task built by the full constructor until
        // goodsList is set.
        return mGoodsList;
    }

    public void goodsList(ArrayList<GoodsInTask> goodsList) {
        mGoodsList = goodsList;
    }

    public String getManagerCode() {
        return mManagerCode;
    }

    public void setManagerCode(String managerCode) {
        mManagerCode = managerCode;
    }

    public int getUnconfirmed() {
        return mUnconfirmed;
    }

    public void setUnconfirmed(int unconfirmed) {
        mUnconfirmed = unconfirmed;
    }

    public boolean isReserved() {
        return mReserved;
    }

    public void setReserved(boolean reserved) {
        mReserved = reserved;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }
}
