/*
 * Shows the hotel's name, name reading and address above a Google map centered on its coordinates,
 * with one marker for the hotel and an overlay for the device's position. The map center, zoom
 * level and satellite mode are saved in onPause and restored in onResume, so the map comes back
 * where the user left it. The first center comes from HotelInfo at zoom 17. Buttons toggle
 * satellite mode and hand off to the host through HotelMapListener.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;

public class HotelMapFragment extends Fragment {

	private View mapFragment = null;

	private HotelMapListener hotelListener;

	private PlanListActivity planListActivity = null;

	private HotelInfo   hotelInfo   = null;

	private MapView        mapView    = null;
	private MyLocationOverlay myLocation  = null;
	private GeoPoint      mapCenter  = null;
	private int           mapZoomLevel = 0;
	private ImageView     tabKuchikomi = null;
	private Button        mapButton  = null;
	private boolean       mapSatellite = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		planListActivity = (PlanListActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			hotelListener = (HotelMapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HotelMapListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read once here. The marker overlay's createItem reads this field later, so it must be
		// set before populate runs below.
		hotelInfo	= planListActivity.getHotelInfo();

		mapFragment = inflater.inflate(R.layout.act3_hotel_map, container, false);
		mapView	= (MapView)mapFragment.findViewById(R.id.mapView);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		List<Overlay> overlays = mapView.getOverlays();

		// Tracking does not start here. onResume enables it and onPause disables it, so location
		// updates run only while the fragment is in front.
		myLocation = new MyLocationOverlay(planListActivity, mapView);
		myLocation.onProviderEnabled(LocationManager.GPS_PROVIDER);
		myLocation.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
		overlays.add(myLocation);

		int makerWidth  = getResources().getDimensionPixelSize(R.dimen.act3_map_maker_width);
		int makerHeight = getResources().getDimensionPixelSize(R.dimen.act3_map_maker_height);
		Drawable marker = getResources().getDrawable(R.drawable.map_marker5);
		
		// The marker is sized to the two dimension values. boundCenterBottom in the overlay then
		// puts its bottom center on the hotel's point.
		marker = DrawableTools.adjust(marker, makerWidth, makerHeight);

		HotelLocationOverlay hotelLocation = new HotelLocationOverlay(marker);

		overlays.add(hotelLocation);

		TextView	nameTextView    = (TextView)mapFragment.findViewById(R.id.name_text);
		TextView	nameKanaTextView	= (TextView)mapFragment.findViewById(R.id.name_kana_text);
		TextView	addressTextView = (TextView)mapFragment.findViewById(R.id.address_text);

		ResourceManager.getInstance().prepareWebView();

		nameTextView.setText(hotelInfo.getName());
		nameKanaTextView.setText(hotelInfo.getNameKana());
		addressTextView.setText(hotelInfo.getAddress());

		// Coordinates become integer microdegrees for GeoPoint, so a latitude of 35.5 gives
		// 35500000. This only seeds the center, which onResume applies.
		mapCenter = new GeoPoint(toE6(hotelInfo.getLatitude()), toE6(hotelInfo.getLongitude()));
		mapZoomLevel	= 17;

		// populate must run once the item data is ready and before the overlay draws, or the
		// marker won't appear.
		hotelLocation.notifyChanged();
		mapView.invalidate();

		mapView.setSatellite(false);
		tabKuchikomi = (ImageView)mapFragment.findViewById(R.id.tab_kuchikomi);
		// The review tab keeps its layout visibility unless the activity reports a review. This
		// class only ever switches it on, here or later in reflashReview.
		if(planListActivity.isReview()){
			tabKuchikomi.setVisibility(View.VISIBLE);
		}
		mapButton = (Button)mapFragment.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map's own satellite state drives the toggle. mapSatellite mirrors it so
				// onResume can restore both the mode and the button label.
				if(mapView.isSatellite()){
					mapView.setSatellite(false);
					mapButton.setText("航空写真");
					mapSatellite = false;
				} else {
					mapView.setSatellite(true);
					mapButton.setText("地図");
					mapSatellite = true;
				}
			}
		});

		mapFragment.findViewById(R.id.http_view_action_button).setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    hotelListener.toHttpMap();
		  }

		});

		mapFragment.findViewById(R.id.geo_view_action_button).setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    hotelListener.toGeo();
		  }

		});

		return mapFragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		mapView.setSatellite(mapSatellite);
		if(mapSatellite){
			mapButton.setText("地図");
		} else {
			mapButton.setText("航空写真");
		}

		myLocation.enableMyLocation();

		MapController    mapController = mapView.getController();

		mapController.setCenter(mapCenter);
		mapController.setZoom(mapZoomLevel);
	}

	@Override
	public void onPause() {
		super.onPause();

		myLocation.disableMyLocation();

		// Captured here so the user's panning and zoom survive a pause, and onResume recenters to
		// them.
		mapCenter    = mapView.getMapCenter();
		mapZoomLevel = mapView.getZoomLevel();
	}

	private double getDouble(Number number) {
		double ret;

		if(number == null) {
			ret = 0.0;
		} else {
			ret = number.doubleValue();
		}

		return ret;
	}

	/**
	 * A null coordinate becomes 0.0 and so 0. The cast drops any fraction of a microdegree instead
	 * of rounding it.
	 */
	private int toE6(Number number) {
		return (int)(getDouble(number) * 1E6);
	}

	void reflashReview() {
		tabKuchikomi.setVisibility(View.VISIBLE);
	}

	/**
	 * An overlay with exactly one item. size is fixed at 1, and createItem ignores its index and
	 * always builds the point from the current hotelInfo.
	 */
	private class HotelLocationOverlay extends ItemizedOverlay<OverlayItem> {
		public HotelLocationOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		@Override
		protected OverlayItem createItem(int i) {
			GeoPoint point = new GeoPoint(toE6(hotelInfo.getLatitude()), toE6(hotelInfo.getLongitude()));
			return new OverlayItem(point, null, null);
		}

		@Override
		public int size() {
			return 1;
		}

		/**
		 * Clears the focused index so no stale focus points at a rebuilt item, then populate calls
		 * createItem again.
		 */
		public void notifyChanged() {
			setLastFocusedIndex(-1);
			populate();
		}
	}
	
	public interface HotelMapListener	{
		public void toHttpMap();
		public void toGeo();
	}
}
