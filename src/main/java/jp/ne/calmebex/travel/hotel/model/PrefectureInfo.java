package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * 都道府県情報のデータです。
 */
public class PrefectureInfo extends CodeNamePair {
    /**
     * コンストラクタです。
     *
     * @param jsonObject  コードと名前の組み合わせが示された JSONObject
     */
    public PrefectureInfo(JSONObject jsonObject) {
        // All parsing is done by CodeNamePair. This type adds only its own name.
        super(jsonObject);
    }
}
