/*
 * Carries one promotion announcement. id, title, text and cover are exposed to Gson under their
 * own keys, while videoUrl, checked and read have no @SerializedName and are set only through the
 * constructor or the two setters. The four server fields are read-only after construction; checked
 * and read are the only state that changes.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One promotion announcement in a PromotionsBean page. checked (selected in the list) and read
 * (opened by the user) are kept on the device only.
 */
public class Datum {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("cover")
    @Expose
    private String cover;
    /**
     * The time stamp stored with the promotion on the device.
     */
    private String videoUrl;
    private boolean checked;
    private boolean read;

    /**
     * The constructor takes every field in declaration order, including the three device-side
     * ones. videoUrl has no getter, so it is only held by this object.
     */
    public Datum(int id, String title, String text, String cover, String videoUrl, boolean checked, boolean read) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.cover = cover;
        this.videoUrl = videoUrl;
        this.checked = checked;
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCover() {
        return cover;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
