/*
 * Shows the detail panel for the hotel held by PlanListActivity, switching among a searching
 * panel, a none panel and the filled detail view. reflash pulls HotelInfo and the cached image
 * from the activity, writes each field into its TextView, joins list fields by newline and turns
 * the rating string into five star images. reflashImage lets the activity push a later-loaded
 * image without redrawing the text. onAttach binds the listener and onCreate binds the activity,
 * and onCreateView needs both before it calls reflash.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;

public class HotelDetailFragment extends Fragment {

	private View hotelDetailFragment = null;

	private HotelDetailListener hotelListener;

	/**
	 * Host activity, cast in onCreate. It supplies the hotel info, the image and the favorite
	 * flags, and it receives the clicked and image-loaded state.
	 */
	private PlanListActivity planListActivity = null;

	private HotelInfo   hotelInfo   = null;
	private Drawable    hotelImage           = null;
	/**
	 * The progress bar and the image view are found by tag only in the hotel branch of reflash, so
	 * they stay null until that branch has run once.
	 */
	private ProgressBar hotelImageProgressBar= null;
	private ImageView   hotelImageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		planListActivity = (PlanListActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast fails fast when the host doesn't implement the listener, and it rethrows
			// with the host's name so the cause is clear.
			hotelListener = (HotelDetailListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HotelDetailListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		hotelDetailFragment = inflater.inflate(R.layout.act3_hotel_detail, container, false);

		reflash();

		Configuration config = getResources().getConfiguration();
		// The end button gets its listener only in portrait, so in other orientations endFragment
		// is never called from here.
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			ImageButton listButton = (ImageButton) hotelDetailFragment.findViewById(R.id.end_button);
			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hotelListener.endFragment();
				}
			});
		}

		return hotelDetailFragment;
	}

	private void setText(int id, String text) {
		TextView	textView  = (TextView) hotelDetailFragment.findViewById(id);

		textView.setText(text);
	}

	/**
	 * Joins the entries with a newline between them and none at either end, so ["A", "B"] becomes
	 * "A\nB". An empty list gives an empty string, and a null list passes null on to the String
	 * overload.
	 */
	private void setText(int id, List<String> list) {
		String text = null;

		if(list != null) {
			StringBuilder	buf = new StringBuilder();
			
			for(String e: list) {
				// The check uses the built length rather than the index, so an empty first entry
				// adds no separator and ["", "B"] becomes "B".
				if(buf.length() > 0) {
					buf.append("\n");
				}
				buf.append(e);
			}
			text = buf.toString();
		}

		setText(id, text);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Configuration config = getResources().getConfiguration();
		// The clicked flag is cleared only in portrait, but the arrow visibility is refreshed in
		// every orientation.
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			planListActivity.setClicked(false);
		}

		planListActivity.setImageArrowVisibility();
	}
	
	/**
	 * A null drawable means no image yet, so the spinner shows and the image hides. The activity
	 * is told which case holds. Nothing happens while hotelInfo is null, which keeps the tag-found
	 * views from being used before reflash has looked them up.
	 */
	private void setHotelImage(Drawable	drawable) {
		if(hotelInfo != null) {
			if(drawable == null) {
				planListActivity.setLoadedHotelImage(false);
				hotelImageProgressBar.setVisibility(View.VISIBLE);
				hotelImageView.setVisibility(View.INVISIBLE);
			}
			else {
				planListActivity.setLoadedHotelImage(true);
				hotelImageProgressBar.setVisibility(View.INVISIBLE);
				hotelImageView.setVisibility(View.VISIBLE);
			}
			hotelImageView.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Picks the panel in priority order. The favorite-NG state wins even when hotel info is
	 * present, then a present hotel, and with no hotel the favorite flag picks between the
	 * searching and none panels. Each call re-reads the activity, so it can run again whenever the
	 * data changes.
	 */
	void reflash() {
		hotelInfo = this.planListActivity.getHotelInfo();

		if (planListActivity.isFavoriteNg()) {
			hotelDetailFragment.findViewById(R.id.hotel_serching).setVisibility(View.GONE);
			hotelDetailFragment.findViewById(R.id.hotel_detail).setVisibility(View.GONE);
			hotelDetailFragment.findViewById(R.id.hotel_none).setVisibility(View.VISIBLE);
		} 
		else if (hotelInfo != null) {
			hotelDetailFragment.findViewById(R.id.hotel_serching).setVisibility(View.GONE);
			hotelDetailFragment.findViewById(R.id.hotel_detail).setVisibility(View.VISIBLE);
			hotelDetailFragment.findViewById(R.id.hotel_none).setVisibility(View.GONE);

			hotelImage	  = this.planListActivity.getHotelImage();
			setText(R.id.name_text,       hotelInfo.getName());
			hotelImageProgressBar  = (ProgressBar) hotelDetailFragment.findViewWithTag("progress");
			hotelImageView = (ImageView) hotelDetailFragment.findViewWithTag("image");
			LinearLayout ratingView = (LinearLayout)hotelDetailFragment.findViewById(R.id.rating);
			TextView ratingtextView = (TextView)hotelDetailFragment.findViewWithTag("rating_text");
			ImageView star_1_View = (ImageView)hotelDetailFragment.findViewWithTag("star_1");
			ImageView star_2_View = (ImageView)hotelDetailFragment.findViewWithTag("star_2");
			ImageView star_3_View = (ImageView)hotelDetailFragment.findViewWithTag("star_3");
			ImageView star_4_View = (ImageView)hotelDetailFragment.findViewWithTag("star_4");
			ImageView star_5_View = (ImageView)hotelDetailFragment.findViewWithTag("star_5");

			setHotelImage(hotelImage);

			setText(R.id.detail_text,           hotelInfo.getDetail());
			setText(R.id.parking_text,          hotelInfo.getParking());
			setText(R.id.rooms_text,            hotelInfo.getRooms());
			setText(R.id.capacity_text,         hotelInfo.getCapacity());
			setText(R.id.check_in_text,         hotelInfo.getCheckIn());
			setText(R.id.check_out_text,        hotelInfo.getCheckOut());
			setText(R.id.age_text,              hotelInfo.getAge());
			setText(R.id.room_infos_text,       hotelInfo.getRoomInfos());
			setText(R.id.equipments_text,       hotelInfo.getEquipments());
			setText(R.id.busing_text,           hotelInfo.getBusing());
			setText(R.id.services_text,         hotelInfo.getServices());
			setText(R.id.leisures_text,         hotelInfo.getLeisures());
			setText(R.id.barrier_free_services_text,	hotelInfo.getBarrierFreeServices());
			setText(R.id.credit_cards_text,     hotelInfo.getCreditCards());
			
			// The rating arrives as text. A value that fails to parse is treated as 0, which
			// selects the all-gray branch with the number hidden.
			String rating = hotelInfo.getRating().trim();
			float allrating = 0;
			try {
				allrating	= Float.parseFloat(rating);
			} catch(Exception e) {
				allrating	= 0;	
			}
			// Zero or unparsed ratings hide the number and show five gray stars. Any higher value
			// shows the trimmed string, and all stars are first reset to gray because the views
			// keep drawables from an earlier reflash.
			if(allrating <= 0.24){
				ratingView.setVisibility(View.VISIBLE);
				ratingtextView.setVisibility(View.INVISIBLE);
				star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
			} else {
				ratingView.setVisibility(View.VISIBLE);
				ratingtextView.setVisibility(View.VISIBLE);
				ratingtextView.setText(rating);
				star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				// Star n turns half at n - 0.75 and full at n - 0.25, and each later check
				// overrides the earlier one. For 3.3, stars 1 to 3 pass 0.75, 1.75 and 2.75 and go
				// full. Star 4 passes 3.25 but not 3.75, so it goes half, and star 5 stays gray.
				if(allrating >= 0.25){
					star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if(allrating >= 0.75){
					star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if(allrating >= 1.25){
					star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if(allrating >= 1.75){
					star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if(allrating >= 2.25){
					star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if(allrating >= 2.75){
					star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if(allrating >= 3.25){
					star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if(allrating >= 3.75){
					star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if(allrating >= 4.25){
					star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if(allrating >= 4.75){
					star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
			}
		} else {
			if (planListActivity.isFavorite()) {
				hotelDetailFragment.findViewById(R.id.hotel_serching).setVisibility(View.VISIBLE);
				hotelDetailFragment.findViewById(R.id.hotel_none).setVisibility(View.GONE);
				hotelDetailFragment.findViewById(R.id.hotel_detail).setVisibility(View.GONE);
			} else {
				hotelDetailFragment.findViewById(R.id.hotel_serching).setVisibility(View.GONE);
				hotelDetailFragment.findViewById(R.id.hotel_detail).setVisibility(View.GONE);
				hotelDetailFragment.findViewById(R.id.hotel_none).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Re-reads only the image from the activity. It has an effect only after reflash has shown a
	 * hotel, because setHotelImage skips while hotelInfo is null.
	 */
	void reflashImage() {
	  hotelImage	  = this.planListActivity.getHotelImage();
	  setHotelImage(hotelImage);
	}
	
	public interface HotelDetailListener	{
		public void endFragment();
	}
}
