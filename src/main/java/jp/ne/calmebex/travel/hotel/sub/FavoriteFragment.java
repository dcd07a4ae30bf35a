/*
 * Lists saved favorites in a sortable list, opens the plan list for a favorite on tap or through a
 * context menu, and loads each favorite's thumbnail one request at a time. onResume rereads the
 * favorites from UserData into the adapter and calls startLoading. startLoading finds the first
 * item without an image and either fetches its image URL or, if that URL is unknown, searches the
 * hotel to learn it. onSucceed and onFailed update that item, picked by hotelImageIndex and
 * requestType, and then call startLoading again. The chain therefore moves on item by item until
 * none lacks an image.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.ProcessingDialog;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.Favorite;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.model.HotelSearchResult;
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

public class FavoriteFragment extends Fragment implements HTTPRequestor.Listener {
	/**
	 * Menu item ids given to menu.add and matched against getItemId in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_OPEN = 0;
	private static final int CONTEXT_MENU_ITEM_DELETE = 1;

	protected Activity callerActivity;
	private FavoriteSharedDataListener sharedDataListener;
	private View favoriteFragment = null;
	private ImageButton editButton = null;

	private SortableListView sortableList = null;
	private FavoriteSortableListViewRowAdapter adapter = null;

	/**
	 * True only between onResume and onPause; list taps and the "open" menu item are ignored
	 * otherwise.
	 */
	private boolean isActive = false;

	/**
	 * Replaced on each resume and on each implicit save. startLoading and the HTTP callbacks index
	 * into this list, and the adapter holds the same Favorite objects, so images set here show
	 * after notifyDataSetChanged.
	 */
	private List<Favorite> items = new ArrayList<Favorite>();

	/**
	 * Recorded when the context menu opens and read when its "open" item is chosen.
	 */
	private int contextMenuAdapterPosition;

	private ProcessingDialog processingDialog = null;

	/** 各一覧の画像を取得する際に使用するデータのインデックス */
	private int hotelImageIndex = -1;

	/** HTTPリクエスター */
	private HTTPRequestor requestor = new HTTPRequestor(this);

	/** エラー後の画像 */
	private Drawable hotelErrorImage = null;

	/** 共通ハンドラ */
	private DrawableResponseHandler drawableResponseHandler = null;

	/**
	 * Set before each request so that onSucceed knows whether content is an image or a hotel
	 * search result.
	 */
	private static enum RequestType {
		IMAGE, HOTEL
	}

	/** リクエストタイプ */
	private RequestType requestType = RequestType.IMAGE;

	/*
	 * Fragment生成時の最初の処理
	 *
	 * @see
	 * android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callerActivity = getActivity();
	}

	/*
	 * Activity と接続された時に呼出される
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// A host that does not implement FavoriteSharedDataListener fails here with a message
			// naming the activity.
			sharedDataListener = (FavoriteSharedDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FavoriteSharedDataListener");
		}
	}

	/*
	 * Fragment に紐づいたレイアウトを生成
	 *
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		favoriteFragment = inflater.inflate(R.layout.sub_favorite, container,
				false);

		processingDialog = new ProcessingDialog(callerActivity);

		// Starts over the empty items list; onResume clears the adapter and refills it from
		// storage.
		adapter = new FavoriteSortableListViewRowAdapter(callerActivity, items, this);

		sortableList = (SortableListView) favoriteFragment.findViewById(R.id.favorite_sortable_list);
		sortableList.setAdapter(adapter);
		sortableList.setDragViewBase((RelativeLayout)favoriteFragment.findViewById(R.id.favorite_sortable_dragViewBase));
		sortableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps while the fragment is pausing or not yet resumed.
				if (isActive == false) {
					return;
				}
				// The edit button stays disabled until the next onResume enables it again.
				editButton.setClickable(false);
				editButton.setEnabled(false);

				// 呼び出し元のSharedDataのコピーに宿と検索モードを設定し、次の画面に渡す
				// (呼び出し元の検索条件は変えない)
				SharedData sharedData = sharedDataListener.getSharedData().copy();

				// 宿・ホテル
				Favorite selectedFavorite = adapter.getItem(position);
				sharedData.setHotelNo(selectedFavorite.getHotelNo());

				// 検索モード
				sharedData.setSearchMode(SearchMode.FAVORITE);

				// MainActivity で発行されたIntentに SharedData を設定しておく
				Intent i = new Intent(callerActivity, PlanListActivity.class);
				LocalExtraBroker.put(i, SharedData.EXTRA_KEY_SHARED_DATA,
						sharedData);
				MainActivity.pushActivity(callerActivity, i);
				// On this tap path the host is marked only when it is not itself a
				// PlanListActivity; the context-menu path marks it unconditionally.
				if (!(callerActivity instanceof PlanListActivity))
				{
					MainActivity.markingActivity(callerActivity);
				}
			}
		});

		editButton = (ImageButton) favoriteFragment.findViewById(R.id.favorite_edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavoriteSortableListViewRowAdapter.Mode result = adapter.changeEditMode();
				// Any pending thumbnail request is dropped when edit mode is toggled; loading
				// restarts on the next startLoading, for example after a save.
				requestor.cancel();

				// 移動モードに入ったらトースト表示
				if (FavoriteSortableListViewRowAdapter.Mode.MODE_START_EDIT.equals(result)) {
					View toastView = callerActivity.getLayoutInflater()
							.inflate(R.layout.toast, null);
					TextView tv = (TextView) toastView
							.findViewById(R.id.toast_text);
					tv.setText("右側のアイコンをドラッグして並び替え");

					Toast toast = new Toast(callerActivity);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(toastView);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		// 決定ボタンのタッチイベント
		final ImageButton endButton = (ImageButton) favoriteFragment
				.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				callerActivity.dispatchKeyEvent(keyevent);
			}
		});

		// 宿・ホテルの画像の取得でエラーが発生した場合の表示画像
		int errImageWidth = getResources().getDimensionPixelSize(
				R.dimen.readerr_image_width);
		int errImageHeight = getResources().getDimensionPixelSize(
				R.dimen.readerr_image_height);
		// Scaled once and reused for every item whose image or hotel lookup fails.
		hotelErrorImage = DrawableTools.adjust(getResources().getDrawable(
				R.drawable.readerr), errImageWidth, errImageHeight);

		// 宿・ホテル画像のサイズを取得
		int width = getResources().getDimensionPixelSize(
				R.dimen.sub_company_image_width);
		int height = -1;
		// ハンドラは使い回しで使用するので初期化
		drawableResponseHandler = new DrawableResponseHandler(width, height);

		return favoriteFragment;
	}

	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Loading pauses while the menu is built and restarts at the end of this method.
		requestor.cancel();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(adapter.getHotelName((int)info.id));
		menu.add(0, CONTEXT_MENU_ITEM_OPEN, 0, "宿・ホテルの詳細をみる");
		menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, "お気に入りから削除する");

		// Kept so the "open" item can find the favorite after the menu closes.
		contextMenuAdapterPosition = info.position;

		super.onCreateContextMenu(menu, v, menuInfo);

		startLoading();
	}

	/* (非 Javadoc)
	 * @see android.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_OPEN: {
			if (isActive == false) {
				// フラグメント終了中は選択させない
				break;
			}
			editButton.setClickable(false);
			editButton.setEnabled(false);

			// 呼び出し元のSharedDataのコピーに宿と検索モードを設定し、次の画面に渡す
			// (呼び出し元の検索条件は変えない)
			// 宿・ホテル
			Favorite selectedFavorite = adapter
					.getItem(contextMenuAdapterPosition);
			SharedData sharedData = sharedDataListener.getSharedData().copy();
			sharedData.setHotelNo(selectedFavorite.getHotelNo());
			sharedData.setSearchMode(SearchMode.FAVORITE);

			// MainActivity で発行されたIntentに SharedData を設定しておく
			Intent i = new Intent(callerActivity, PlanListActivity.class);
			LocalExtraBroker.put(i, SharedData.EXTRA_KEY_SHARED_DATA,
					sharedData);
			MainActivity.pushActivity(callerActivity, i);
			// Unlike the list-tap path, the host is marked even when it is a PlanListActivity.
			MainActivity.markingActivity(callerActivity);
		}
			break;
		case CONTEXT_MENU_ITEM_DELETE: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// 要素削除前のカウント
			int itemCount = adapter.getCount();
			//  ドキュメントでは要素削除と記載されているが実体はインデックス
			adapter.removeAnim((int)info.id);
			// 2以下　⇒　2-1 == 1 なので要素削除後のカウントとなる
			if (itemCount <= 2) {
				// Example: 2 items before the delete leave 1, and a single row has nothing to
				// reorder, so the edit button is hidden.
				editButton.setVisibility(View.GONE);
			}
			// 1以下　⇒　1-1 == 0 なので要素削除後のカウントとなる
			if (itemCount <= 1) {
				// 1件(0件)のサービスのみの場合
				// listNoneが表示されていないので表示させる
				favoriteFragment.findViewById(R.id.list_none).setVisibility(View.VISIBLE);
			} else {
				// At least one row remains, so the empty-list message is hidden.
				favoriteFragment.findViewById(R.id.list_none).setVisibility(View.GONE);
			}
		}
			break;
		}

		// Both menu items still fall through to the framework handler.
		return super.onContextItemSelected(item);
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.app.Fragment#onConfigurationChanged(android.content.res.Configuration
	 * )
	 */
	@Override
	public void onConfigurationChanged(Configuration
			newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any open context menu is closed when the configuration changes.
		callerActivity.closeContextMenu();
	}

	/**
	 * お気に入り一覧を読み込む
	 */
	public List<Favorite> readFavoriteList() {
		UserData userData = ResourceManager.get(UserData.class);

		return userData.readFavorite();
	}

	/**
	 * お気に入り一覧を保存する
	 */
	public void writetFavoriteList(List<Favorite> sortedItems) {
		if (sortedItems == null) {
			// A null list is stored as an empty list, so storage always receives a list.
			sortedItems = new ArrayList<Favorite>(0);
		}

		UserData userData = ResourceManager.get(UserData.class);
		userData.saveFavorite(sortedItems);

		// Loading restarts after saving so that the image chain follows the saved list.
		requestor.cancel();
		startLoading();
	}

	/**
	 * 暗黙的にお気に入り一覧を保存する
	 */
	public void writetFavoriteList() {
		// Adopts the adapter's current order so that the indexes startLoading uses match what was
		// saved.
		items = adapter.getItems();
		writetFavoriteList(items);
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		isActive = true;

		// Resets the host's clicked flag each time the fragment becomes visible.
		sharedDataListener.setClicked(false);

		// キャンセル可能にしておく
		processingDialog.setActive(true);

		// Favorites are reread from storage on every resume. A null or empty result empties the
		// adapter and shows the empty-list message.
		items = readFavoriteList();
		if (items == null || items.isEmpty()){
			//お気に入りが無い場合
			adapter.clear();
			adapter.notifyDataSetChanged();
			favoriteFragment.findViewById(R.id.list_none).setVisibility(View.VISIBLE);
		} else {
			// アダプタの初期化
			if(adapter == null){
				adapter = new FavoriteSortableListViewRowAdapter(callerActivity, items, this);
			} else {
				adapter.clear();
				for (Favorite favorite : items) {
					adapter.add(favorite);
				}
			}
			favoriteFragment.findViewById(R.id.list_none).setVisibility(View.GONE);
		}
		// Every resume returns the list to normal mode, leaving any edit mode.
		adapter.setMode(FavoriteSortableListViewRowAdapter.Mode.MODE_LIST);

		// Long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(sortableList);

		// A hotel opened from the list disabled the edit button; it is enabled again here.
		editButton.setClickable(true);
		editButton.setEnabled(true);
		// Example: 1 favorite hides the button and 2 or more show it, because sorting needs at
		// least two rows.
		if (adapter.getCount() > 1) {
			// 複数件あれば並び替えできるので表示する
			editButton.setVisibility(View.VISIBLE);
		} else {
			// 一件のみ選択肢の場合は消しておく
			editButton.setVisibility(View.GONE);
		}

		// Starts the thumbnail chain for the freshly read items.
		startLoading();

		super.onResume();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		isActive = false;
		// Drops any pending request so that no callback updates items after the pause.
		requestor.cancel();

		super.onPause();

	}

	/**
	 * 読み込みに関する処理を開始する。
	 */
	public void startLoading() {
		// お気に入り画像の読み込み

		//リストのすべての画像の取得が完了している場合は処理は行わない
		hotelImageIndex = -1;
			// 画像が取得できていないリストを検索
		if (items != null){
			// Picks the first item whose image is still null; if there is none, the index stays -1
			// and nothing is requested.
			for ( int i = 0; i < items.size(); i++ ) {
				// お気に入りの画像が取得できていない要素があった場合
				if ( items.get(i).getHotelImage() == null ) {
					// 取得できていないリストのインデックス
					hotelImageIndex = i;
					break;
				}
			}
			// リストに未読込データがある場合
			if ( hotelImageIndex != -1 ) {
				String url = this.items.get(this.hotelImageIndex).getHotelUrl();
				// 画像URLが取得済みであれば画像を取得する
				if ( url != null ) {
					// The image URL is known, so only the thumbnail is fetched.
					requestType = RequestType.IMAGE;
					// サムネイル画像の取得
					requestor.get(url, drawableResponseHandler);
				} else {
					// 宿・ホテルの画像URLを取得するために再度検索APIを実行
					searchHotel(items.get(this.hotelImageIndex).getHotelNo());
				}
			}
		}
	}

	/**
	 * 宿・ホテルIDから宿・ホテル情報を検索し画像URLを取得
	 *
	 * @param hotelNo　宿・ホテルID
	 */
	private void searchHotel(String hotelNo) {
		// Marks the pending request so that onSucceed reads the content as a HotelSearchResult.
		requestType = RequestType.HOTEL;

		SharedData sharedData = ResourceManager.get(SharedData.class);
		// The result comes back through this fragment's requestor, and so reaches onSucceed or
		// onFailed.
		sharedData.searchHotelInfo(hotelNo, this.requestor);
	}

	private void reflashImage() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
		switch (requestType) {
		case IMAGE:
			Drawable resultDrawable = null;
			// Null content is treated like a failed load and gets the error image.
			if ( content == null ) {
				// 認識できない場合
				AppLog.error("Unresolved error", ":result not image(", uri, ")");
				// 該当のエラーイメージを設定
				resultDrawable =  hotelErrorImage;
			} else {
				// jpgやpng画像のDrawable
				resultDrawable = (Drawable)content;
			}
			// Setting a non-null image removes this item from the next startLoading scan.
			items.get(hotelImageIndex).setHotelImage(resultDrawable);
			reflashImage();
			break;
		case HOTEL:
			HotelSearchResult result = (HotelSearchResult) content;
			// A result without hotels (e.g. the hotel is no longer listed) leaves the URL unset.
			if (result != null && result.getHotels() != null && !result.getHotels().isEmpty()) {
				// Only the first hotel of the result supplies the image URL.
				HotelInfo info = result.getHotels().get(0);

				if (info != null) {
					items.get(hotelImageIndex).setHotelUrl(info.getImageURL());
				}
			}

			// Without a URL the error image is set, so the next scan moves on instead of searching
			// this hotel again.
			if (items.get(hotelImageIndex).getHotelUrl() == null) {
				items.get(hotelImageIndex).setHotelImage(hotelErrorImage);
			}

			break;
		}

		// Continues with the next item that still has no image.
		startLoading();
	}

	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
		// Any failure, whether of the image or the hotel search, gives the current item the error
		// image so that the chain can advance.
		items.get(hotelImageIndex).setHotelImage(hotelErrorImage);

		reflashImage();
		startLoading();
	}

	/**
	 * FavoriteFragment に コンテキストを持たせるリスナ
	 * (Activity用)
	 */
	public interface FavoriteSharedDataListener {
		/**
		 * 共有データの取得
		 *
		 * @return 共有データ
		 */
		public SharedData getSharedData();

		/**
		 * 選択済みにする
		 * 
		 * @param flag
		 *            true 選択済み false 未選択
		 */
		public void setClicked(boolean flag);
	}
}
