/*
 * IdNamePair built either from a JSON object or from an explicit id and name, both passed straight
 * through.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

public class MealConditionInfo extends IdNamePair {

    public MealConditionInfo(final JSONObject jsonObject) {
        super(jsonObject);
    }

    public MealConditionInfo(final Number id, final String name) {
        super(id, name);
    }
}
