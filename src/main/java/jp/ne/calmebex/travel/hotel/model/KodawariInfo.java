package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * Adds nothing to IdNamePair and passes its JSON object unchanged to that constructor.
 */
public class KodawariInfo extends IdNamePair {

    public KodawariInfo(final JSONObject jsonObject) {
        super(jsonObject);
    }
}
