/*
 * Adds nothing to CodeNamePair and passes its JSON object straight to that constructor.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

public class AreaInfo extends CodeNamePair {

    public AreaInfo(final JSONObject jsonObject) {
        super(jsonObject);
    }

}
