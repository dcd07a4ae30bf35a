/*
 * Shows the browsing history in a sortable list and fetches hotel images for it one at a time.
 * onResume reads the history from UserData, fills the adapter, returns it to list mode and calls
 * startLoading. startLoading requests the image for the first entry that has none; onSucceed and
 * onFailed store the result in that entry and call startLoading again, so requests run one after
 * another. A row tap or the context menu's open entry copies SharedData, sets the hotel number and
 * FAVORITE mode, and pushes PlanListActivity. The delete entry hands the row to the adapter's
 * removeAnim. requestor.cancel is called before edit-mode changes, context menus and saves, and on
 * pause.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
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
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor.Listener;

public class HistoryFragment extends Fragment implements Listener {

	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_OPEN = 0;
	private static final int CONTEXT_MENU_ITEM_DELETE = 1;

	/** 呼び出し元のActivity */
	protected Activity callerActivity;

	private View historyFragment = null;
	private ImageButton editButton = null;
	private SortableHistoryListView sortableList = null;
	private HistorySortableListViewRowAdapter adapter = null;
	/**
	 * True between onResume and onPause; row taps and the open entry do nothing while it is false.
	 */
	private boolean isActive = false;

	/**
	 * After onResume the adapter holds the same Favorite objects as this list, so an image stored
	 * here appears in its row once the adapter redraws.
	 */
	private List<Favorite> items = new ArrayList<Favorite>();

	private ProcessingDialog processingDialog = null;
	/** 写真を落とし中の履歴オブジェクトindex */
	private int hotelImageIndex = -1;

	/** HTTPRequestor */
	private HTTPRequestor requestor = new HTTPRequestor(this);

	/** 写真取得に失敗した時の画像 */
	private Drawable hotelErrorImage = null;

	/**
	 * Created in onCreateView and passed with every image request startLoading makes.
	 */
	private DrawableResponseHandler drawableResponseHandler = null;

	/** クリックを通知するデータクラス **/
	private HistorySharedDataListener sharedDataListener;

	/** コンテキストメニューで選択された中にあるアイテム **/
	private int contextMenuAdapterPosition;

	/** インターフェース */
	public interface HistorySharedDataListener {
		/**
		 * 共有データを取得する
		 * @return 共有データ
		 */
		public SharedData getSharedData();

		/**
		 * 外部Activity起動フラグをセットする
		 */
		public void setClicked(boolean flg);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callerActivity = getActivity();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement HistorySharedDataListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            sharedDataListener = (HistorySharedDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HistorySharedDataListener");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		historyFragment = inflater.inflate(R.layout.sub_history, container, false);

		// ロード中ダイアログの初期化
		processingDialog = new ProcessingDialog(callerActivity);

		// The adapter starts on the still-empty items list; onResume fills it from storage.
		adapter = new HistorySortableListViewRowAdapter(callerActivity, items, HistoryFragment.this);
		sortableList = (SortableHistoryListView)historyFragment.findViewById(R.id.history_sortable_list);
		sortableList.setAdapter(adapter);
		RelativeLayout layout = (RelativeLayout)historyFragment.findViewById(R.id.history_sortable_dragViewBase);
		sortableList.setDragViewBase(layout);
		// リストのクリック時の処理
		sortableList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 注意: onItemClickは画面状態に関わらず呼び出される
				if (isActive) {

					// 再クリックを防ぐために非アクティブ化しておく
					editButton.setClickable(false);
					// The button stays disabled until the next onResume enables it again.
					editButton.setEnabled(false);

					// 履歴リストから、該当の history (HotelListItem)を取得
					Favorite history = adapter.getItem(position);

					// Only the hotel number and FAVORITE search mode are set on the copy before it
					// is passed to PlanListActivity.
					SharedData sharedData = sharedDataListener.getSharedData().copy();
					// ホテルID(SHR_HOTEL)を指定(ホテルIDのみ指定)
					sharedData.setHotelNo(history.getHotelNo());
					// 遷移モード(EVT_MODE)を指定(タッチポイント)
					sharedData.setSearchMode(SearchMode.FAVORITE);

					Intent intent = new Intent(callerActivity, PlanListActivity.class);
					LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
					MainActivity.pushActivity(callerActivity, intent);
					if (!(callerActivity instanceof PlanListActivity)) {
						MainActivity.markingActivity(callerActivity);
					}
				}
			}
		});

		// 編集ボタンの定義
		editButton = (ImageButton)historyFragment.findViewById(R.id.history_edit_button);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Any image request still pending is cancelled before the list changes mode.
				requestor.cancel();

				// 並び替えモードに変更
				HistorySortableListViewRowAdapter.Mode mode = adapter.changeEditMode();

				// The hint toast appears only when edit mode is being entered, not when it is
				// being left.
				if (HistorySortableListViewRowAdapter.Mode.MODE_START_EDIT.equals(mode)) {
					// トーストを表示
					View layout = callerActivity.getLayoutInflater().inflate(R.layout.toast, null);
					TextView text = (TextView) layout.findViewById(R.id.toast_text);
					text.setText("右側のアイコンをドラッグして並び替え");
					Toast toast = new Toast(callerActivity);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		// 戻るボタン
		ImageButton endButton = (ImageButton) historyFragment.findViewById(R.id.history_end_button);
		endButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single ACTION_DOWN back key event is dispatched to the activity.
				KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				callerActivity.dispatchKeyEvent(key);
			}
		});

		// 写真取得に失敗した時の画像
		int readErrWidth = getResources().getDimensionPixelSize(R.dimen.readerr_image_width);
		int readErrHeight = getResources().getDimensionPixelSize(R.dimen.readerr_image_height);
		// Scaled once to the readerr dimensions and reused for every entry whose image fails or
		// has no URL.
		hotelErrorImage = DrawableTools.adjust(getResources().getDrawable(R.drawable.readerr),
				readErrWidth, readErrHeight);

		// DrawableResponseHandler のセットアップ(決め打ちなのが微妙だが、本来はadapterに任せた方がよいかもしれない)
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.sub_company_image_width);
		int imageHeight = -1;
		drawableResponseHandler = new DrawableResponseHandler(imageWidth, imageHeight);

		return historyFragment;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		// Image loading is stopped while the menu is built and started again at the end of this
		// method.
		requestor.cancel();

		// 長押しされたアイテムの情報を取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// 長押しされたアイテムのホテル名を取得
		String text = adapter.getHotelName((int) info.id);
		// 入力情報の長押しのとき、メニューを作成する処理
		menu.setHeaderTitle(text);
		menu.add(0, CONTEXT_MENU_ITEM_OPEN, 0, "宿・ホテルの詳細をみる");
		menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, "閲覧履歴から削除する");
		// The header title is looked up by info.id, while info.position is kept for the open entry
		// in onContextItemSelected.
		contextMenuAdapterPosition = info.position;

		super.onCreateContextMenu(menu, v, menuInfo);

		startLoading();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_OPEN:
			if (isActive) {
				// 再クリックを防ぐために非アクティブ化しておく
				editButton.setClickable(false);
				editButton.setEnabled(false);

				// 履歴リストから、該当の history (HotelListItem)を取得
				Favorite history = adapter.getItem(contextMenuAdapterPosition);

				SharedData sharedData = sharedDataListener.getSharedData().copy();
				// ホテルID(SHR_HOTEL)を指定(ホテルIDのみ指定)
				sharedData.setHotelNo(history.getHotelNo());
				// 遷移モード(EVT_MODE)を指定(タッチポイント)
				sharedData.setSearchMode(SearchMode.FAVORITE);

				Intent intent = new Intent(callerActivity, PlanListActivity.class);
				LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
				MainActivity.pushActivity(callerActivity, intent);
				MainActivity.markingActivity(callerActivity);
			}
			break;
		case CONTEXT_MENU_ITEM_DELETE:
			// 閲覧履歴の一覧からの削除
			// 削除前の件数を保持
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// The count is read before removeAnim, so the checks below count the deleted row: with
			// 2 rows before the delete, 1 remains and the edit button is hidden; with 1 before,
			// the empty notice is shown.
			int count = adapter.getCount();
			// info.id is passed as the index of the row to remove.
			adapter.removeAnim((int)info.id);
			// 編集ボタンの表示／非表示を設定
			if (count <= 2) {
				editButton.setVisibility(View.GONE);
			}
			if (count <= 1) {
				historyFragment.findViewById(R.id.list_none).setVisibility(View.VISIBLE);
			} else {
				historyFragment.findViewById(R.id.list_none).setVisibility(View.GONE);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 「コンテキストメニュー」が開いている場合は閉じる。
		callerActivity.closeContextMenu();
	}

	public List<Favorite> readHistoryList() {

		// The list returned may be null or empty; onResume shows the empty notice in that case.
		UserData userData = ResourceManager.get(UserData.class);
		List<Favorite> list = userData.readHistory();
		return list;
	}

	/**
	 * 閲覧履歴を保存する
	 * @param listToWrite 編集された閲覧履歴リスト
	 */
	public void writetHistoryList(List<Favorite> listToWrite) {

		// nullの場合は空のリストを保存する
		if (listToWrite == null) {
			// A null list is saved as an empty one, which clears the stored history.
			listToWrite = new ArrayList<Favorite>(0);
		}
		UserData userData = ResourceManager.get(UserData.class);
		userData.saveHistory(listToWrite);
		// After saving, loading starts again from the first entry with no image.
		requestor.cancel();

		startLoading();
	}

	/**
	 * （データ作成済みの）アダプタの内容で保存の実行
	 */
	public void writetHistoryList() {
		// items is replaced by the adapter's rows in their current order, so saving and later
		// image loading both follow that order.
		items = adapter.getItems();
		writetHistoryList(items);
	}

	@Override
	public void onResume() {
		isActive = true;
		sharedDataListener.setClicked(false);
		// ローディングダイアログを再表示可能にする
		processingDialog.setActive(true);

		// 閲覧履歴読み込み
		items = readHistoryList();
		// For a null or empty history the adapter is emptied and list_none is shown.
		if (null != items && !items.isEmpty()) {

			if (adapter == null) {
				adapter = new HistorySortableListViewRowAdapter(
						callerActivity, items, this);
			} else {

				adapter.clear();

				for (Favorite fa : items) {
					adapter.add(fa);
				}
			}
			historyFragment.findViewById(R.id.list_none).setVisibility(View.GONE);
		} else {
			adapter.clear();
			adapter.notifyDataSetChanged();
			historyFragment.findViewById(R.id.list_none).setVisibility(View.VISIBLE);
		}
		// Each resume returns the list to normal mode, whatever mode it had before the fragment
		// left.
		adapter.setMode(HistorySortableListViewRowAdapter.Mode.MODE_LIST);

		registerForContextMenu(sortableList);
		// A hotel opened from the list disabled the edit button; it is enabled again here.
		editButton.setClickable(true);
		editButton.setEnabled(true);
		// 編集ボタンの表示／非表示を設定
		if (adapter.getCount() > 1) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
		}

		// Loading starts once the list is filled; each callback then calls startLoading for the
		// next entry.
		startLoading();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
		// The image request in flight is dropped; onResume rereads the history and starts loading
		// again.
		requestor.cancel();
	}


	/**
	 * Scans from the start each time and takes the first entry without an image; -1 means every
	 * entry has one and loading stops. Example: with images on entries 0 and 1 but not 2, the
	 * index becomes 2.
	 */
	public void startLoading() {

		// 画像未取得の最初のアイテムを探して読み込む
		hotelImageIndex = -1;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getHotelImage() == null) {
					hotelImageIndex = i;
					break;
				}
			}

			if (hotelImageIndex != -1 ) {

				String url = items.get(hotelImageIndex).getHotelUrl();
				if (null != url) {
					// Only one request is in flight at a time; hotelImageIndex names the entry its
					// callback fills.
					requestor.get(url, drawableResponseHandler);
				} else { // ホテル画像が無かった時
					// With no URL the error image is set directly and no request is made; loading
					// moves on to the next entry.
					items.get(hotelImageIndex).setHotelImage(
							hotelErrorImage);
					reflashImage();
					// Each entry without a URL adds one nested startLoading call before the next
					// request is made.
					startLoading();
				}
			}
		}
	}

	/**
	 * items の各アイテムの画像を更新
	 * items　差し替えで反映されない時はこっちを使う。
	 */
	private void reflashImage() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * HTTPRequestor タスク完了
	 */
	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object result) {
		Drawable dwImage = null;

		// A null result is logged and given the error image, the same as a failed request.
		if (null == result) {
			AppLog.error("Unresolved error", ":result not image(", uri, ")");

			dwImage = hotelErrorImage;
		} else {
			dwImage = (Drawable) result;
		}

		// 写真差込
		items.get(hotelImageIndex).setHotelImage(dwImage);

		reflashImage();

		startLoading();
	}

	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable cause) {

		// 写真差込(エラーイメージ)
		items.get(hotelImageIndex).setHotelImage(hotelErrorImage);

		reflashImage();

		startLoading();
	}
}
