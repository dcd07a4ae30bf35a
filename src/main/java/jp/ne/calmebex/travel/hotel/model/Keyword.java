/*
 * Mutable pair of search text and KeywordMode, compared by value. Two keywords are equal only when
 * both fields are set and match, and hashCode is built from the same two fields so that equal
 * keywords land in the same hash bucket.
 */
package jp.ne.calmebex.travel.hotel.model;

import jp.ne.calmebex.travel.hotel.enums.KeywordMode;

public class Keyword {

    // キーワード
    private String text = null;
    // モード(ALL/HOTEL/PLAN)
    private KeywordMode mode = null;

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("text=").append(this.text);
        buf.append(",mode=").append(this.mode);
        buf.append("}");
        return buf.toString();
    }

    public String getText() {
        return this.text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public KeywordMode getMode() {
        return this.mode;
    }

    public void setMode(final KeywordMode mode) {
        this.mode = mode;
    }

    @Override
    public boolean equals(final Object o) {
        // Example: text "spa" with mode HOTEL does not equal "spa" with PLAN; both fields must
        // match.
        if (o instanceof Keyword) {
            String oText = ((Keyword) o).getText();
            KeywordMode oMode = ((Keyword) o).getMode();
            // The null checks on the other object mean that a keyword with null text or mode
            // equals nothing, not even itself.
            if (oText != null && oMode != null && oText.equals(this.text)
                    && oMode.equals(this.mode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // built from the fields compared in equals
        return (this.text == null ? 0 : this.text.hashCode()) * 31
                + (this.mode == null ? 0 : this.mode.hashCode());
    }
}
