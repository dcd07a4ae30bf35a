package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * 地域情報のデータです。
 */
public class RegionInfo extends CodeNamePair {
    /**
     * コンストラクタです。
     *
     * @param jsonObject  コードと名前の組み合わせが示された JSONObject
     */
    public RegionInfo(JSONObject jsonObject) {
        // All parsing is done by CodeNamePair. This type adds only its own name.
        super(jsonObject);
    }
}
