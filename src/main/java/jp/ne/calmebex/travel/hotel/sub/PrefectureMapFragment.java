/*
 * Shows the map of the region chosen earlier and turns a tap on it into a prefecture choice.
 * onCreateView takes the region from the AreaActivity's AreaSelectingData, loads that region's
 * image into the AreaMapView and registers itself as the map's MapMoveListener. A tap arrives as a
 * pixel colour through setToArea, which matches it against each prefecture's colour string, stores
 * the match and moves the activity on to the area screen. The tap check flag is read and written
 * through the listener methods and is cleared on every resume.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Fragment;
import android.os.Bundle;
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
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;

/**
 * 地方の地図を保持するフラグメント
 *
 */
public class PrefectureMapFragment extends Fragment implements MapMoveListener {

    private AreaActivity areaActivity = null;
    private AreaMapView areaeMap = null;
    private AreaSelectingData selectingData = null;

    private boolean isTapCheck = false;

    /**
     *  フラグメント生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウトを inflate
        View mapFragmentView = inflater.inflate(R.layout.sub_pref_map, container,
                false);

        // The host must be an AreaActivity, or this cast fails.
        areaActivity = (AreaActivity)this.getActivity();
        selectingData = areaActivity.getSelectingData();
        RegionInfo regionInfo = selectingData.getRegion();

        areaeMap = (AreaMapView)mapFragmentView.findViewById(R.id.area_map);
        areaeMap.setMapMoveListener(this);

        TextView prefText = (TextView) mapFragmentView.findViewById(R.id.pref_pref_text);
        prefText.setText(regionInfo.getName() + "エリア");

        // The image is loaded by region code before the default scale is applied.
        areaeMap.prefLoadImage(regionInfo.getCode());

        areaeMap.setDefaultScale();

        return mapFragmentView;
    }


    /**
     * 画面復帰時の処理
     */
    @Override
    public void onResume() {
        super.onResume();
        // タップチェックを解除
        isTapCheck = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping releases the map's resources the same way a low-memory callback does.
        onLowMemory();
    }

    @Override
    public void moveToPref(String regionId) {
    }

    /**
     * タップされた位置の色に該当する都道府県を選択し、エリア画面へ遷移する。
     */
    @Override
    public void setToArea(int pixelColor) {
        // Colours are compared as uppercase hex text of the full int, alpha included: opaque red
        // 0xFFFF0000 becomes "FFFF0000", and because leading zeros are dropped, 0x00FF0000 becomes
        // "FF0000".
        HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);

        // 色の値を大文字の16進文字列に変換する
        String strHex = Integer.toHexString(pixelColor).toUpperCase();

        RegionInfo itemRegion = selectingData.getRegion();

        PrefectureInfo selectedPref = null;
        List<PrefectureInfo> prefectureList = hotelAPI.getPrefectures(itemRegion.getCode());
        // The first prefecture whose colour matches wins; prefectures with no colour are skipped
        // and can never match.
        for (PrefectureInfo itemPref : prefectureList) {
            // 都道府県に割り当てられた色と一致するか判定
            String color = itemPref.getColor();
            if (color != null) {
                if (strHex.equals(color)) {
                    selectedPref = itemPref;
                    break;
                }
            }
        }
        // 該当する都道府県がない場合は何もしない
        if (selectedPref != null) {
            // 地図画像を消去
            areaeMap.clearImage();

            // 選択された都道府県情報をセット
            selectingData.setPrefecture(itemRegion, selectedPref,
                    AreaSelectingData.AREASELECTING_AREA, true);

            // エリア画面へ遷移
            areaActivity.toArea();
        }
    }

    @Override
    public void onLowMemory() {
        // Passes the release on to the map view, then asks the runtime for a garbage collection.
        areaeMap.onLowMemory();
        System.gc();
    }


    @Override
    public boolean isTapCheck() {
        return isTapCheck;
    }

    @Override
    public void setTapCheck(boolean tapCheck) {
        isTapCheck = tapCheck;
    }
}
