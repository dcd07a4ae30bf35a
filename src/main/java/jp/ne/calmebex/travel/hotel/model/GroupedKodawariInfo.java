/*
 * Reads key, value and name from one JSON object; isHotel and isPlan classify the entry by
 * comparing its key with the two fixed strings.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * One kodawari entry of a display group. The key is the query parameter it belongs to: "ha" for a
 * hotel condition, "pa" for a plan condition.
 */
public class GroupedKodawariInfo {

    private static final String KEY_HOTEL = "ha";
    private static final String KEY_PLAN = "pa";

    private final String key;
    /**
     * Kept as Number so any numeric JSON value fits. Compare it through intValue() or a similar
     * method, because equals also compares the boxed type.
     */
    private final Number value;
    private final String name;

    /**
     * Must stay public with this exact signature, because JSONUtil.getConstructor finds it by
     * reflection. Absent keys give null fields.
     */
    public GroupedKodawariInfo(final JSONObject jsonObject) {
        this.key = JSONUtil.get(jsonObject, "key");
        this.value = JSONUtil.get(jsonObject, "value");
        this.name = JSONUtil.get(jsonObject, "name");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("key=").append(this.key);
        buf.append(",value=").append(this.value);
        buf.append(",name=").append(this.name);
        buf.append("}");
        return buf.toString();
    }

    public String getKey() {
        return this.key;
    }

    public Number getValue() {
        return this.value;
    }

    public String getName() {
        return this.name;
    }

    /**
     * equals is called on the constant, so a null key gives false; a key that matches neither
     * string makes both methods false.
     */
    public boolean isHotel() {
        return KEY_HOTEL.equals(this.key);
    }

    public boolean isPlan() {
        return KEY_PLAN.equals(this.key);
    }
}
