/*
 * Code and name of one theme, read from JSON through JSONUtil.get or set directly through the
 * second constructor.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * One theme of a selection category. Its code is sent as the sc parameter; a null code stands for
 * "no preference".
 */
public class SelectionPlanInfo {

    private final String code;
    private final String name;

    /**
     * Must stay public with this exact signature, because SelectionCategoryInfo finds it by
     * reflection.
     */
    public SelectionPlanInfo(final JSONObject jsonObject) {
        this.code = JSONUtil.get(jsonObject, "code");
        this.name = JSONUtil.get(jsonObject, "name");
    }

    /**
     * Builds an entry that is not read from the answer, such as a "no preference" choice with a
     * null code.
     */
    public SelectionPlanInfo(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("code=").append(this.code);
        buf.append(",name=").append(this.name);
        buf.append("}");
        return buf.toString();
    }

    /**
     * May be null, so compare it with a null-aware check before sending it.
     */
    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
