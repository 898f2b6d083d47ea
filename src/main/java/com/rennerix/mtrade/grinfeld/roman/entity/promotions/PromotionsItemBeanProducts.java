/*
 * Wraps a list of product entries together with paging metadata: Gson fills data with DatumProduct
 * objects and meta with the shared Meta type. Cover is nested here and referenced by DatumProduct,
 * so code outside this class names it as PromotionsItemBeanProducts.Cover.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromotionsItemBeanProducts {

    @SerializedName("data")
    @Expose
    private List<DatumProduct> data = null;
    @SerializedName("meta")
    @Expose
    private Meta meta;

    public List<DatumProduct> getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setData(List<DatumProduct> data) {
        this.data = data;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * A non-static inner class holding the domain, id, path_url and url of a cover. The same key
     * set appears in PromotionsItemBean.Cover, yet the two classes are not interchangeable.
     */
    public class Cover {

        @SerializedName("domain")
        @Expose
        private String domain;
        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("path_url")
        @Expose
        private String pathUrl;
        @SerializedName("url")
        @Expose
        private String url;

        public String getDomain() {
            return domain;
        }

        public Integer getId() {
            return id;
        }

        public String getPathUrl() {
            return pathUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setPathUrl(String pathUrl) {
            this.pathUrl = pathUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

}
