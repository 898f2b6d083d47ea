/*
 * Holds one promotion bonus as Gson reads and writes it: each field is exposed under its own
 * snake_case key. The constructor sets all three fields, and only origin_id can be read back
 * through a getter.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A bonus of a stored promotion (row of PromotionBonuses): the bonus goods code, its quantum and
 * count.
 */
public class Bonuse {

    @SerializedName("origin_id")
    @Expose
    private String origin_id;
    @SerializedName("quantum")
    @Expose
    private String quantum;
    @SerializedName("counts")
    @Expose
    private int counts;

    public Bonuse(String origin_id, String quantum, int counts) {
        this.origin_id = origin_id;
        this.quantum = quantum;
        this.counts = counts;
    }

    public String getOrigin_id() {
        return origin_id;
    }
}
