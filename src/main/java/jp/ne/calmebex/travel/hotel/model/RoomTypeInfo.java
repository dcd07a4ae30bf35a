package jp.ne.calmebex.travel.hotel.model;

import org.json.JSONObject;

/**
 * 部屋タイプ情報のデータです。
 */
public class RoomTypeInfo extends IdNamePair {
    /**
     * コンストラクタです。
     *
     * @param jsonObject  ID と名前の組み合わせが示された JSONObject
     */
    public RoomTypeInfo(JSONObject jsonObject) {
        super(jsonObject);
    }


    /**
     * コンストラクタです。
     *
     * @param id  ID
     * @param name  名前
     */
    public RoomTypeInfo(Number id, String name) {
        // Builds the same pair from values in code rather than from JSON.
        super(id, name);
    }
}
