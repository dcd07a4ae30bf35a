/*
 * Concrete CodeNamePair for booking sites, with the public JSONObject constructor that reflection
 * looks for.
 */
package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * A booking site: code (e.g. "KNT") and display name. Adds nothing to CodeNamePair.
 */
public class SiteInfo extends CodeNamePair {

    public SiteInfo(final JSONObject jsonObject) {
        super(jsonObject);
    }
}
