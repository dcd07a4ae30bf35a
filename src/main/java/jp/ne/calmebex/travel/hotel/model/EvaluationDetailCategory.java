/*
 * Holds one rating category of a review as five immutable strings read from a JSON object.
 * EvaluationDetail creates these through their JSONObject constructor, one per element of its
 * category array.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

public class EvaluationDetailCategory {

    private final String evaluationClass;
    private final String siteCode;
    private final String detailId;
    private final String name;
    private final String value;

    /**
     * Each missing key leaves its field null; a non-string value fails with ClassCastException
     * when it is assigned.
     */
    public EvaluationDetailCategory(final JSONObject jsonObject) {
        this.evaluationClass = JSONUtil.get(jsonObject, "evaluation_class");
        this.siteCode = JSONUtil.get(jsonObject, "site_code");
        this.detailId = JSONUtil.get(jsonObject, "evaluation_detail_id");
        this.name = JSONUtil.get(jsonObject, "evaluation_name");
        this.value = JSONUtil.get(jsonObject, "evaluation_value");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // The key=value entries are joined with no separator between them.
        buf.append(super.toString()).append("{");
        buf.append("evaluation_class=").append(this.evaluationClass);
        buf.append("site_code=").append(this.siteCode);
        buf.append("evaluation_detail_id=").append(this.detailId);
        buf.append("evaluation_name=").append(this.name);
        buf.append("evaluation_value=").append(this.value);
        buf.append("}");
        return buf.toString();
    }

    public String getEvaluationClass() {
        return this.evaluationClass;
    }

    public String getSiteCode() {
        return this.siteCode;
    }

    public String getDetailId() {
        return this.detailId;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
