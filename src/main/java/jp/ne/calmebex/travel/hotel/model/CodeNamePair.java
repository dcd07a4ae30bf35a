/*
 * Immutable base whose protected constructor reads the code, name and colour keys from one JSON
 * object through JSONUtil.get. Subclasses only forward the object, and the getters return the
 * stored values unchanged, null included.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * Code, name and map colour shared by region, prefecture, area and site entries. The colour is an
 * uppercase ARGB hex string without '#', or null when the entry has none.
 */
public abstract class CodeNamePair {

    private final String code;
    private final String name;
    private final String color;

    /**
     * Subclasses keep a public constructor with this signature, because JSONUtil.getConstructor
     * finds theirs by reflection. Absent keys give null fields.
     */
    protected CodeNamePair(final JSONObject jsonObject) {
        this.code = JSONUtil.get(jsonObject, "code");
        this.name = JSONUtil.get(jsonObject, "name");
        this.color = JSONUtil.get(jsonObject, "color");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // Object's toString gives the runtime class name and identity hash, so a subclass shows
        // its own name ahead of the fields.
        buf.append(super.toString()).append("{");
        buf.append("code=").append(this.code);
        buf.append(",name=").append(this.name);
        buf.append(",color=").append(this.color);
        buf.append("}");
        return buf.toString();
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getColor() {
        return this.color;
    }
}
