/*
 * Holds the current region, prefecture and area choice, the level being picked, and whether the
 * prefecture link is enabled. AreaActivity and its map fragments share one instance by reference.
 * setRegion and setPrefecture clear the levels below the one they set.
 */
package jp.ne.calmebex.travel.hotel.sub;

import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;

// 地区選択データを保持するクラス
public class AreaSelectingData {
    // Intentのキー値
    public static final String EXTRA_KEY_AREASELECTING_DATA = AreaSelectingData.class.getName();

    /**
     * AreaActivity compares these string codes with equals when it chooses which map to show.
     */
    public static final String AREASELECTING_REGION = "0"; // 地方選択の状態
    public static final String AREASELECTING_PREFECTURE = "1"; // 都道府県選択の状態
    public static final String AREASELECTING_AREA = "2"; // エリア選択の状態

    private RegionInfo region = null; // 地方データ
    private PrefectureInfo prefecture = null; // 都道府県データ
    private AreaInfo area = null; // エリアデータ

    /**
     * A new instance starts at the region level, which AreaActivity.reflash treats like any other
     * type except prefecture.
     */
    private String areaSelectingType = AREASELECTING_REGION; // 現在の選択状態
    private boolean isPrefLink = true; // 都道府県リンクの有効/無効

    // 地方データを取得
    public RegionInfo getRegion() {
        return region;
    }
    // 都道府県データを取得
    public PrefectureInfo getPrefecture() {
        return prefecture;
    }
    // 地区データを取得
    public AreaInfo getArea() {
        return area;
    }
    // 都道府県リンク有効/無効を取得
    public boolean isPrefLink() {
        return isPrefLink;
    }
    // 現在の選択状態を取得
    public String getAreaSelectingType() {
        return areaSelectingType;
    }
    // 地方データを設定し、都道府県以下を初期化
    public void setRegion(RegionInfo region) {
        this.region = region;
        prefecture = null;
        area = null;
        // Choosing a region moves to the prefecture level and enables the link again.
        this.areaSelectingType = AREASELECTING_PREFECTURE;
        isPrefLink = true;
    }
    // 都道府県データを設定し、地区データを初期化
    public void setPrefecture(RegionInfo region, PrefectureInfo prefecture, String areaSelectingType, boolean isPrefLink) {
        this.region = region;
        this.prefecture = prefecture;
        // The area is always cleared, even when the same prefecture is set again, as
        // AreaActivity.toPrefecture does.
        this.area = null;
        this.areaSelectingType = areaSelectingType;
        this.isPrefLink = isPrefLink;
    }
    // 地区データを設定
    public void setArea(AreaInfo area) {
        // The selection type does not change here, and null means the whole prefecture.
        this.area = area;
    }
    // データを初期化
    public void clear() {
        // Resets the data and the link flag, while areaSelectingType keeps its current value.
        region = null;
        prefecture = null;
        area = null;
        isPrefLink = true;
    }
}
