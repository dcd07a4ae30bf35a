/*
 * Immutable base holding a numeric id and a name, filled either from a JSON object through
 * JSONUtil.get or directly through the second constructor.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * Numeric id and name shared by room type, meal condition and kodawari entries.
 */
public abstract class IdNamePair {

    /**
     * Any Number subtype can arrive here, so two ids of equal value can still differ under equals
     * when their boxed types differ.
     */
    private final Number id;
    private final String name;

    /**
     * Subclasses keep a public constructor with this signature, because JSONUtil.getConstructor
     * finds theirs by reflection. The id stays the parser's Number.
     */
    protected IdNamePair(final JSONObject jsonObject) {
        this.id = JSONUtil.get(jsonObject, "id");
        this.name = JSONUtil.get(jsonObject, "name");
    }

    /**
     * Builds an entry without JSON; neither value is checked, so either may be null.
     */
    protected IdNamePair(final Number id, final String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("id=").append(this.id);
        buf.append(",name=").append(this.name);
        buf.append("}");
        return buf.toString();
    }

    public Number getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
