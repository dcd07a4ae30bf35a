/*
 * Holds one distance choice read from a property-list map: a meter value, a display name and a
 * flag marking the default entry. Values are read with PlistUtil.get once, in the constructor, and
 * never change.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.Map;

public class LocationCoverInfo {

    private final Number meter;
    private final String name;
    private final boolean isDefault;

    @SuppressWarnings("unchecked")
    public LocationCoverInfo(final Map<String, Object> plist) {
        // A meter entry that is not numeric throws ClassCastException; an absent one leaves the
        // field null.
        this.meter = (Number) PlistUtil.get(plist, "meter");
        this.name = (String) PlistUtil.get(plist, "name");
        // Only a default key holding true marks the default entry.
        this.isDefault = Boolean.TRUE.equals(PlistUtil.get(plist, "default"));
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("meter=").append(this.meter);
        buf.append(",name=").append(this.name);
        buf.append("}");
        return buf.toString();
    }

    public Number getMeter() {
        return this.meter;
    }

    public String getName() {
        return this.name;
    }

    public boolean isDefault() {
        return this.isDefault;
    }
}
