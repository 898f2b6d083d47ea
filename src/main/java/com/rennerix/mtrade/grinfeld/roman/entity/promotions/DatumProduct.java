/*
 * Holds one product entry that Gson binds from JSON, filling each field from the key in its
 * @SerializedName and leaving it null when that key is missing. PromotionsItemBeanProducts lists
 * these entries in its data field, and their cover uses the Cover type nested in that class.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DatumProduct {

    /**
     * Cover is a non-static inner class of PromotionsItemBeanProducts, so it is named through its
     * outer class here.
     */
    @SerializedName("cover")
    @Expose
    private PromotionsItemBeanProducts.Cover cover;
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("origin_id")
    @Expose
    private String originId;
    @SerializedName("title")
    @Expose
    private String title;

    public PromotionsItemBeanProducts.Cover getCover() {
        return cover;
    }

    public Integer getId() {
        return id;
    }

    public String getOriginId() {
        return originId;
    }

    public String getTitle() {
        return title;
    }

    public void setCover(PromotionsItemBeanProducts.Cover cover) {
        this.cover = cover;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
