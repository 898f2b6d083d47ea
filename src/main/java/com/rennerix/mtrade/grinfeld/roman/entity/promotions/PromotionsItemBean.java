/*
 * Maps the detailed JSON for a single promotion through Gson. The top level holds one Data object
 * under "data", and Data links to the nested types for start and close dates, city, photo, bonuses
 * with their products, activities, and exception entries naming clients. Each class is a
 * non-static inner class with only fields, getters and setters, so nothing here computes or shares
 * state, and values stay exactly as Gson writes them. Keys missing from the JSON leave fields
 * null, including the lists that Data explicitly initializes to null.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromotionsItemBean {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * A date object split into a text date, a timezone name and a numeric timezone type. The date
     * stays a String, so any parsing into a time value is left to the caller, who must combine it
     * with the timezone fields.
     */
    public class StartAt {

        @SerializedName("date")
        @Expose
        private String date;
        @SerializedName("timezone")
        @Expose
        private String timezone;
        /**
         * Integer rather than int, so a missing "timezone_type" key stays null instead of reading
         * as 0.
         */
        @SerializedName("timezone_type")
        @Expose
        private Integer timezoneType;

        public String getDate() {
            return date;
        }

        public String getTimezone() {
            return timezone;
        }

        public Integer getTimezoneType() {
            return timezoneType;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setTimezoneType(Integer timezoneType) {
            this.timezoneType = timezoneType;
        }

    }

    /**
     * An image reference made of domain, path_url and url strings plus a numeric id. No URL is
     * assembled from the parts here, so callers choose which string to use. Cover and Cover_
     * repeat the same four keys as separate types.
     */
    public class Photo {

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

    /**
     * A product nested inside a Bonuse. It has the same keys as DatumProduct, but its cover
     * resolves to this class's Cover, not PromotionsItemBeanProducts.Cover, so the two cannot be
     * assigned to each other.
     */
    public class Product {

        @SerializedName("cover")
        @Expose
        private Cover cover;
        @SerializedName("id")
        @Expose
        private Integer id;
        /**
         * origin_id is kept as a String while id is an Integer, so the two identifiers have
         * different types and cannot be compared directly.
         */
        @SerializedName("origin_id")
        @Expose
        private String originId;
        @SerializedName("title")
        @Expose
        private String title;

        public Cover getCover() {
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

        public void setCover(Cover cover) {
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

    /**
     * The root promotion object found under "data". The boxed Boolean fields isStm and
     * onlyRequired have three values, true, false, or null when absent, and unboxing a null one
     * into boolean throws NullPointerException.
     */
    public class Data {

        /**
         * Elements are this file's inner Bonuse type, which is a different class from the Bonuse
         * that PromotionItem builds from database rows.
         */
        @SerializedName("bonuses")
        @Expose
        private List<Bonuse> bonuses = null;
        @SerializedName("city")
        @Expose
        private City city;
        @SerializedName("close_at")
        @Expose
        private CloseAt closeAt;
        @SerializedName("counts")
        @Expose
        private Integer counts;
        /**
         * cover is a plain String here, while photo is the structured Photo object with separate
         * domain and path parts.
         */
        @SerializedName("cover")
        @Expose
        private String cover;
        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("is_stm")
        @Expose
        private Boolean isStm;
        @SerializedName("only_required")
        @Expose
        private Boolean onlyRequired;
        @SerializedName("photo")
        @Expose
        private Photo photo;
        @SerializedName("quantum")
        @Expose
        private String quantum;
        /**
         * Declared as List<Object>, so Gson fills it with generic values: JSON objects arrive as
         * maps and numbers as Double, and callers must cast each element.
         */
        @SerializedName("required")
        @Expose
        private List<Object> required = null;
        @SerializedName("start_at")
        @Expose
        private StartAt startAt;
        @SerializedName("text")
        @Expose
        private String text;
        @SerializedName("title")
        @Expose
        private String title;
        /**
         * type is free text; no set of allowed values is checked during binding.
         */
        @SerializedName("type")
        @Expose
        private String type;
        @SerializedName("activities")
        @Expose
        private List<Activity> activities = null;
        /**
         * Inside this file the name Exception resolves to the inner class below rather than
         * java.lang.Exception, because the inner declaration shadows it, so elements carry a
         * client and an id.
         */
        @SerializedName("exceptions")
        @Expose
        private List<Exception> exceptions = null;

        public List<Activity> getActivities() {
            return activities;
        }

        public List<Bonuse> getBonuses() {
            return bonuses;
        }

        public City getCity() {
            return city;
        }

        public CloseAt getCloseAt() {
            return closeAt;
        }

        public Integer getCounts() {
            return counts;
        }

        public String getCover() {
            return cover;
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }

        public Integer getId() {
            return id;
        }

        public Boolean getIsStm() {
            return isStm;
        }

        public Boolean getOnlyRequired() {
            return onlyRequired;
        }

        public Photo getPhoto() {
            return photo;
        }

        public String getQuantum() {
            return quantum;
        }

        public List<Object> getRequired() {
            return required;
        }

        public StartAt getStartAt() {
            return startAt;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public void setActivities(List<Activity> activities) {
            this.activities = activities;
        }

        public void setBonuses(List<Bonuse> bonuses) {
            this.bonuses = bonuses;
        }

        public void setCity(City city) {
            this.city = city;
        }

        public void setCloseAt(CloseAt closeAt) {
            this.closeAt = closeAt;
        }

        public void setCounts(Integer counts) {
            this.counts = counts;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public void setExceptions(List<Exception> exceptions) {
            this.exceptions = exceptions;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setIsStm(Boolean isStm) {
            this.isStm = isStm;
        }

        public void setOnlyRequired(Boolean onlyRequired) {
            this.onlyRequired = onlyRequired;
        }

        public void setPhoto(Photo photo) {
            this.photo = photo;
        }

        public void setQuantum(String quantum) {
            this.quantum = quantum;
        }

        public void setRequired(List<Object> required) {
            this.required = required;
        }

        public void setStartAt(StartAt startAt) {
            this.startAt = startAt;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

    }

    /**
     * An id and name pair; Data holds a list of these under "activities".
     */
    public class Activity {

        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * One bonus entry: counts and quantum describe the amount, and product carries the nested
     * Product with its own cover. counts is an Integer that stays null when the key is absent.
     */
    public class Bonuse {

        @SerializedName("counts")
        @Expose
        private Integer counts;
        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("product")
        @Expose
        private Product product;
        @SerializedName("quantum")
        @Expose
        private String quantum;

        public Integer getCounts() {
            return counts;
        }

        public Integer getId() {
            return id;
        }

        public Product getProduct() {
            return product;
        }

        public String getQuantum() {
            return quantum;
        }

        public void setCounts(Integer counts) {
            this.counts = counts;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public void setQuantum(String quantum) {
            this.quantum = quantum;
        }

    }

    /**
     * The id, initial and name of the city attached to the promotion; initial is kept as a String.
     */
    public class City {

        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("initial")
        @Expose
        private String initial;
        @SerializedName("name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getInitial() {
            return initial;
        }

        public String getName() {
            return name;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setInitial(String initial) {
            this.initial = initial;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Same keys and types as StartAt, filled the same way; the two stay separate classes because
     * each Data field names its own type.
     */
    public class CloseAt {

        @SerializedName("date")
        @Expose
        private String date;
        @SerializedName("timezone")
        @Expose
        private String timezone;
        @SerializedName("timezone_type")
        @Expose
        private Integer timezoneType;

        public String getDate() {
            return date;
        }

        public String getTimezone() {
            return timezone;
        }

        public Integer getTimezoneType() {
            return timezoneType;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setTimezoneType(Integer timezoneType) {
            this.timezoneType = timezoneType;
        }

    }

    /**
     * Referenced by Product's cover field; it has the same keys as Photo, but Gson binds each
     * class separately.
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

    /**
     * Although it extends Throwable, in this file it is only used as a list element holding a
     * client and an id and is never thrown.
     */
    public class Exception extends Throwable {

        @SerializedName("client")
        @Expose
        private Client client;
        @SerializedName("id")
        @Expose
        private Integer id;

        public Client getClient() {
            return client;
        }

        public Integer getId() {
            return id;
        }

        public void setClient(Client client) {
            this.client = client;
        }

        public void setId(Integer id) {
            this.id = id;
        }

    }

    /**
     * The code, id and name of one client, held by an Exception entry.
     */
    public class Client {

        @SerializedName("code")
        @Expose
        private String code;
        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("name")
        @Expose
        private String name;

        public String getCode() {
            return code;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Same fields and JSON keys as Cover and Photo, declared as its own type.
     */
    public class Cover_ {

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
