/*
 * Summarises the evaluations of a hotel: total, count and review count kept as raw strings, plus a
 * list of EvaluationDetail objects parsed from the nested array. Everything is read once in the
 * constructor and held in final fields.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

public class EvaluationInfo {

    /**
     * Resolved once, at class initialisation, through JSONUtil so that every instance reuses the
     * same reflective constructor.
     */
    private static final Constructor<EvaluationDetail> EVALUATION_DETAIL_CONSTRUCTOR = JSONUtil
            .getConstructor(EvaluationDetail.class);

    private final String total;
    private final List<EvaluationDetail> detailList;
    private final String count;
    private final String reviewCount;

    public EvaluationInfo(final JSONObject jsonObject) {
        this.total = JSONUtil.get(jsonObject, "evaluation_total");
        // An absent key gives a null list; each element must be a JSON object, and a failure
        // inside an EvaluationDetail constructor comes back wrapped in IllegalArgumentException.
        this.detailList = JSONUtil.toList(jsonObject, "evaluation_detail", EVALUATION_DETAIL_CONSTRUCTOR);
        this.count = JSONUtil.get(jsonObject, "evaluation_count");
        this.reviewCount = JSONUtil.get(jsonObject, "review_count");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("evaluation_total=").append(this.total);
        buf.append("evaluation_detail=").append(this.detailList);
        buf.append("evaluation_count=").append(this.count);
        buf.append("review_count=").append(this.reviewCount);
        buf.append("}");
        return buf.toString();
    }

    public String getTotal() {
        return this.total;
    }

    public String getCount() {
        return this.count;
    }

    public String getReviewCount() {
        return this.reviewCount;
    }

    public List<EvaluationDetail> getDetailList() {
        return this.detailList;
    }
}
