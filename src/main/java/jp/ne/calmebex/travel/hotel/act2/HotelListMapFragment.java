/*
 * Shows the activity's current hotel list on a MapView. Each hotel gets a marker coloured by price
 * band, and a legend counts the hotels in each of the four bands. reflash recounts the bands, and
 * on first display it centres and zooms the map to fit every hotel, then rebuilds the hotel
 * overlay. selectedIndex is shared between reflash, which clears it, and the overlay, which sets
 * it on tap, starts a plan search and draws that hotel with its "on" marker. Map centre, zoom and
 * satellite mode are saved in onPause and restored in onResume.
 */
package jp.ne.calmebex.travel.hotel.act2;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DecimalFormat;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;

/**
 * ホテルリスト画面の地図表示。
 */
public class HotelListMapFragment extends Fragment {
	/** 価格帯の上限値。 */
	private static final int[] PRICE_RANK_TABLE = new int[]{7000, 10000, 15000};

	/** ホテルリスト画面制御 */
	private HotelListActivity hotelListActivity = null;
	/** 共有データ */
	private SharedData sharedData = null;
	/** 表示しているホテルリスト。 */
	private List<HotelInfo> hotelList = null;
	/** 地図画面のビュー。 */
	private View mapFragmentView = null;
	/** 地図コントロールのビュー。 */
	private MapView mapView = null;
	/** 現在地オーバーレイ。 */
	private MyLocationOverlay myLocation = null;
	/** ホテルリスト表示用のオーバーレイ。 */
	private HotelLocationOverlay hotelLocation = null;
	/** 価格帯ごとの宿の数。 */
	private TextView[] explanatoryTextView =null;
	/** 価格帯のラベル。 */
	private TextView[] explanatoryLabelTextView = null;
	/** 選択インデックス。 */
	private int selectedIndex = -1;
	/** 現在の地図のセンター。 */
	private GeoPoint mapCenter = null;
	/** 現在の地図のズーム。 */
	private int mapZoomLevel = 0;
	/** 地図の種類切り替えボタン。 */
	private Button mapButton = null;
	/** 航空写真か？ */
	private boolean mapSatellite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to HotelListActivity, and onCreateView reads through this
        // reference.
        hotelListActivity = (HotelListActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sharedData = hotelListActivity.getSharedData();
		hotelList = hotelListActivity.getHotelList();

		mapFragmentView = inflater.inflate(R.layout.act2_hotel_map_sub, container, false);

		// 表示方法を切り替えるボタン
		mapButton = (Button)mapFragmentView.findViewById(R.id.map_button);
		mapButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// mapView is assigned further down in the same onCreateView, so it is set
						// before any click can reach this listener.
						if (mapView.isSatellite()) {
							// 航空写真を表示している場合は地図にする
							mapView.setSatellite(false);
							mapButton.setText("航空写真");
							mapSatellite = false;
						} else {
							// 航空写真にする
							mapView.setSatellite(true);
							mapButton.setText("地図");
							mapSatellite = true;
						}
					}
				});

		// 地図表示
		mapView = (MapView)mapFragmentView.findViewById(R.id.mapView);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		List<Overlay> overlays = mapView.getOverlays();

		// 現在地を表示するためのオーバーレイ
		myLocation = new MyLocationOverlay(hotelListActivity, mapView);
        myLocation.onProviderEnabled(LocationManager.GPS_PROVIDER);
		myLocation.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
		overlays.add(myLocation);

		// ホテルの場所を表示するオーバーレイ
		Drawable marker = getResources().getDrawable(R.drawable.map_marker5);
		// map_marker5 only gives the super constructor its default bounds; every item supplies its
		// own band marker through getMarker.
		hotelLocation = new HotelLocationOverlay(marker);
		overlays.add(hotelLocation);

		// 価格帯ごとの件数
		explanatoryTextView = new TextView[4];
		explanatoryTextView[0] = (TextView)mapFragmentView.findViewById(R.id.explanatory1);
		explanatoryTextView[1] = (TextView)mapFragmentView.findViewById(R.id.explanatory2);
		explanatoryTextView[2] = (TextView)mapFragmentView.findViewById(R.id.explanatory3);
		explanatoryTextView[3] = (TextView)mapFragmentView.findViewById(R.id.explanatory4);

		// 価格帯のラベル
		explanatoryLabelTextView = new TextView[4];
		explanatoryLabelTextView[0] = (TextView)mapFragmentView.findViewById(R.id.explanatory1_label);
		explanatoryLabelTextView[1] = (TextView)mapFragmentView.findViewById(R.id.explanatory2_label);
		explanatoryLabelTextView[2] = (TextView)mapFragmentView.findViewById(R.id.explanatory3_label);
		explanatoryLabelTextView[3] = (TextView)mapFragmentView.findViewById(R.id.explanatory4_label);

		// ラベルのテキストを設定する
		int min = 0;
		DecimalFormat decimalFormat = new DecimalFormat("#,##0");
		// The loop leaves min at the last bound. The labels become "～¥7,000", "～¥10,000",
		// "～¥15,000", and then "¥15,000～" for the fourth slot.
		for (int i = 0; i < PRICE_RANK_TABLE.length; i++) {
			min = PRICE_RANK_TABLE[i];
			String text = "～¥" + decimalFormat.format(min);
			explanatoryLabelTextView[i].setText(text);
		}
		String text = "¥" + decimalFormat.format(min) + "～";
		explanatoryLabelTextView[PRICE_RANK_TABLE.length].setText(text);

		// 地図を更新する
		reflash(true);

		return mapFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 地図の種類を設定する
		mapView.setSatellite(mapSatellite);
		if (mapSatellite) {
			mapButton.setText("地図");
		} else {
			mapButton.setText("航空写真");
		}

		// 現在地オーバーレイ有効化
		myLocation.enableMyLocation();

		// 状態を戻す
		MapController mapController = mapView.getController();
		// The values restored here come from reflash(true) in onCreateView or from the last
		// onPause.
		mapController.setCenter(mapCenter);
		mapController.setZoom(mapZoomLevel);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 現在地オーバーレイ無効化
		myLocation.disableMyLocation();

		// 状態を覚えておく
		mapCenter = mapView.getMapCenter();
		mapZoomLevel = mapView.getZoomLevel();
	}

	/**
	 * ホテルリストの最新情報を反映する。
	 * @param blFirst 最初の表示か
	 */
	void reflash(boolean blFirst) {
		// The list is fetched again so that the overlay's size and createItem read the same list
		// that is counted here.
		hotelList = hotelListActivity.getHotelList();
		if (hotelList.size() != 0) {
			// 見出しの数を表示
			int[] explanatory = new int[explanatoryTextView.length];
			for (HotelInfo hotelInfo : hotelList) {
				// getPriceRank returns 1 to 4, so subtracting one gives an index 0 to 3 into the
				// four counters.
				int priceRank = getPriceRank(hotelInfo) - 1;
				explanatory[priceRank]++;
			}
			for (int i = 0; i < explanatory.length; i++) {
				explanatoryTextView[i].setText(String.valueOf(explanatory[i]));
			}

			if (blFirst) {
				if (selectedIndex != -1) {
					selectedIndex = -1;
				}

				// 全ての宿が表示されるようにする
				double latitudeMin = Double.MAX_VALUE;
				double longitudeMin = Double.MAX_VALUE;
				double latitudeMax = -Double.MAX_VALUE;
				double longitudeMax = -Double.MAX_VALUE;
				for (HotelInfo hotelInfo : hotelList) {
					double latitude = hotelListActivity.getDouble(hotelInfo.getLatitude());
					double longitude = hotelListActivity.getDouble(hotelInfo.getLongitude());
					if (latitude < latitudeMin) {
						latitudeMin = latitude;
					}
					if (longitude < longitudeMin) {
						longitudeMin = longitude;
					}
					if (latitude > latitudeMax) {
						latitudeMax = latitude;
					}
					if (longitude > longitudeMax) {
						longitudeMax = longitude;
					}
				}

				// センターを設定
				MapController mapController = mapView.getController();
				// The centre is the midpoint of the box; for example, latitudes 35.0 and 35.6 give
				// 35.3.
				double latitude = (latitudeMin + latitudeMax) / 2;
				double longitude = (longitudeMin + longitudeMax) / 2;
				mapController.setCenter(new GeoPoint(toE6(latitude), toE6(longitude)));

				// センターを保存
				mapCenter = mapView.getMapCenter();

				// A single hotel gives a zero-size box, so a fixed zoom of 15 is used instead of
				// zoomToSpan.
				if (hotelList.size() == 1) {
					// 1件のみの場合は拡大率を特別扱い
					mapZoomLevel = 15;
				} else {
					// 範囲を設定
					latitude = latitudeMax - latitudeMin;
					longitude = longitudeMax - longitudeMin;
					// The span is passed in E6 units; for example, a 0.6 degree latitude spread
					// becomes 600000.
					mapController.zoomToSpan(toE6(latitude), toE6(longitude));

					// 拡大率を保存
					mapZoomLevel = mapView.getZoomLevel();
				}

				// 状態を戻す
				mapController.setCenter(mapCenter);
				mapController.setZoom(mapZoomLevel);
			}
		} else {
			// With no hotels, every count shows 0, the current centre is kept and the map zooms
			// out to level 5.
			for (int i = 0; i < explanatoryTextView.length; i++) {
				explanatoryTextView[i].setText("0");
			}
			// 現在の中心を使用する
			mapCenter = mapView.getMapCenter();
			mapZoomLevel = 5;

			// 状態を戻す
			MapController mapController = mapView.getController();
			mapController.setCenter(mapCenter);
			mapController.setZoom(mapZoomLevel);
		}

		// 表示を更新する
		hotelLocation.notifyChanged();

		mapView.invalidate();
	}

	/**
	 * 何もしない。
	 * @param hotelIndex ホテルのインデックス
	 */
	void reflashImage(int hotelIndex) {
	}

	/**
	 * ホテルの場所を表示するためのオーバーレイ。
	 */
	private class HotelLocationOverlay extends ItemizedOverlay<OverlayItem> {
		/** マーカー。 */
		private final Drawable markers[];
		/** アクティブ状態のマーカー。 */
		private final Drawable activeMarkers[];

		/**
		 * 生成。
		 * @param defaultMarker デフォルトマーカー。
		 */
		public HotelLocationOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors each image so that its bottom centre sits on the hotel's
			// point.
			super(boundCenterBottom(defaultMarker));

			// マーカーの大きさ
			int markerWidth = getResources().getDimensionPixelSize(R.dimen.act2_map_maker_width);
			int markerHeight = getResources().getDimensionPixelSize(R.dimen.act2_map_maker_height);

			// マーカーを生成する
			Resources resources = getResources();
			// Entry i is the marker for price rank i + 1, in the same order as the legend slots.
			Drawable[] plnaceMarkers = new Drawable[4];
			plnaceMarkers[0] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker1), markerWidth, markerHeight));
			plnaceMarkers[1] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker2), markerWidth, markerHeight));
			plnaceMarkers[2] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker3), markerWidth, markerHeight));
			plnaceMarkers[3] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker4), markerWidth, markerHeight));
			markers = plnaceMarkers;

			Drawable[] placeActiveMarker = new Drawable[4];
			placeActiveMarker[0] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker1_on), markerWidth, markerHeight));
			placeActiveMarker[1] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker2_on), markerWidth, markerHeight));
			placeActiveMarker[2] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker3_on), markerWidth, markerHeight));
			placeActiveMarker[3] = boundCenterBottom(DrawableTools.adjust(resources.getDrawable(R.drawable.map_marker4_on), markerWidth, markerHeight));
			activeMarkers = placeActiveMarker;
		}

		/**
		 * 指定されたインデックスのアイテムを生成する。
		 */
		@Override
		protected OverlayItem createItem(final int index) {
			// index is the hotel's position in hotelList; its coordinates go through the Number
			// overload of toE6.
			HotelInfo hotelInfo = hotelList.get(index);
			GeoPoint point = new GeoPoint(
					toE6(hotelInfo.getLatitude()), toE6(hotelInfo.getLongitude()));

			final Drawable marker;
			final Drawable activeMarker;
			{
				int priceRank = getPriceRank(hotelInfo);
				marker = markers[priceRank - 1];
				activeMarker = activeMarkers[priceRank - 1];
			}

			// The item captures its index and compares it with selectedIndex each time it is
			// drawn, so a change of selection swaps the marker on the next redraw without
			// rebuilding the item.
			return new OverlayItem(point, null, null) {
				@Override
				public Drawable getMarker(int stateBitset) {
					if (index == selectedIndex) {
						return activeMarker;
					}
					return marker;
				}
			};
		}

		@Override
		public int size() {
			return hotelList.size();
		}

		/**
		 * マーカーをタップした時の処理。
		 */
		@Override
		protected boolean onTap(int index) {
			// Taps are ignored while the activity reports a search in progress; the tap is still
			// consumed by returning true.
			if (!hotelListActivity.isSerching()) {
				// Tapping the hotel that is already selected only deselects it; no plan search is
				// started.
				if (index == selectedIndex) {
					selectedIndex = -1;
				} else {
					// タップされたホテルを選択し、プランを検索する
					selectedIndex = index;
					hotelListActivity.searchPlans(hotelList.get(selectedIndex), true);
				}
			}

			return true;
		}

		// 状態の変更を通知して全てのオーバーレイを再構築する
		public void notifyChanged() {
			// 選択中のオーバーレイ
			setLastFocusedIndex(-1);
			populate();
		}
	}

	/**
	 * 度で表現されている座標をE6単位に変換する。
	 * @param parameter 緯度・経度
	 */
	private int toE6(Number parameter) {
		// The cast truncates toward zero; for example, 35.681 degrees becomes 35681000.
		return (int)(hotelListActivity.getDouble(parameter) * 1E6);
	}

	/**
	 * 度で表現されている座標をE6単位に変換する。
	 * @param parameter 緯度・経度
	 */
	private int toE6(double parameter) {
		return (int)(parameter * 1E6);
	}

	/**
	 * ホテルの価格順位を求める。
	 * @param hotelInfo ホテル
	 * @return 価格順位
	 */
	private int getPriceRank(HotelInfo hotelInfo) {
		// Prices up to 7000 give rank 1, up to 10000 rank 2, up to 15000 rank 3, and anything
		// higher rank 4; for example, 12000 gives 3. A missing price counts as 0, which gives rank
		// 1.
		int value = getPrice(hotelInfo);
		for (int i = 0; i < PRICE_RANK_TABLE.length; i++) {
			if (value <= PRICE_RANK_TABLE[i]) {
				return i + 1;
			}
		}
		return PRICE_RANK_TABLE.length + 1;
	}

	/**
	 * ホテルの標準価格を求める。
	 */
	private int getPrice(HotelInfo hotelInfo) {
		Number price = hotelInfo.getPriceMin();
		if (price == null) {
			return 0;
		} else {
			int roomCapacity = hotelListActivity.getInt(sharedData.getRoomCapacity());
			if (roomCapacity > 0) {
				// Ceiling division per person: a price of 20001 with capacity 2 gives (20001 + 1)
				// / 2 = 10001. A capacity of zero or less uses the whole price.
				return (price.intValue() + roomCapacity - 1) / roomCapacity;
			} else {
				return price.intValue();
			}
        }
	}
}
