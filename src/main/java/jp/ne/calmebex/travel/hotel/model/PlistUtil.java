package jp.ne.calmebex.travel.hotel.model;

import java.util.Map;

/**
 * 各値を plist から取得するためのユーティリティです。
 */
public class PlistUtil {
    /**
     * 指定された名前を持つ値を plist のデータから取得します（データが存在しない場合は null を返却）。
     *
     * @param plistDictionary  各フィールドの値を示す plist のデータ（NSDictionary）
     * @param name  名前
     * @return 指定された名前を持つ値（存在しない場合は null）
     */
    public static <T> T get(Map<String, Object> plistDictionary, String name) {
        // plistDictionary must not be null. A name not in the map yields null.
        return to(plistDictionary.get(name));
    }

    /**
     * 指定された plist の値を他の型に変換します。
     *
     * @param plistObject  plist の値（NSNumber、NSString、NSArray、NSDictionary など）
     * @return 変更後の値
     */
    @SuppressWarnings("unchecked")
    public static <T> T to(Object plistObject) {
        // Unchecked cast with no conversion. A wrong target type fails with ClassCastException
        // only where the caller uses the result, for example when a number entry is assigned to a
        // String.
        return (T) plistObject;
    }
}
