/*
 * Turns one review object from a JSON response into an immutable record. Scalar fields are read
 * with JSONUtil.get, two dates are parsed with the pattern yyyy/MM/dd, and the nested category
 * array becomes a list of EvaluationDetailCategory objects. Those objects are built through a
 * reflectively found constructor. All parsing happens in the constructor, so a bad date or a
 * wrongly typed value fails the whole object. The title and body getters turn "<BR>" markers into
 * newlines on each call and leave the stored text as it is.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EvaluationDetail {

    /**
     * Looked up once, when the class is initialised; if EvaluationDetailCategory had no public
     * JSONObject constructor, initialising this class would fail.
     */
    private static final Constructor<EvaluationDetailCategory> EVALUATION_DETAIL_CATEGORY_CONSTRUCTOR = JSONUtil
            .getConstructor(EvaluationDetailCategory.class);

    private final String siteCd;
    private final String id;
    private final String title;
    private final String author;
    private final String rating;
    private final List<EvaluationDetailCategory> categoryList;
    private final Number usefulCount;
    private final Date createdAt;
    private final Date traveledAt;
    private final String body;

    public EvaluationDetail(final JSONObject jsonObject) {
        // A missing key gives null; a value of another JSON type fails with ClassCastException
        // when it is assigned to the String field.
        this.siteCd = JSONUtil.get(jsonObject, "evaluation_detail_site_cd");
        this.id = JSONUtil.get(jsonObject, "evaluation_detail_id");
        this.title = JSONUtil.get(jsonObject, "evaluation_detail_title");
        this.author = JSONUtil.get(jsonObject, "evaluation_detail_author");
        this.rating = JSONUtil.get(jsonObject, "evaluation_detail_rating");
        // Gives null rather than an empty list when the key is absent; otherwise the list is
        // unmodifiable.
        this.categoryList = JSONUtil.toList(jsonObject, "evaluation_detail_category",
                EVALUATION_DETAIL_CATEGORY_CONSTRUCTOR);
        this.usefulCount = JSONUtil.get(jsonObject, "evaluation_detail_useful_count");
        // A missing or empty value gives null, but text that does not match the pattern throws
        // IllegalArgumentException out of this constructor.
        this.createdAt = JSONUtil.toDate(jsonObject, "evaluation_detail_created_at", "yyyy/MM/dd");
        this.traveledAt = JSONUtil.toDate(jsonObject, "evaluation_detail_traveled_at", "yyyy/MM/dd");
        this.body = JSONUtil.get(jsonObject, "evaluation_detail_body");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // Object.toString supplies the class name and identity hash; the entries that follow have
        // no separators between them.
        buf.append(super.toString()).append("{");
        buf.append("evaluation_detail_site_cd=").append(this.siteCd);
        buf.append("evaluation_detail_id=").append(this.id);
        buf.append("evaluation_detail_title=").append(this.title);
        buf.append("evaluation_detail_author=").append(this.author);
        buf.append("evaluation_detail_rating=").append(this.rating);
        buf.append("evaluation_detail_category=").append(this.categoryList);
        buf.append("evaluation_detail_useful_count=").append(this.usefulCount);
        buf.append("evaluation_detail_created_at=").append(this.createdAt);
        buf.append("evaluation_detail_traveled_at=").append(this.traveledAt);
        buf.append("evaluation_detail_body=").append(this.body);
        buf.append("}");
        return buf.toString();
    }

    public String getSiteCd() {
        return this.siteCd;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        // Only the exact upper-case "<BR>" is replaced, so a lower-case "<br>" stays in the
        // returned text.
        return this.title == null ? null : this.title.replace("<BR>", "\n");
    }

    public String getAuthor() {
        return this.author;
    }

    public String getRating() {
        return this.rating;
    }

    public List<EvaluationDetailCategory> getCategoryList() {
        return this.categoryList;
    }

    public Number getUsefulCount() {
        return this.usefulCount;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getTraveledAt() {
        return this.traveledAt;
    }

    public String getBody() {
        // Same conversion as getTitle, done on every call, not stored.
        return this.body == null ? null : this.body.replace("<BR>", "\n");
    }
}
