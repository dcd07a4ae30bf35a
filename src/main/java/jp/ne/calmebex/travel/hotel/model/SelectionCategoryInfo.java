/*
 * Built from one category object of the selection answer. The scalar fields come from
 * JSONUtil.get, and the plans array is turned into SelectionPlanInfo entries through the
 * constructor held in the static field. That constructor is looked up once, when the class is
 * initialized, and every instance shares it.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

/**
 * One theme category of the selection search, with the plans (themes) it offers. image_url may be
 * absent, and then the image comes from the local master data or a fallback.
 */
public class SelectionCategoryInfo {

    /** SelectionPlanInfo のコンストラクタ */
    private static final Constructor<SelectionPlanInfo> SELECTION_PLAN_INFO_CONSTRUCTOR = JSONUtil.getConstructor(SelectionPlanInfo.class);

    /**
     * A String here, unlike the Number ids of IdNamePair.
     */
    private final String id;
    private final String name;
    private final String imageURL;
    private final List<SelectionPlanInfo> plans;

    /**
     * Must stay public with this exact signature, because SelectionInfo finds it by reflection.
     * An absent plans array gives null, not an empty list.
     */
    public SelectionCategoryInfo(final JSONObject jsonObject) {
        this.id = JSONUtil.get(jsonObject, "id");
        this.name = JSONUtil.get(jsonObject, "name");
        this.imageURL = JSONUtil.get(jsonObject, "image_url");
        // Each element of plans goes through SelectionPlanInfo(JSONObject); callers of getPlans
        // must handle the null that a missing array gives.
        this.plans = JSONUtil.toList(jsonObject, "plans", SELECTION_PLAN_INFO_CONSTRUCTOR);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("id=").append(this.id);
        buf.append(",name=").append(this.name);
        buf.append(",imageURL=").append(this.imageURL);
        // The list prints through each SelectionPlanInfo's own toString.
        buf.append(",plans=").append(this.plans);
        buf.append("}");
        return buf.toString();
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    public List<SelectionPlanInfo> getPlans() {
        return this.plans;
    }
}
