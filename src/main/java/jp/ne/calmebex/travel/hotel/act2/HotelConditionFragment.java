/*
 * Builds the search-condition panel shown inside the hotel list activity. It inflates the layout,
 * has a SearchConditionManager fill the list area with condition rows, and wires the search
 * button, the back button and the floating bar. The isActive flag is set in onResume and cleared
 * in onPause, and it gates the search button so a search can start only while the fragment is
 * resumed. A search click disables the button, and reflash (run from onResume) re-enables it and
 * has the manager redraw its rows.
 */
package jp.ne.calmebex.travel.hotel.act2;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.SearchConditionManager;

/**
 * 条件設定画面
 */
public class HotelConditionFragment extends Fragment {
	/** ホテルリスト画面制御 */
    private HotelListActivity hotelListActivity = null;
	/** 条件設定画面ビュー */
	private View conditionFragmentView = null;
	/** 共有データ */
	private SharedData sharedData = null;
	/** 条件設定領域マネージャー */
	private SearchConditionManager searchMan;
	/** 検索ボタン */
	private View searchButton = null;
	/** 画面がアクティブか否か */
	private boolean isActive = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to HotelListActivity, so any other host activity throws
        // ClassCastException; onCreateView relies on this reference being set here first.
        hotelListActivity = (HotelListActivity)getActivity();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sharedData = hotelListActivity.getSharedData();

		// ビューを構築する
		conditionFragmentView = inflater.inflate(R.layout.act2_hotel_condition, container, false);

        // 縦表示の場合、表示サイズを変更する
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager wm = (WindowManager) hotelListActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();    //デフォルトのディスプレイを取得する
			int h = display.getHeight();    //ウィンドウの高さ
			// The height is truncated before doubling: for example, a 1280 px display gives (1280
			// / 3) * 2 = 426 * 2 = 852. In landscape the layout keeps its XML size.
			h = (h / 3) * 2;    //3分の2にする

			conditionFragmentView.setLayoutParams(new LinearLayout.LayoutParams(450, h));
		}

		// 検索ボタン
		searchButton = conditionFragmentView.findViewById(R.id.SearchButton);
		searchButton.setOnClickListener(
		        new View.OnClickListener() {
					public void onClick(View v) {
						// Clicks that arrive while the fragment is paused are dropped.
						if (isActive) {
							// 検索中はボタンを押させない
							searchButton.setClickable(false);

							// The button stays unclickable until reflash runs again from onResume.
							hotelListActivity.searchHotels();
						}
					}
				});

		// フローティングバーのタッチイベントは消費しない
		conditionFragmentView.findViewById(R.id.floatingBar).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						// Returning false leaves the touch unconsumed, so views underneath the bar
						// still receive it.
						return false;
					}
				});

		// 戻るボタン
		ImageButton endButton = (ImageButton)conditionFragmentView.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A synthetic back-key down event goes through the activity's own key dispatch, so
				// this button behaves like the back handling there.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				hotelListActivity.dispatchKeyEvent(keyEvent);
			}
		});

		// 条件設定領域の部品生成

		ViewGroup list = (ViewGroup)conditionFragmentView.findViewById(R.id.list);

		// 区切り線のドローアブル
		int divider = R.drawable.list_divider;
        // A new manager is built each time the view is created, so it is bound to the shared data
        // current at that moment.
        searchMan = new SearchConditionManager(hotelListActivity, sharedData, divider);

		// 日付
		searchMan.addDateView(true);

		// 連泊
		searchMan.addNightsView(true);

		// 部屋数
		searchMan.addRoomView(true);

		// 予算
		searchMan.addBudgetView(true);

		// 食事
		searchMan.addMealConditionView(true);

		// こだわり
		searchMan.addKodawariView(true);

		// 同行者
		searchMan.addCompanyView(false);

		// テーマ
		searchMan.addLabelView("テーマで絞り込み", false);
		searchMan.addSelectionView(false);

        // 条件設定領域のビューを構築
	    searchMan.addViewToViewGroup(list);

	    return conditionFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// アクティブ状態にする
		isActive = true;

		hotelListActivity.setClicked(false);

		// 画面を最新の状態にする
		reflash();
	}

	@Override
	public void onPause() {
		super.onPause();

		isActive = false;
		// The manager is deactivated together with the fragment flag; reflash reactivates it on
		// resume.
		searchMan.setActive(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a configuration change, the manager's searching view is hidden.
        searchMan.hideSearchingView();
	}

	/**
	 * 状態を保持しているリストを再構築し、表示を再表示する。
	 */
	void reflash() {
		// Undoes the setClickable(false) made by the search click.
		searchButton.setClickable(true);
		searchMan.setActive(true);

		// ビューを再表示する
		searchMan.reflash();
	}

}
