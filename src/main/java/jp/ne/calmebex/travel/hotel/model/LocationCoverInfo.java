package jp.ne.calmebex.travel.hotel.model;

import java.util.Map;

/**
 * Built from a plist map, not from JSON like the other models.
 */
public class LocationCoverInfo {

    private final Number meter;
    private final String name;
    private final boolean isDefault;

    @SuppressWarnings("unchecked")
    public LocationCoverInfo(final Map<String, Object> plist) {
        this.meter = (Number) PlistUtil.get(plist, "meter");
        this.name = (String) PlistUtil.get(plist, "name");
        // Only a null result for default clears isDefault; the value itself is never inspected.
        this.isDefault = PlistUtil.get(plist, "default") != null;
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
