/*
 * Shows the areas of one prefecture on a map, taking the region, prefecture and area from the
 * AreaSelectingData owned by the parent AreaActivity. A region link above the map returns to the
 * prefecture map through toPrefecture, but only while the prefecture link is enabled. The area
 * text shows the prefecture name underlined while an area is selected; tapping it clears the area
 * back to "whole prefecture". setToArea turns a map colour into an AreaInfo and writes it into the
 * shared selection, which searchHotels later reads.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.customview.AreaMapView;
import jp.ne.calmebex.travel.hotel.customview.MapMoveListener;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;

// エリアマップを表示するFragmentクラス
// AreaActivityが親Activityです
public class AreaMapFragment extends Fragment implements MapMoveListener {

    /**
     * Set by casting getActivity, so this fragment must be hosted by AreaActivity.
     */
    private AreaActivity areaActivity = null; // 親Activity
    private AreaMapView areaeMap = null; // 地区マップ
    /**
     * The same instance the activity holds, so changes made here are seen by the activity's
     * searchHotels.
     */
    private AreaSelectingData selectingData = null; // 選択中の地域データ
    private TextView areaText; // 地区名
    private PrefectureInfo prefInfo = null; // 都道府県セットの現データ
    private AreaInfo areaInfo = null; // 地区リンクの現データ
    /**
     * True only while an area is selected and shown as a link; the clear handler acts only when it
     * is set.
     */
    private boolean isAreafLink = false; // 地区リンクの状態
    /**
     * Reset to false on every onResume.
     */
    private boolean isTapCheck = false; // タップ判定の状態

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 起動時処理
        areaActivity = (AreaActivity)getActivity();
        selectingData = areaActivity.getSelectingData();
        RegionInfo regionInfo = selectingData.getRegion(); // 地方データの取得
        prefInfo = selectingData.getPrefecture(); // 都道府県データの取得
        areaInfo = selectingData.getArea(); // 地区データの取得
        // fragmentのレイアウト設定
        View mapFragmentView = inflater.inflate(R.layout.sub_area_map, container, false);
        // マップの設定
        areaeMap = (AreaMapView)mapFragmentView.findViewById(R.id.area_map);
        areaeMap.setMapMoveListener(this);
        // prefInfo is used without a null check, so a prefecture must already be selected when
        // this view is created.
        areaeMap.areaLoadImage(prefInfo.getCode());
        areaeMap.setDefaultScale();

        // 都道府県セットのリンク設定
        TextView prefText = (TextView) mapFragmentView.findViewById(R.id.area_pref_text);
        SpannableString spannableString = new SpannableString(regionInfo.getName() + "エリア");
        // When the prefecture link is disabled, the region name is drawn in black without an
        // underline, and the click handler below does nothing.
        if(selectingData.isPrefLink()) {
            prefText.setTextColor(Color.BLUE);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        } else {
            prefText.setTextColor(Color.BLACK);
        }
        prefText.setText(spannableString);
        prefText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(selectingData.isPrefLink()) {
                    // The map is released before the activity removes this fragment.
                    onLowMemory();
                    areaActivity.toPrefecture(); // 都道府県セット画面の呼び出し
                }
            }
        });

        // 地区リンクの設定
        areaText = (TextView) mapFragmentView.findViewById(R.id.area_area_text);
        areaText.setVisibility(View.VISIBLE);
        // An area was already chosen, so the link is restored and that area's colour is
        // highlighted.
        if(areaInfo != null) {
            SpannableString spannableString2 = null;
            if(prefInfo != null) {
                areaText.setTextColor(Color.BLUE);
                spannableString2 = new SpannableString(prefInfo.getName());
                spannableString2.setSpan(new UnderlineSpan(), 0, spannableString2.length(), 0);
                isAreafLink = true;
            } else {
                areaText.setTextColor(Color.BLACK);
                isAreafLink = false;
            }
            areaText.setText(spannableString2);
            areaeMap.reflash(areaInfo.getColor()); // マップの再描画
        } else {
            spannableString = new SpannableString(prefInfo.getName() + "全域");
            areaText.setTextColor(Color.BLACK);
            isAreafLink = false;
            areaText.setText(spannableString);
        }
        areaText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isAreafLink) {
                    // Clearing the area in the shared selection makes the next search cover the
                    // whole prefecture.
                    areaInfo = null; // 地区データを空にする
                    selectingData.setArea(areaInfo);
                    areaText.setTextColor(Color.BLACK);
                    SpannableString spannableString = new SpannableString(prefInfo.getName() + "全域");
                    areaText.setText(spannableString);
                    areaeMap.clearImage();
                }
            }
        });
        return mapFragmentView;
    }

    public void onResume() {
        super.onResume();
        // Each resume starts with no tap check pending.
        isTapCheck = false;
    }

    public void onStop() {
        super.onStop();
        onLowMemory();
    }
    // 地区リンクの設定
    public void setToArea(int color) {
        HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
        // Example: a colour of 0xFF12AB34 becomes "ff12ab34" and then "FF12AB34". A colour of
        // 0x0012AB34 becomes "12AB34", because toHexString drops leading zeros. The area colour
        // codes must match this exact form.
        String strColor = Integer.toHexString(color).toUpperCase();
        List<AreaInfo> areas = hotelAPI.getAreas(prefInfo.getCode());
        // If no area has the colour, areaInfo stays null and the block below is skipped, so
        // selectingData and the text stay as they were.
        areaInfo = null;
        for(AreaInfo area : areas) {
            String areaColor = area.getColor();
            if(areaColor != null && strColor.equals(areaColor)) {
                areaInfo = area;
                break;
            }
        }

        if(areaInfo != null) {
            selectingData.setArea(areaInfo);
            areaText.setTextColor(Color.BLUE);
            SpannableString spannableString = new SpannableString(prefInfo.getName());
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            areaText.setText(spannableString);
            isAreafLink = true;
            areaeMap.reflash(areaInfo.getColor()); // マップの再描画
        }
    }

    // メモリ開放
    public void onLowMemory() {
        // Called from onStop, from the region-link click, and by AreaActivity before it removes or
        // rebuilds this fragment.
        areaeMap.onLowMemory();
        System.gc();
    }

    // 使用しません
    public void moveToPref(String prefId) {}

    // AreaMapViewからタッチ判定状態を取り出す
    public boolean isTapCheck() {
        return isTapCheck;
    }

    // AreaMapViewに対しタッチ判定状態をセットする
    public void setTapCheck(boolean isTapCheck) {
        this.isTapCheck = isTapCheck;
    }

    // 画像を破棄
    public void clearImage() {
        // AreaActivity.toPrefecture calls this before removing the fragment.
        areaeMap.clearImage();
    }
}
