/*
 * Shows the plan search results of PlanListActivity as a paged ListView with a sort radio group.
 * On the first display the list holds only a "searching" header row. Later displays wrap a
 * plan-row adapter in a HeaderFooterAdapter whose footers drive paging: a loading row that asks
 * for the next page when drawn, or a message row for a load error or for no results. reflash
 * re-reads the plan list from the activity, rebuilds the adapter only when the page changes state,
 * then resets the footers and sort buttons. The flags isButtomCLick and befoerSearchOrder keep
 * programmatic radio checks from starting searches and let a sort change be undone.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.HeaderFooterAdapter;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.enums.SearchOrder;
import jp.ne.calmebex.travel.hotel.model.PlanInfo;

/**
 * プラン一覧表示画面(Fragment)
 */
public class PlanListFragment extends Fragment {

	/**
	 * PlanListActivity
	 */
	private PlanListActivity planListActivity = null;

	/**
	 * SharedData
	 */
	private SharedData sharedData = null;

	/**
	 * PlanInfoリスト
	 */
	private List<PlanInfo> planList = null;

	/**
	 * 画面表示
	 */
	private View planFragment = null;

	/**
	 * フッター区切り線
	 */
	private View footerDivider = null;

	/**
	 * プログレス
	 */
	private View loadingRowView = null;

	/**
	 * メッセージ
	 */
	private View messageRowView = null;

	/**
	 * 検索中の表示
	 */
	private View sercgingRowView = null;

	/**
	 * 初回表示かどうかのフラグ (true:初回表示)
	 */
	private boolean isFirstTime = true;

	/**
	 * 0件かどうかのフラグ (true:0件)
	 */
	private boolean isPlanNone = false;

	/**
	 * 並べ替えフラグ (true:並び替え実行)
	 */
	private boolean isSorting = false;

	/**
	 * ボタンコントロール (true：クリック時)
	 */
	private boolean isButtomCLick = true;

	/**
	 * HeaderFooterAdapter
	 */
	private HeaderFooterAdapter headerAdapter = null;

	/**
	 * ListAdapter
	 */
	private BaseAdapter listAdapter = null;

	/**
	 * メッセージ表示
	 */
	private TextView messageTextView = null;

	/**
	 * ソートボタン
	 */
	private RadioGroup orderRadioGroup = null;

	/**
	 * 口コミマーク
	 */
	private ImageView tabKuchikomi = null;

	/**
	 * ウィンドウ高さ
	 */
	private int windowHeight = 0;

	/**
	 * 履歴処理用ソートオーダー
	 */
	private SearchOrder befoerSearchOrder = SearchOrder.OSUSUME;


	// Fragment

	/**
	 * 内部データの初期化
	 *
	 *@param savedInstanceState bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the host activity to be a PlanListActivity; every later step reads plans,
		// paging state and SharedData through this reference.
		this.planListActivity = (PlanListActivity) this.getActivity();
	}

	/**
	 * 画面表示
	 *
	 * @param inflater LayoutInflater
	 * @param container ViewGroup
	 * @param savedInstanceState bundle
	 * @return ビューレイアウト
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// プラン情報リスト
		this.planList = this.planListActivity.getPlanList();

		// 本体画面
		this.planFragment  = inflater.inflate(R.layout.act3_plan_list_sub, container, false);

		// フッターView生成
		this.footerDivider		= inflater.inflate(R.layout.common_list_divider, null);
		// These rows are inflated once and reused as footers, so reflash can remove and re-add the
		// same instances by identity.
		this.loadingRowView		= inflater.inflate(R.layout.common_loading_row, null);
		this.messageRowView		= inflater.inflate(R.layout.common_message_row, null);
		this.sercgingRowView = inflater.inflate(R.layout.act3_plan_serching, null);

		// 表示画面サイズ取得
		WindowManager wm = (WindowManager) this.planListActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The ListView is given a fixed height of the display height minus 80 pixels; for an
		// 800-pixel display the list is 720 pixels tall.
		this.windowHeight = display.getHeight() - 80;

		// 初回表示の判定
		this.isFirstTime = this.planListActivity.isFirstTime();

		// The activity keeps the first-time flag, so a recreated fragment skips the searching page
		// once results have been shown.
		if (this.isFirstTime) {
			// 初回ページ表示
			this.setFirstTimePage();
		}
		else {
			// Preset so that reflash, called just after, does not rebuild the page a second time
			// for the same empty or non-empty state.
			if (this.planList.size() == 0) {
				this.isPlanNone = true;
			}
			else {
				this.isPlanNone = false;
			}

			// 2回目以降の表示
			this.setSerchedPage();
			this.reflash();
		}
		return this.planFragment;
	}

	/**
	 * 初回表示設定
	 */
	void setFirstTimePage() {

		// Adapter作成
		this.headerAdapter = new HeaderFooterAdapter() {

			/**
			 * getView処理
			 */
			public View getView(int position, View convertView, ViewGroup parent) {

				// No behaviour is added here; this adapter holds only the searching header and has
				// no plan rows.
				View view = super.getView(position, convertView, parent);
				return view;
			}
		};

		this.headerAdapter.setAllItemsEnabled(false);

		// 検索中の表示をヘッダーに追加
		this.headerAdapter.addHeader(this.sercgingRowView, false);
		final ListView listView = (ListView) this.planFragment.findViewById(R.id.listView);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, this.windowHeight));
		listView.setAdapter(headerAdapter);

		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only header rows react, by running their own click listener.
					if (PlanListFragment.this.headerAdapter.containsHeader(view)) {
						view.performClick();
					}
				}
			}
		);

		//　口コミマーク
		this.tabKuchikomi = (ImageView) this.planFragment.findViewById(R.id.tab_kuchikomi);
		// The review mark stays hidden unless the activity reports review data.
		if (this.planListActivity.isReview()) {
			this.tabKuchikomi.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 通常表示設定
	 */
	private void setSerchedPage() {

		// リスト部分取得
		final ListView listView = (ListView) this.planFragment.findViewById(R.id.listView);

		// Clears the image of each row moved to the scrap heap, so recycled rows do not keep their
		// drawables.
		listView.setRecyclerListener( new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				ImageView imageView = (ImageView) view.findViewWithTag("image");
				if (imageView != null) {
					imageView.setImageDrawable(null);
				}
			}
		});

		// Adapter作成
		this.headerAdapter = new HeaderFooterAdapter() {

			/**
			 * getView処理
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				// Drawing the loading footer means the user has scrolled to the end, so the next
				// page is requested, unless a search is already running.
				if (view == PlanListFragment.this.loadingRowView && !PlanListFragment.this.planListActivity.isSerching()) {
					PlanListFragment.this.planListActivity.loadNextPage();
				}
				return view;
			}
		};

		this.headerAdapter.setAllItemsEnabled(false);

		// メッセージ部分
		this.messageRowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry of a failed page: starts the next-page load and refreshes so the message
				// footer is swapped for the loading row.
				if (!planListActivity.isSerching())
				{
					planListActivity.loadNextPage();
					reflash();
				}
			}
		});

		// Touches on the row itself are turned off; the list's item click calls performClick,
		// which runs the listener above whatever the clickable state.
		this.messageRowView.setClickable(false);
		// Kept so that reflash can set the error or empty text without searching the row again.
		this.messageTextView = (TextView) this.messageRowView.findViewWithTag("message");

		// ベースListAdapter
		this.listAdapter = new BaseAdapter() {

			/**
			 * リスト数を返す
			 *
			 * @return List数
			 */
			public int getCount() {
				// Counts plans only; header and footer rows are added by headerAdapter.
				return PlanListFragment.this.planList.size();
			}

			/**
			 * リスト要素を返す
			 *
			 * @param position リストの行番号
			 * @return リスト要素
			 */
			public Object getItem(int position) {
				return PlanListFragment.this.planList.get(position);
			}

			/**
			 * リスト要素のIDを返す
			 *
			 * @param position リストの行番号
			 * @return リスト要素ID
			 */
			public long getItemId(int position) {
				return position;
			}

			/**
			 * リスト要素をレイアウトに流し込む
			 * @param position リストの行番号
			 * @param convertView Viewオブジェクト
			 * @param parent ViewGroup
			 * @return レイアウトViewオブジェクト
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				// Rows from act3_plan_list_row are reused; each field is found by its view tag and
				// overwritten for the new position.
				if (convertView == null) {
					view = PlanListFragment.this.planListActivity.getLayoutInflater().inflate(R.layout.act3_plan_list_row, null);
				}

				// 表示設定
				ImageView imageView = (ImageView) view.findViewWithTag("image");
				TextView nameTextView  = (TextView) view.findViewWithTag("name");
				TextView roomTextView  = (TextView) view.findViewWithTag("room");
				TextView mealTextView = (TextView) view.findViewWithTag("meal");
				TextView priceTextView = (TextView) view.findViewWithTag("price");

				PlanInfo planInfo = PlanListFragment.this.planList.get(position);

				// リソース
				ResourceManager rm = ResourceManager.getInstance();
				MasterData masterData = ResourceManager.get(MasterData.class);
				// The row image is the ON-state image of the plan's site, taken from MasterData
				// and loaded from the app assets.
				String path = masterData.getSiteImage(planInfo.getSite().getCode(), ImageState.ON);

				// 各表示項目
				imageView.setImageDrawable(rm.getDrawableFromAssets(path));
				nameTextView.setText(planInfo.getName());
				roomTextView.setText(planInfo.getRoom());
				mealTextView.setText(planInfo.getMeal());
				priceTextView.setText(PlanListFragment.this.planListActivity.getPriceText(planInfo));

				// 割り振りを返す
				return view;
			}
		};

		// アダプター割り振り
		this.headerAdapter.setAdapter(this.listAdapter);

		// AdapteをViewに流し込む
		listView.setAdapter(this.headerAdapter);

		// リストclickイベント発生
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {

				/**
				 * クリックイベント発生
				 */
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Header and footer rows forward the click to their own listener; only plan
					// rows open the site screen, and not while a search runs.
					if (PlanListFragment.this.headerAdapter.containsHeader(view)) {
						view.performClick();
					}
					else if (headerAdapter.containsFooter(view)) {
						view.performClick();
					}
					else {
						if (!PlanListFragment.this.planListActivity.isSerching()) {
							PlanListFragment.this.planListActivity.startSiteActivity(PlanListFragment.this.planList.get((int) id));
						}
					}
				}
			}
		);

		// 各種サイズの再設定
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, this.windowHeight));

		// 共有データ
		this.sharedData = this.planListActivity.getSharedData();

		// ソートボタン
		this.orderRadioGroup = (RadioGroup) this.planFragment.findViewById(R.id.order_radiogroup);
		// The sort buttons are shown only on the results page; reflash decides whether they are
		// enabled.
		this.orderRadioGroup.setVisibility(View.VISIBLE);
		this.orderRadioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {

					/**
					 * ソートボタンが押された時のイベント
					 * @param group Viewグルーブ
					 * @param checkedId 選択したボタンのID
					 */
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Sorting is ignored with fewer than two plans, the same limit reflash
						// uses to enable the buttons, and for the clearCheck() in
						// setSortEnabled(false), which checks no button.
						if (checkedId != -1 && PlanListFragment.this.listAdapter.getCount() >= 2) {

							// 押されたボタンの種類
							SearchOrder affterSearchOrder = SearchOrder.OSUSUME;
							// The default OSUSUME is kept for any ID other than the three buttons.
							switch(checkedId) {
								case R.id.order_osusume_radio:
									affterSearchOrder = SearchOrder.OSUSUME;
									break;
								case R.id.order_low_radio:
									affterSearchOrder = SearchOrder.LOW;
									break;
								case R.id.order_high_radio:
									affterSearchOrder = SearchOrder.HIGH;
									break;
							}

							// 履歴比較
							if (!PlanListFragment.this.befoerSearchOrder.equals(affterSearchOrder)) {
								// SharedDataの値を変更
								PlanListFragment.this.sharedData.setSearchOrder(affterSearchOrder);

								// クリック処理中でない時
								if (!PlanListFragment.this.isButtomCLick) {
									RadioButton redio = (RadioButton) group.findViewById(checkedId);
									// 選択されたら、新しい検索結果を取得
									if (redio != null && redio.isChecked()) {
										PlanListFragment.this.isButtomCLick = true;
										// isSorting makes the next reflash with results rebuild
										// the page even though the list was already non-empty.
										PlanListFragment.this.isSorting = true;
										PlanListFragment.this.planListActivity.searchNewPlans();
									}
								}
							}
						}
					}
				}
			);

		//　口コミマーク
		this.tabKuchikomi = (ImageView) this.planFragment.findViewById(R.id.tab_kuchikomi);
		if (this.planListActivity.isReview()) {
			this.tabKuchikomi.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * リロード設定
	 */
	void reflash() {
		// プランデータ取得
		this.planList = this.planListActivity.getPlanList();

		// プラン結果の判定
		if (this.planList.size() == 0) {
			// ０件
			if (!this.isPlanNone) {
				// Switching to the empty state rebuilds the page once; later empty refreshes skip
				// the rebuild because isPlanNone is already true.
				this.isPlanNone = true;
				this.setSerchedPage();
			}
		}
		else {
			// データあり
			if (this.isSorting) {
				// ソート処理の時
				this.isSorting = false;
				this.isPlanNone = false;
				this.setSerchedPage();
			}
			else if (this.isFirstTime || this.isPlanNone) {
				// 初回表示か0件のあとにプランがある
				this.isPlanNone = false;
				this.setSerchedPage();
			}
		}

		// Fragment変数
		this.sharedData = this.planListActivity.getSharedData();

		// ListViewの設定
		this.headerAdapter.removeFooter( this.footerDivider);
		// All three footers are removed first so each refresh adds at most one set, whatever the
		// previous state was.
		this.headerAdapter.removeFooter( this.loadingRowView);
		this.headerAdapter.removeFooter( this.messageRowView);
		if (this.planListActivity.hasNextPage()) {
			// 次ページあり
			this.headerAdapter.addFooter(this.footerDivider, false);

			// While a next page exists, a failed load shows the message row for retry; otherwise
			// the loading row that triggers the next load is shown.
			if (this.planListActivity.isNextPageError()) {
				// ページエラーあり
				this.headerAdapter.addFooter( this.messageRowView, true);
				this.messageTextView.setText("\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			}
			else {
				// ページエラーなし
				this.headerAdapter.addFooter( this.loadingRowView, false);
			}
		}
		else if (this.planList.isEmpty()){
			// 次ページなし、0件
			this.headerAdapter.addFooter(this.messageRowView, false);
			this.messageTextView.setText("\u6761\u4ef6\u306b\u5408\u3046\u30d7\u30e9\u30f3\u304c\u3042\u308a\u307e\u305b\u3093\u3002");
		}

		// ソートボタンの設定
		if (this.listAdapter.getCount() > 1 && !this.planListActivity.isSerching()) {
			this.setSortEnabled(true);
			// ソート設定
			switch (this.sharedData.getSearchOrder()) {

			case OSUSUME:
				this.orderRadioGroup.check(R.id.order_osusume_radio);
				break;
			case LOW:
				this.orderRadioGroup.check(R.id.order_low_radio);
				break;
			case HIGH:
				this.orderRadioGroup.check(R.id.order_high_radio);
				break;
			// RATE has no button of its own, so the recommended button is checked for it.
			case RATE:
				this.orderRadioGroup.check(R.id.order_osusume_radio);
				break;
			}
		}
		else {
			this.setSortEnabled(false);
		}
		// Records the order now applied; the radio listener and setSortRadioGroup compare against
		// it.
		this.befoerSearchOrder = this.sharedData.getSearchOrder();
		this.listAdapter.notifyDataSetChanged();
		// Re-enables search on user radio checks, which must happen after the programmatic check
		// calls above.
		this.isButtomCLick = false;
		this.isFirstTime = false;
		// Passed back so a recreated fragment starts on the results page.
		this.planListActivity.setFirstTime(this.isFirstTime);
	}


	/**
	 * リロード設定
	 */
	void reflashImage(int index) {

		// Redraws all rows so images loaded later are shown; the index is not used.
		this.headerAdapter.notifyDataSetChanged();
	}

	/**
	 * ソートボタンの実行可/不可設定
	 * @param flg true：実行可
	 */
	void setSortEnabled(boolean flg) {

		this.orderRadioGroup.setEnabled(flg);
		int buttonChild = this.orderRadioGroup.getChildCount();

		// clearCheck reports ID -1 to the listener, which ignores it, so disabling never starts a
		// search.
		if (!flg) {
			this.orderRadioGroup.clearCheck();
		}

		// グループの子ボタン
		for(int cnt = 0; cnt < buttonChild; cnt++){
			// Every child of the group is cast to RadioButton, so the group must contain only
			// radio buttons.
			RadioButton redio = (RadioButton) this.orderRadioGroup.getChildAt(cnt);
			redio.setEnabled(flg);
		}
	}

	/**
	 * ソートボタンを更新前の値に戻す
	 */
	void setSortRadioGroup() {

		this.sharedData = this.planListActivity.getSharedData();
		// Undoes a sort change, for example after its search fails, only while the buttons are
		// enabled.
		if (!this.befoerSearchOrder.equals(this.sharedData.getSearchOrder()) && this.orderRadioGroup.isEnabled()) {
			// クリックのチェック状況を変える
			switch (befoerSearchOrder) {

			case OSUSUME:
				this.orderRadioGroup.check(R.id.order_osusume_radio);
				break;
			case LOW:
				this.orderRadioGroup.check(R.id.order_low_radio);
				break;
			case HIGH:
				this.orderRadioGroup.check(R.id.order_high_radio);
				break;
			}
			// Sharedの値を変更
			this.sharedData.setSearchOrder(this.befoerSearchOrder);
			// Clears the search-in-progress mark so the next user selection can search again.
			this.isButtomCLick = false;
		}
	}

	/**
	 * 口コミ項目のリロード
	 */
	void reflashReview() {

		// Shows the review mark once review data becomes available after the page was built.
		this.tabKuchikomi.setVisibility(View.VISIBLE);
	}
}
