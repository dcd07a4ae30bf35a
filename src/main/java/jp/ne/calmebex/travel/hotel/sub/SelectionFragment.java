/*
 * Shows a list of selection plans grouped under category headers. When the user taps a plan, it
 * writes the plan's code and name into the host activity's shared data and asks the activity to
 * end the fragment. The list is first taken from the copy cached in UserData, then refreshed over
 * HTTP on first show and at any resume more than an hour after the last request. Category pictures
 * not bundled as assets are downloaded one at a time through the same HTTPRequestor. Because that
 * one requestor serves both kinds of request, requestType and categoryInfoImageURL record which
 * request is in flight, and each callback ends by starting the next queued image.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.data.SelectionAPI;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.model.SelectionCategoryInfo;
import jp.ne.calmebex.travel.hotel.model.SelectionInfo;
import jp.ne.calmebex.travel.hotel.model.SelectionPlanInfo;
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

public class SelectionFragment extends Fragment implements HTTPRequestor.Listener {

	/**
	 * Size in pixels that downloaded category images are scaled to, read from dimension resources
	 * in onCreateView.
	 */
	private int categoryImageHeight;
	private int categoryImageWidth;
	/**
	 * Queue of image URLs still to fetch. The head is fetched next, and it leaves the queue only
	 * when its download succeeds or fails. It is created lazily together with categoryImageMap.
	 */
	private ArrayList<String> categoryImageURLList;
	/**
	 * Images keyed by URL, either downloaded or the fallback image. A null value marks a URL that
	 * is queued but not loaded yet.
	 */
	private HashMap<String, Drawable> categoryImageMap;
	/**
	 * Tells onSucceed and onFailed which request the shared requestor was serving, since both
	 * kinds answer through the same listener.
	 */
	private int requestType;
	private DrawableResponseHandler drawableResponseHandler;



	private ResourceManager rman;
	private UserData userData;
	
	private HTTPRequestor requestor;
	
	/**
	 * The host activity, cast in onAttach. It supplies the SharedData a tap writes to, and it ends
	 * the fragment.
	 */
	private ConditioListener sharedDataListener;

	private ListView selectionListView;
	private View selectionFragment = null;
	protected Activity callerActivity;

	private static final int REQUEST_TYPE_SELECTION = 0;
	private static final int REQUEST_TYPE_IMAGE = 1;
	/**
	 * URL of the image download in flight, or null when none is.
	 */
	private String categoryInfoImageURL;



	private ArrayAdapter<Object> selectionListAdapter;
	/**
	 * Epoch milliseconds of the last selection request; 0 means no request has been made yet.
	 */
	private long selectionUpdateCheckTime = 0;
	/**
	 * Asset image for categories whose download failed or that have no URL. It is loaded once and
	 * reused.
	 */
	private Drawable categoryErrorImage = null;
	/**
	 * True while no cached list is on screen, so the server's answer must fill the adapter and an
	 * invalid answer earns an alert.
	 */
	private boolean noSelectionList = false;
	/**
	 * True from onResume to onPause; list taps outside that window are ignored.
	 */
	private boolean isActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callerActivity = getActivity();
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must implement ConditioListener; the rethrown exception names the activity.
		try {
			sharedDataListener = (ConditioListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement ConditioListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		selectionFragment = inflater.inflate(R.layout.sub_selection, container, false);

		rman = ResourceManager.getInstance();
		userData = ResourceManager.get(UserData.class);
		requestor = new HTTPRequestor(this);

		categoryImageWidth = getResources().getDimensionPixelSize(R.dimen.act1_selection_category_image_width);
		categoryImageHeight = getResources().getDimensionPixelSize(R.dimen.act1_selection_category_image_height);

		final SharedData sharedData = sharedDataListener.getSharedData();

		selectionListView = (ListView) selectionFragment.findViewById(R.id.selectionListView);
		selectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The leading row carries a null code, so choosing it clears both special fields.
				// Header rows are disabled and never reach this listener.
				if (isActive){
					SelectionPlanInfo info = (SelectionPlanInfo)selectionListAdapter.getItem(position);
					if (info.getCode() == null) {
						sharedData.setSpecialCode(null);
						sharedData.setSpecialName(null);
					} else {
						sharedData.setSpecialCode(info.getCode());
						sharedData.setSpecialName(info.getName());
					}
					sharedDataListener.endFragment();
				}
			}
		});


		selectionListAdapter = new SelectionListAdapter(callerActivity, android.R.layout.simple_list_item_1);
		// With notification off, the many add calls in setSelectionListAdapter refresh the list
		// only once, at its explicit notifyDataSetChanged.
		selectionListAdapter.setNotifyOnChange(false);
		selectionListView.setAdapter(selectionListAdapter);

		ImageButton endButton = (ImageButton) selectionFragment.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the activity a Back key-down event, so closing goes through the activity's
				// own Back handling.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				callerActivity.dispatchKeyEvent(event);
			}
		});

		return selectionFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		// A cached list is shown at once. With no cache, the list stays empty until onSucceed
		// fills it.
		SelectionInfo data = userData.readSelection();
		if (data == null) {
			noSelectionList = true;
			startGetHttpSelection();
		} else {
			setSelectionListAdapter(data);
		}

		// Refreshes when no request was ever made or more than 3,600,000 ms have passed. After an
		// empty cache, startGetHttpSelection has just set the time to now, so this test is false
		// and no second request is sent.
		if (selectionUpdateCheckTime == 0
				|| ((new Date()).getTime() - selectionUpdateCheckTime > 60 *
						60 * 1000)) {
			startGetHttpSelection();
		}
		// An image download cancelled by onStop is still queued; it starts again here unless the
		// selection request is running, whose answer starts it.
		loadCategoryImage();
	}

	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Any running selection or image request is cancelled when the fragment stops; the image
		// queue is kept.
		if (requestor.isActive()) {
			requestor.cancel();
		}
	}

	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
		AppLog.error("Unresolved error", " ", uri, throwable);
		CommonAlert.toastThrowable(callerActivity, throwable);

		// A failed selection request alerts the user and leaves any cached list in place. A failed
		// image is stored as the fallback image and dropped from the queue, and the rows are
		// redrawn so its progress indicator is replaced.
		switch (requestType) {
		case REQUEST_TYPE_SELECTION:
			CommonAlert.showHttpFailed(callerActivity);
			requestor.cancel();
			break;
		case REQUEST_TYPE_IMAGE:
			if (categoryErrorImage == null) {
				categoryErrorImage = rman.getDrawableFromAssets("Image/selection/trank.png");
			}
			categoryImageMap.put(categoryInfoImageURL, categoryErrorImage);
			categoryImageURLList.remove(categoryInfoImageURL);
			categoryInfoImageURL = null;
			selectionListView.invalidateViews();
			break;
		}

		// Whichever request failed, the next queued image, if any, is requested.
		startLoadCategoryImage();
	}

	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
		switch (requestType) {
		case REQUEST_TYPE_SELECTION:
			// A null answer is reported only when no cached list is on screen.
			if (content == null) {
				AppLog.error("Unresolved error", ":result invalid(", uri, ")");
				if (noSelectionList) {
					noSelectionList = false;
					CommonAlert.showDataInvalid(callerActivity);
				}
				break;
			}

			SelectionInfo data = userData.readSelection();
			SelectionInfo currentSelection = (SelectionInfo) content;
			// An answer with no categories is ignored. The cache is kept, and if no list was
			// cached the list stays empty with noSelectionList still true.
			if (currentSelection.getCategories() != null &&
					!currentSelection.getCategories().isEmpty()) {
				// The cache is rewritten only when the JSON text differs. A list already on screen
				// is not replaced; new data appears from the cache on a later onResume.
				if (data == null || !data.getJSON().equals(currentSelection.getJSON())) {
					userData.saveSelection(currentSelection);
				}

				if (noSelectionList) {
					noSelectionList = false;
					setSelectionListAdapter(currentSelection);
				}
			}

			requestor.cancel();
			break;

			case REQUEST_TYPE_IMAGE:
				if (content == null) {
					AppLog.error("Unresolved error", ":result invalid(", uri, ")");
					if (categoryErrorImage == null) {
						categoryErrorImage = rman.getDrawableFromAssets("Image/selection/trank.png");
					}
					categoryImageMap.put(categoryInfoImageURL, categoryErrorImage);
					categoryImageURLList.remove(categoryInfoImageURL);
					categoryInfoImageURL = null;
					selectionListView.invalidateViews();
					break;
				}

				// Each image is scaled to the category size once, here, so later redraws use it as
				// stored.
				Drawable fitImage = DrawableTools.adjust((Drawable) content,
						categoryImageWidth, categoryImageHeight);
				categoryImageMap.put(categoryInfoImageURL, fitImage);
				categoryImageURLList.remove(categoryInfoImageURL);
				categoryInfoImageURL = null;
				selectionListView.invalidateViews();
				break;
		}

		// Chains the downloads: each finished request starts the head of the queue, until the
		// queue is empty.
		startLoadCategoryImage();
	}

	protected void startGetHttpSelection() {
		// The time is stamped when the request is sent, so the hourly check in onResume counts
		// from the request and not from the answer.
		selectionUpdateCheckTime = (new Date()).getTime();
		requestType = REQUEST_TYPE_SELECTION;
		ResourceManager.get(SelectionAPI.class)
		.getCategories(requestor);
	}

	/**
	 * Mixes two row kinds, SelectionCategoryInfo headers and tappable SelectionPlanInfo rows. The
	 * kind of each row is decided by the class of the item at that position.
	 */
	private class SelectionListAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;
		private MasterData masterData;

		public SelectionListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			masterData = ResourceManager.get(MasterData.class);
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused only if its id shows it came from the matching row layout.
			// Otherwise a new row is inflated and its child views are kept in the tag.
			if (isCategoryInfo(position)) {
				if (view == null || view.getId() !=
						R.id.sub_kodawari_category_info_row) {
					view = inflater.inflate(
							R.layout.sub_selection_category_info_row, null);
					CategoryViewHolder holder = new CategoryViewHolder();
					holder.imageView = (ImageView) view
							.findViewById(R.id.category_image);
					holder.imageView.setAdjustViewBounds(true);
					holder.textView = (TextView) view.findViewById(R.id
							.category_name_text);
					holder.progress = view.findViewById(R.id.progress);
					view.setTag(holder);
				}
			} else {
				if (view == null || view.getId() != R.id.sub_kodawari_plan_row) {
					view = inflater.inflate(R.layout.sub_selection_plan_row, null);
					TextView textView = (TextView) view.findViewById(R.id.plan_name_text);
					view.setTag(textView);
				}
			}

			if (isCategoryInfo(position)) {
				CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
				SelectionCategoryInfo info = (SelectionCategoryInfo) getItem(position);
				Drawable image = null;
				// Image priority is the bundled asset that master data names for the category id
				// first, then the image downloaded for its URL.
				String imagePath = masterData.getSelectionCategoryImage(info.getId());
				if (imagePath != null) {
					image = rman.getDrawableFromAssets(imagePath);
				} else if (categoryImageMap != null && info.getImageURL() != null) {
					image = categoryImageMap.get(info.getImageURL());
				}
				if (image != null) {
					holder.imageView.setVisibility(View.VISIBLE);
					holder.imageView.setImageDrawable(image);
					holder.progress.setVisibility(View.GONE);
				} else {
					String imageURL = info.getImageURL();
					// The contains check queues each URL once across repeated getView calls. The
					// progress indicator shows until a callback stores an image and invalidates
					// the views.
					if (imageURL != null) {
						if (categoryImageMap == null) {
							categoryImageMap = new HashMap<String, Drawable>();
							categoryImageURLList = new ArrayList<String>();
						}
						if (!categoryImageURLList.contains(imageURL)) {
							categoryImageMap.put(imageURL, null);
							categoryImageURLList.add(imageURL);
							loadCategoryImage();
						}
						holder.imageView.setVisibility(View.GONE);
						holder.progress.setVisibility(View.VISIBLE);
					} else {
						// A category with no URL at all shows the fallback image.
						if (categoryErrorImage == null) {
							categoryErrorImage = rman
								.getDrawableFromAssets("Image/selection/trank.png");
						}

						holder.imageView.setVisibility(View.VISIBLE);
						holder.imageView.setImageDrawable(categoryErrorImage);
						holder.progress.setVisibility(View.GONE);
					}
				}

				holder.textView.setText(info.getName());
			} else {
				TextView textView = (TextView) view.getTag();
				SelectionPlanInfo info = (SelectionPlanInfo) getItem(position);
				textView.setText(info.getName());
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers are disabled, so only the leading row and plan rows react to taps.
			return !isCategoryInfo(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Type numbers must lie from 0 to getViewTypeCount() - 1, so that header rows and plan
			// rows are recycled separately.
			if (isCategoryInfo(position)) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		private class CategoryViewHolder {
			ImageView imageView;
			TextView textView;
			View progress;
		}

		private boolean isCategoryInfo(int position) {
			return getItem(position) instanceof SelectionCategoryInfo;
		}
	}

	/**
	 * Rebuilds the rows as a leading row with a null code, then each category that has plans
	 * followed by its plans. For example, A with 2 plans, B with none and C with 1 give 6 rows,
	 * and B is left out.
	 */
	private void setSelectionListAdapter(SelectionInfo data) {
		selectionListAdapter.clear();

		SelectionPlanInfo info = new SelectionPlanInfo(null, "指定なし");
		selectionListAdapter.add(info);
		for (SelectionCategoryInfo categoryInfo : data.getCategories()) {
			List<SelectionPlanInfo> list = categoryInfo.getPlans();
			if (list == null || list.isEmpty()) {
				continue;
			}
			selectionListAdapter.add(categoryInfo);

			for (SelectionPlanInfo planInfo : list) {
				selectionListAdapter.add(planInfo);
			}
		}
		selectionListAdapter.notifyDataSetChanged();
		selectionListView.invalidateViews();
	}

	private void loadCategoryImage() {
		// && binds tighter than ||, so a download starts when the requestor is idle, or when the
		// last request was for an image and no image URL is pending. While a selection request
		// runs, its callback starts the queue.
		if (!requestor.isActive() || requestType != REQUEST_TYPE_SELECTION
				&& categoryInfoImageURL == null) {
			startLoadCategoryImage();
		}
	}

	private void startLoadCategoryImage() {
		// Returns when no image was ever queued or the queue is drained.
		if (categoryImageURLList == null || categoryImageURLList.isEmpty()) {
			return;
		}

		// The head is read but not removed; a callback removes it, so a cancelled download is
		// fetched again later.
		categoryInfoImageURL = categoryImageURLList.get(0);
		requestType = REQUEST_TYPE_IMAGE;

		if (drawableResponseHandler == null) {
			drawableResponseHandler = new DrawableResponseHandler();
		}
		requestor.get(categoryInfoImageURL, drawableResponseHandler);
	}

}
