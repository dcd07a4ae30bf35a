/*
 * Shows a paged review list inside PlanListActivity and loads further pages on demand. reflash
 * takes the first page and the total count from the activity, rebuilds the list once at start,
 * when the list turns empty or non-empty, and after a re-sort, then picks the footer: a loading
 * row while more reviews remain, or a retry message after an error. Showing the loading row calls
 * loadNextPage, which asks SharedData for page currentPage+1 through this fragment's requestor,
 * and onSucceed or onFailed then calls reflash(true). Choosing a sort radio stores the order in
 * SharedData and asks the activity for a fresh search.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.common.HeaderFooterAdapter;
import jp.ne.calmebex.travel.hotel.enums.ReviewOrder;
import jp.ne.calmebex.travel.hotel.model.ReviewInfo;
import jp.ne.calmebex.travel.hotel.model.ReviewSearchResult;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

public class ReviewListFragment extends Fragment implements HTTPRequestor.Listener{
	/* メンバ */
	private View reviewFragment = null;
	private PlanListActivity planListActivity = null;
	private SharedData sharedData = null;
	private HeaderFooterAdapter headerAdapter = null;
	private ReviewListAdapter reviewListAdapter = null;
	private View loadingRowView = null;
	private View messageRowView = null;
	private TextView messageTextView = null;
	private ImageView tabKuchikomi = null;
	/**
	 * Set when a next page is wanted; it can be set while a request is still active, when
	 * loadNextPage sends nothing, so startLoading re-sends once a response arrives.
	 */
	private boolean loadingNextPage = false;
	public boolean nextPageError = false;
	/**
	 * Number of pages held in reviewInfoList; the next request asks for currentPage+1.
	 */
	private int currentPage = 0;
	private List<ReviewInfo> reviewInfoList = new ArrayList<ReviewInfo>();
	private int evaluationCount = 0;	// 口コミの総件数
	private HTTPRequestor requestor = new HTTPRequestor(this);
	private RadioGroup reviewRadioGroup = null;
	/**
	 * Indexed by ReviewOrder ordinal in reflash, so ordinals 0, 1 and 2 must pick new, high and
	 * low in that order.
	 */
	private int[] _reviewRadioBtnIdList = {//口コミの並び替えラジオボタン
			R.id.review_order_new_radio,
			R.id.review_order_high_radio,
			R.id.review_order_low_radio
	};
	private boolean isSorting = false;	// 口コミが並び替え中か判断	
	private boolean isFirstTime = true;	// 口コミ表示中の初回起動か判断
	private boolean isReviewNone = false;	// 口コミが0件か判断
	private ReviewOrder befoerReviewOrder = ReviewOrder.NEW;	// 並び替え前の口コミの順番を保持
	/**
	 * True from creation and from a sort request until the end of reflash, so checks made in that
	 * span, including reflash's own check call on first display, start no search.
	 */
	private boolean isButtomCLick = true; // 自動で選択されたか手動ボタンか
	/* コンストラクタ */
	public ReviewListFragment(){
	}

	/* 公開メソッド*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		planListActivity = (PlanListActivity) this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		sharedData = planListActivity.getSharedData();
		reviewFragment = inflater.inflate(R.layout.act3_review_list, container, false);
		loadingRowView = planListActivity.getLayoutInflater()
				.inflate(R.layout.common_loading_row, null);

		tabKuchikomi = (ImageView)reviewFragment.findViewById(R.id.tab_kuchikomi);
		if(planListActivity.isReview()){
			tabKuchikomi.setVisibility(View.VISIBLE);
		}
		// 口コミの並び替えのラジオボタンを設定
		reviewRadioGroup = (RadioGroup)reviewFragment.findViewById(R.id.review_radiogroup);
		reviewRadioGroup.setVisibility(View.GONE);
		reviewRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// With fewer than two reviews there is nothing to reorder, so a change is ignored.
				if(reviewListAdapter.getCount() >= 2){
					ReviewOrder affterReviewOrder = ReviewOrder.NEW;
					switch (checkedId) {
					case R.id.review_order_new_radio:
						affterReviewOrder = ReviewOrder.NEW;
						break;
					case R.id.review_order_high_radio:
						affterReviewOrder = ReviewOrder.HIGH;
						break;
					case R.id.review_order_low_radio:
						affterReviewOrder = ReviewOrder.LOW;
						break;
					}
					// Rebuilding after a sort is left to reflash, which sees isSorting and resets
					// currentPage to 1.
					if(befoerReviewOrder.equals(affterReviewOrder) || isButtomCLick) return;
					RadioButton redio = (RadioButton)group.findViewById(checkedId);
					if (redio != null && redio.isChecked()) {
						sharedData.setReviewOrder(affterReviewOrder);
						isButtomCLick = true;
						isSorting = true;
						planListActivity.searchNewReviews();
					}
				}
			}
		});
		reflash(false);
		return reviewFragment;
	}

	private void setSerchedPage(){
		// ListViewの各情報の取得
		ListView listView = (ListView) reviewFragment.findViewById(R.id.listView);
		LayoutInflater li = planListActivity.getLayoutInflater();

		// 口コミの一覧にheaderAdapterの設定
		headerAdapter = new HeaderFooterAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if(view == loadingRowView){
					loadNextPage();
				}
				return view;
			}
		};
		// Footer rows must be enabled so the list reports taps on them to the item click listener
		// below.
		headerAdapter.setAllItemsEnabled(true);

		// ローディングの設定
		messageRowView = li.inflate(R.layout.common_message_row, null);
		messageRowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNextPage();
				reflash(true);
			}
		});
		// Setting the listener makes the row clickable, so this resets it; the ListView then gets
		// the tap as an item click and forwards it through performClick.
		messageRowView.setClickable(false);
		messageTextView = (TextView) messageRowView.findViewWithTag("message");

		// 口コミの一覧の詳細画面とAdapterの設定
		reviewListAdapter = new ReviewListAdapter(planListActivity,reviewInfoList);
		headerAdapter.setAdapter(reviewListAdapter);
		listView.setAdapter(headerAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 「次へ」が押された場合のみ処理を続ける
				if(!headerAdapter.containsFooter(view)){
					return;
				}
				// Runs the footer's own click listener, which for the message row retries the
				// failed page.
				view.performClick();
			}
		});
		planListActivity.setImageArrowVisibility();
	}

	@Override // 次ページ検索に失敗
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
		AppLog.error(AppLog.DEFAULT_ERROR_MSG," " ,uri, throwable);
		CommonAlert.toastThrowable(planListActivity, throwable);
		loadingNextPage = false;
		nextPageError = true;
		reflash(true);
		startLoading();
	}

	@Override // 次ページ検索に成功
	public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
		ReviewSearchResult reviewSearchResult = null;
		loadingNextPage = false;
		// A null or "99" result leaves currentPage and the list unchanged and marks an error, so
		// reflash shows the retry message instead of the loading row.
		if (content == null) {
			AppLog.error(AppLog.DEFAULT_ERROR_MSG,":result invalid(", uri, ")");
			nextPageError = true;
		} else {
			reviewSearchResult = (ReviewSearchResult)content;
			String status = reviewSearchResult.getstatus().toString();
			if (status == null || status.equals("99")) {
				AppLog.error(AppLog.DEFAULT_ERROR_MSG," " ,status);
				nextPageError = true;
			} else {
				currentPage++;
				reviewInfoList.addAll(reviewSearchResult.getReviewInfoList());
			}
		}
		reflash(true);
		// Cleared at the top of this callback, loadingNextPage is true here only if loadNextPage
		// ran again during reflash.
		startLoading();
	}

	/**
	 * isNextPage false replaces the list and total with the activity's data; true keeps the list
	 * grown by onSucceed.
	 */
	void reflash(boolean isNextPage){
		if(!isNextPage){
			reviewInfoList = planListActivity.getReviewInfoList();
			evaluationCount = planListActivity.getReviewCount();
		}
		if(reviewInfoList.size() == 0){
			// isReviewNone stops an empty list from being rebuilt on every call.
			if(!isReviewNone){
				currentPage = 0;
				isReviewNone = true;
				setSerchedPage();
			}
		}else if(isSorting){
			// The re-sorted list holds its first page only.
			currentPage = 1;
			isSorting = false;
			isReviewNone = false;
			setSerchedPage();
		}else if(isFirstTime || isReviewNone){
			currentPage = 1;
			isReviewNone = false;
			setSerchedPage();
		}
		// Both footers are removed first so at most one is ever attached.
		headerAdapter.removeFooter(loadingRowView);
		headerAdapter.removeFooter(messageRowView);
		if(nextPageError){
			headerAdapter.addFooter(messageRowView,true);
			messageTextView.setText("読み込みに失敗しました。");
		}else if (evaluationCount > reviewInfoList.size()){
			headerAdapter.addFooter(loadingRowView, false);
		}
		if(reviewListAdapter.getCount() > 1){
			setSortEnabled(true);
			reviewRadioGroup.check(_reviewRadioBtnIdList[sharedData.getReviewOrder().ordinal()]);
		} else {
			setSortEnabled(false);
		}
		befoerReviewOrder = sharedData.getReviewOrder();
		reviewListAdapter.notifyDataSetChanged();
		isButtomCLick = false;
		isFirstTime = false;
	}

	private void loadNextPage() {
		loadingNextPage = true;
		nextPageError = false;
		// While a request is in flight only the flags change, which keeps one page from being
		// requested twice.
		if(!requestor.isActive()){
			// 次ページの読み込み
			sharedData.searchReviewsWithPage(currentPage+1, requestor);
		}
	}

	private void startLoading() {
		if (loadingNextPage) {
			loadNextPage();
		}
	}

	/* 口コミタブを表示し、一覧を更新する */
	void reflashReview(){
		tabKuchikomi.setVisibility(View.VISIBLE);
		reviewListAdapter.notifyDataSetChanged();
	}

	void setSortEnabled(boolean flg){
		reviewRadioGroup.setEnabled(flg);
		int buttonChild = reviewRadioGroup.getChildCount();
		if(!flg){
			// With sorting disabled no radio stays checked.
			reviewRadioGroup.clearCheck();
		}
		for(int cnt = 0;cnt < buttonChild;cnt++){
			RadioButton redio = (RadioButton)reviewRadioGroup.getChildAt(cnt);
			redio.setEnabled(flg);
		}
	}
}
