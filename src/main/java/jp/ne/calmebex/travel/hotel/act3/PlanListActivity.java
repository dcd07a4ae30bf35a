/*
 * Shows one hotel's plans, map and reviews, and fetches them through one shared HTTPRequestor; the
 * field requestType tells the callbacks how to read each response. onCreate restores state in one
 * of two ways: from a bundle handed over when reflashPage rebuilds the screen, or from the
 * received search data. It then records the hotel in the browsing history, wires the overlay
 * buttons and starts either a hotel search (favorite mode) or a plan search. Every finished or
 * failed request ends in startLoading, which starts the next page, the hotel image or the reviews,
 * in that priority. Child fragments read the data back through the package-level getters and drive
 * paging through loadNextPage and searchNewPlans. Overlays are found by the tags "sub",
 * "condition", "sub_condition", "history" and "detail"; content fragments by "plan", "map" and
 * "review".
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.act4.SiteActivity;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.GoogleAnalyticsReporter;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.Favorite;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.model.HotelSearchResult;
import jp.ne.calmebex.travel.hotel.model.PictureInfo;
import jp.ne.calmebex.travel.hotel.model.PlanInfo;
import jp.ne.calmebex.travel.hotel.model.PlanSearchResult;
import jp.ne.calmebex.travel.hotel.model.ReviewInfo;
import jp.ne.calmebex.travel.hotel.model.ReviewSearchResult;
import jp.ne.calmebex.travel.hotel.sub.BudgetFragment;
import jp.ne.calmebex.travel.hotel.sub.ConditioListener;
import jp.ne.calmebex.travel.hotel.sub.FavoriteFragment;
import jp.ne.calmebex.travel.hotel.sub.HistoryFragment;
import jp.ne.calmebex.travel.hotel.sub.RoomFragment;
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.MiscUtil;

/**
 * Acts as the requestor's listener and as the callback target of its child fragments, so all of
 * them work on this instance's fields and none of them keeps its own copy of the search state.
 */
public class PlanListActivity extends MapActivity 
	implements
		HTTPRequestor.Listener,
		PlanConditionFragment.PlanSpeechListener,
		ConditioListener,
		HotelDetailFragment.HotelDetailListener,
		HotelMapFragment.HotelMapListener,
		FavoriteFragment.FavoriteSharedDataListener,
		HistoryFragment.HistorySharedDataListener
{
//--------------------------------------------------------------------------------------------------
// 固定値
//--------------------------------------------------------------------------------------------------
	/**
	 * 本クラスのExtraData獲得キー(ホテル情報)
	 */
	public static final String EXTRA_KEY_HOTEL_INFO
		= HotelInfo.class.getName();
	/**
	 * 本クラスのExtraData獲得キー(Plan結果データ)
	 */
	public static final String EXTRA_KEY_PLAN_SEARCH_RESULT
		= PlanSearchResult.class.getName();
	/**
	 * 本クラスのExtraData獲得キー(Plan結果データ以外の検索条件データ)
	 */
	public static final String EXTRA_KEY_PLAN_SHARED_DATAT
		= SharedData.EXTRA_KEY_SHARED_DATA;
	/**
	 * 本クラスのログプレフィックスとなるクラスの単純なクラス名
	 */
	private static final String LOG_PREFIX = PlanListActivity.class.getSimpleName();
	
	/**
	 * 本クラスのExtraData独自のバンドルクラス(Plan結果以外の共通項目)
	 */
	public static final String EXTRA_KEY_PLAN_SEARCH_RESULT_COMMON =  PlanSearchResultCommon.class.getName();
	
	/**
	 * リクエストコード
	 */
	private static final int REQUEST_CODE = 0;
//--------------------------------------------------------------------------------------------------
// 変数
//--------------------------------------------------------------------------------------------------
	/** 数値フォーマッター */
	private final DecimalFormat intFormatter = new DecimalFormat("#,##0");
	/** プラン検索データ */
	private SharedData sharedData = null;

	/** 復帰用のプラン･ホテル検索条件 */
	private SharedData serchSharedData = null;
	/** ホテル */
	private HotelInfo hotelInfo = null;
	/** HTTP GETリクエスター */
	private HTTPRequestor requestor = new HTTPRequestor(this);
	/** リクエストの種別 */
	private RequestType requestType = null;
// 検索結果
	/** プラン一覧 */
	private List<PlanInfo> planList = new ArrayList<PlanInfo>();
	/** プラン一覧 復帰用 */
	private List<PlanInfo> planListBack =  new ArrayList<PlanInfo>();
	/** ヒット数 */
	private int hitCount = 0;
	/** 現在のページ */
	private int currentPage = 0;
	/** 現在のページ 復帰用 */
	private int currentPageBack = 0;
	/** 口コミ結果 */
	private ReviewSearchResult reviewSearchResult = null;
	/** 画面モード */
	private int isOrientation = -1;
// 状態管理
	/** 初回検索 */
	private boolean isFirstTime = true;
	/** お気に入りエラー */
	private boolean isFavoriteNg = false;
	/** お気に入り表示 */
	private boolean isFavorite = false;
	/** ロード中 */
	private boolean loadingNextPage = false;
	/** 次ページ取得エラー */
	private boolean nextPageError = false;
	/** 口コミ取得 */
	private boolean loadedReview = false;
	/** 口コミ存在 */
	private boolean existReview = false;
	/** 本Activityがアクティブか */
	private boolean isActive = false;
	/** 外部データアクセス中 */
	private boolean isSerching = false;
	/** 音声入力中 */
	private boolean isSpeech = false;
	/** クリックボタンON(クリックチェック用) */
	private boolean isClicked = false;
// View
	/** 詳細Fragment */
	private HotelDetailFragment hotelDetailFragment = null;
	/** プラン一覧Fragment */
	private PlanListFragment planFragment = null;
	/** 地図Fragment */
	private HotelMapFragment hotelMapFragment = null;
	/** 口コミFragment */
	private ReviewListFragment reviewFragment = null;
	/** 表示中カテゴリ */
	private PageType pageType = null;
// ハンドラ
	/** 画像ハンドラ */
	private DrawableResponseHandler drawableResponseHandler = null;
// Android
	/** 検索結果テキスト */
	private TextView resultTextView = null;
	/** 「お気に入りに登録」のボタン */
	private View favoritePulsButton = null;
// データ
	/** ホテル画像読み込み済み */
	private boolean loadedHotelImage = false;
	/** エラー画像 */
	private Drawable hotelErrorImage = null;
	/** ホテル画像 */
	private Drawable hotelImage = null;

	
//--------------------------------------------------------------------------------------------------
// Activityイベント処理
//--------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// データを復元
		this.sharedData = (SharedData)LocalExtraBroker.get(this.getIntent(), SharedData.EXTRA_KEY_SHARED_DATA);

		// 画面モードの取得
		Configuration config = getResources().getConfiguration();
		// The recorded orientation is compared in onResume, because onConfigurationChanged ignores
		// a rotation while the screen is inactive.
		this.isOrientation = config.orientation;

		// 画面設定
		setContentView(R.layout.act3_plan_list);
		this.resultTextView = (TextView)findViewById(R.id.result_text);

		//HotelInfo
		HotelInfo intentHotelInfo = (HotelInfo)LocalExtraBroker.get(this.getIntent(), EXTRA_KEY_HOTEL_INFO);
		// On a new instance hotelInfo is still null, so this runs whenever the intent carries a
		// hotel. It clears the image and the review so that loadedHotelImage and loadedReview
		// start false, which makes startLoading fetch both later.
		if(this.hotelInfo != intentHotelInfo){
			this.hotelInfo = intentHotelInfo;
			this.setHotelImage(null);
			this.setReviewSearchResult(null);
		}

		// 画面モード
		this.pageType = PageType.PLAN;

		// 復元データ
		PlanSearchResultCommon planSearchResultCommon = (PlanSearchResultCommon)LocalExtraBroker.get(this.getIntent(),EXTRA_KEY_PLAN_SEARCH_RESULT_COMMON);
		// The bundle is present only when reflashPage rebuilt this screen. Its list, counts,
		// image, reviews and page type are copied in, and isFirstTime becomes false, so the search
		// at the end of onCreate is not repeated.
		if(planSearchResultCommon != null){//復元時なら
			this.hitCount = this.getInt(planSearchResultCommon.getHitCount());
			this.currentPage = this.getInt(planSearchResultCommon.getCurrentPage());
			this.planList.clear();
			this.planList.addAll(planSearchResultCommon.getPlanList());
			// A non-null carried image sets loadedHotelImage true through setHotelImage, so
			// startLoading does not download it again.
			this.setHotelImage(planSearchResultCommon.getHotelImage());
			this.setReviewSearchResult(planSearchResultCommon.getReviewSearchResult());
			this.pageType = planSearchResultCommon.getPageType();
			this.isFavoriteNg = planSearchResultCommon.isSerchNg();
			// addAll above already copied the elements into this.planList, so clearing the carried
			// list here leaves this screen's list intact.
			planSearchResultCommon.clear();
			// The key equals SharedData.EXTRA_KEY_SHARED_DATA, so this reads the same object as
			// sharedData above; reflashPage stored the working conditions under it.
			this.serchSharedData = (SharedData)LocalExtraBroker.get(this.getIntent(), EXTRA_KEY_PLAN_SHARED_DATAT);
			this.isFirstTime = false;
			// Shows loaded versus total count; with 25 plans loaded out of 60 hits the text reads
			// "25件／全60件".
			this.resultTextView.setText(format(planList.size()) + "件／全"
				+ format(hitCount) + "件");
		}else{
			// A fresh start takes its working conditions from copy() of the received data.
			// getSharedData hands serchSharedData, not sharedData, to the fragments and the
			// requests.
			this.serchSharedData = this.sharedData.copy();
		}

		// 「お気に入りに登録」
		favoritePulsButton = findViewById(R.id.okini_puls_button);
		favoritePulsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				// Pushed状態の工面(クリック毎にPushedが入れ替わる)
				favoritePulsButton.setSelected(!favoritePulsButton.isSelected());
				
				FragmentManager manager = getFragmentManager();

				Fragment fragSub = manager.findFragmentByTag("sub");
				Fragment fragCondition = manager.findFragmentByTag("condition");
				// These three tags are the overlays that the favorites, condition and history
				// buttons and the condition fragment open.
				Fragment fragSubCondition = manager.findFragmentByTag("sub_condition");
				
				// While any overlay fragment is shown, a request is running or no hotel was
				// found, the tap saves nothing.
				if(fragSub != null || fragCondition != null || fragSubCondition != null
						|| isSerching() || hotelInfo == null){
				} else {
					// お気に入り登録
					UserData userData = ResourceManager.get(UserData.class);
					// readFavorite may return null when nothing was saved yet; that case starts a
					// new list below.
					List<Favorite> favoriteList = userData.readFavorite();
					if(favoriteList != null){//既存データがあるなら
						//ホテルと同じ施設あるかチェック
						for(Favorite favorite : favoriteList){
							// Hotels are matched by hotel number. A duplicate stops the handler
							// with a toast, so the list never gets the same hotel twice through
							// this button.
							if(hotelInfo.getNo().equals(favorite.getHotelNo())){
								toastMesseg("[" + hotelInfo.getName() + "]\nはお気に入りに登録済みです。");
								return;
							}
						}
					}else{//新規データ作成
						favoriteList = new ArrayList<Favorite>();
					}

					Favorite favorite = new Favorite(hotelInfo);
					// Index 0 keeps the newest favorite first; the whole list is then written
					// back.
					favoriteList.add(0, favorite);
					userData.saveFavorite(favoriteList);
					toastMesseg("[" + hotelInfo.getName() + "]\nをお気に入りに追加しました。");
				}
			}
		});

		//履歴登録処理
		if(this.hotelInfo != null){
			UserData userData = ResourceManager.get(UserData.class);
			List<Favorite> historyList = userData.readHistory();
			if(historyList != null){//既存データがある 存在場所削除
				int i = 0;
				// The loop removes by index i and breaks at once, so the iterator is not used
				// after the list changed. Only the first entry with the same hotel number is
				// dropped. Re-adding at index 0 below therefore moves a revisited hotel to the top
				// instead of duplicating it.
				Iterator<Favorite> iter = historyList.iterator();
				while(iter.hasNext()){
					Favorite favorite = iter.next();
					if(this.hotelInfo.getNo().equals(favorite.getHotelNo())){
						historyList.remove(i);
						break;
					}
					i++;
				}
			}else{//新規データ作成
				historyList = new ArrayList<Favorite>();
			}

			// A history entry reuses the Favorite type and stores the hotel's image URL through
			// setHotelUrl.
			Favorite history = new Favorite();
			history.setHotelNo(this.hotelInfo.getNo());
			history.setHotelName(this.hotelInfo.getName());
			history.setHotelAddress(this.hotelInfo.getAddress());
			history.setHotelUrl(this.hotelInfo.getImageURL());
			historyList.add(0, history);
			
			// Caps the history after the insert: a list of 20 grows to 21, and its last (oldest)
			// entry is removed, leaving 20.
			if(historyList.size() >= 21){//21件以上なら最後の一件を削除
				int listsize = historyList.size() - 1;
				Favorite oldest = historyList.get(listsize);
				historyList.remove(oldest);
			}
			userData.saveHistory(historyList);
		}

		// 「お気に入り」
		ImageButton okiniButton = (ImageButton)findViewById(R.id.okini_button);
		okiniButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//検索中なら終了
				if(isSerching() || isClicked){
					return;
				}
				//FragmentManager 取得
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				
				Fragment fragSub = manager.findFragmentByTag("sub");
				// Only opens when no "sub" overlay is shown; other overlays are removed in the
				// same transaction first.
				if(fragSub == null){
					isClicked = true;
					// Fragmentを全て削除
					fragmentAllRemove(manager,transaction,true,false);
					// お気に入りFragmentを表示
					FavoriteFragment subFragment = new FavoriteFragment();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.add(R.id.sub,subFragment,"sub");
					transaction.commit();
					
					// Passes true to MainActivity.markingFragment, as fragmentAllRemove does with
					// isBackFragment true.
					MainActivity.markingFragment(PlanListActivity.this,true);
				}
			}
		});

		// 「履歴」
		ImageButton historyButton = (ImageButton)findViewById(R.id.history_button);
		historyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//検索中なら終了
				if(isSerching() || isClicked){
					return;
				}
				//FragmentManager 取得
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();

				Fragment fragHistory = manager.findFragmentByTag("history");
				// The check is on the "history" tag, so an open favorites overlay does not block
				// this; fragmentAllRemove removes it in the same transaction.
				if(fragHistory == null){
					isClicked = true;
					// Fragmentを全て削除
					fragmentAllRemove(manager,transaction,true,false);
					// History表示
					HistoryFragment historyFragmnet = new HistoryFragment();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.add(R.id.history,historyFragmnet,"history");
					transaction.commit();

					MainActivity.markingFragment(PlanListActivity.this,true);
				}
			}
		});

		// 「条件」
		Button conditionButton = (Button)findViewById(R.id.condition_button);
		conditionButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//検索中なら終了
				if(isSerching() || isClicked){
					return;
				}
				//FragmentManager 取得
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();

				//CondtionがNULLなら検索条件Fragment表示
				Fragment fragCondition = manager.findFragmentByTag("condition");
				// Opens the search condition overlay only when none is shown; its own child pane
				// uses the "sub_condition" tag.
				if(fragCondition == null){
					isClicked = true;
					//もし残っていたらFragmentを全て削除
					fragmentAllRemove(manager,transaction,true,false);
					//検索条件Fragment
					PlanConditionFragment conditionFragment = new PlanConditionFragment();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.add(R.id.condition,conditionFragment,"condition");
					transaction.commit();
				}
			}
		});

		// 「リスト」ボタンの場合
		if(isOrientation == Configuration.ORIENTATION_PORTRAIT){
			// Wired only in portrait, where the detail pane is an overlay that fragmentAllRemove
			// and endFragment remove; in landscape the pane is added once below and stays.
			Button listButton = (Button)findViewById(R.id.list_button);
			listButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//検索中なら終了
					if(isSerching() || isClicked){
						return;
					}
					//FragmentManager 取得
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					//Fragmentをリストに変更
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					//HotelDetailFragment　新規作成
					hotelDetailFragment = new HotelDetailFragment();

					Fragment fragList = manager.findFragmentByTag("detail");
					if(fragList == null){
						//FragmentをHotelDetailFragmentに変更
						transaction.add(R.id.plan_detail, hotelDetailFragment, "detail");
						//もし残っていたらFragmentを全て削除
						isClicked = true;
						fragmentAllRemove(manager,transaction,true,false);
						transaction.commit();
						manager.executePendingTransactions();
					}
				}
			});
		}
		
		// Fragmentの初期表示
		FragmentManager manager = this.getFragmentManager();
		// This transaction is committed inside the start*Fragment call chosen by the switch below,
		// so the landscape detail add is committed together with the content fragment.
		FragmentTransaction transaction = manager.beginTransaction();

		// 詳細画面のリストの定義（横画面の場合）
		if(this.isOrientation == Configuration.ORIENTATION_LANDSCAPE){
			this.hotelDetailFragment = new HotelDetailFragment();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// A fragment tagged "list" is replaced by the detail pane; otherwise the pane is added
			// to R.id.plan_detail.
			if(manager.findFragmentByTag("list") != null){//既存のリストがあれば置き換え
				transaction.replace(R.id.plan_detail,hotelDetailFragment,"detail");
			}else{
				transaction.add(R.id.plan_detail,hotelDetailFragment,"detail");
			}
		}

		// pageType is PLAN on a fresh start, or the carried page when the screen was rebuilt, so
		// the user stays on the tab they had open.
		switch(this.pageType) {
			case PLAN: //プランリスト
				//PlanListFragment
				startPlanFragment(manager, transaction);
				break;
			case MAP: //地図
				//HotelMapFragment
				startMapFragment(manager, transaction);
				break;
			case REVIEW: //口コミリスト
				//ReviewListFragment
				startReviewFragment(manager, transaction);
				break;
			default:
		}

		// 読み込み完了したホテル画像のレスポンスハンドラを作る
		int w = -1;
		int h = this.getResources().getDimensionPixelSize(R.dimen.act3_hotel_image_height);
		// The handler is passed to requestor.get in startLoading, and its result arrives in
		// onSucceed as the Drawable of an IMAGE request.
		this.drawableResponseHandler = new DrawableResponseHandler(w, h);
		// エラー画像
		w = this.getResources().getDimensionPixelSize(R.dimen.readerr_image_width);
		h = this.getResources().getDimensionPixelSize(R.dimen.readerr_image_height);
		// The error image is fitted to the readerr dimensions and used when the hotel image fetch
		// fails or returns nothing.
		this.hotelErrorImage = DrawableTools.adjust(this.getResources().getDrawable(R.drawable.readerr), w, h);
		
		// Only a fresh start searches; a rebuilt screen already holds its results.
		if(this.isFirstTime == true){
			// Favorite mode first looks the hotel up. The plan search then follows from the HOTEL
			// branch of onSucceed once exactly one hotel is found.
			if(this.serchSharedData.getSearchMode().equals(SearchMode.FAVORITE)){
				//ホテルお気に入り検索
				this.searchHotelsFavorite();
			}else{
				//プラン一覧取得
				this.searchPlans();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Configuration config = this.getResources().getConfiguration();
		// A rotation that happened while inactive was skipped by onConfigurationChanged, so it is
		// caught here and the screen is rebuilt.
		if(this.isOrientation != config.orientation){
			this.isOrientation = config.orientation;
			//画面リフレッシュ
			this.reflashPage();
		}else{
			// isSpeech is true when returning from the speech recognizer. The overlays, above all
			// the condition fragment, are kept so that onActivityResult can put the recognized
			// text into it.
			if(!this.isSpeech){
				//FragmentManager 取得
				FragmentManager manager = this.getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				//Fragmentを全て削除
				boolean isCommit = this.fragmentAllRemove(manager,transaction,false,false);
				if(isCommit){
					transaction.commit();
				}
			}
			this.isSpeech = false;
			this.isActive = true;
			// Unblocks the overlay buttons after returning from another screen.
			this.isClicked = false;

			// onStop cancelled any request, so the load chain restarts here when the requestor is
			// idle. For example, a next-page fetch that was cancelled is asked for again because
			// loadingNextPage is still true.
			if ((this.requestor.isActive() == false) ) {
				this.startLoading();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// While false, the overlay-free actions (paging, new searches, tab switches, leaving the
		// screen) and all key presses are ignored.
		this.isActive = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// 各リクエストを中断
		this.requestor.cancel();
		
		// Clearing the image also sets loadedHotelImage false, so startLoading downloads it again
		// after the next onResume.
		this.setHotelImage(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Ignored while inactive, after super is called. onResume detects the change by comparing
		// isOrientation.
		if (this.isActive == false) {
			return;
		}

		// リクエストをキャンセル
		this.requestor.cancel();
		//退避したプラン一覧を復元
		this.setSearchNewList();

		// 画面モード
		this.isOrientation = newConfig.orientation;
		//画面ボタンクリックSET
		this.isClicked = false;
		//画面リフレッシュ
		this.reflashPage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows every key while inactive, including back.
		if (this.isActive == false) {
			return true;
		}
		
		// Only the first back press is handled here; repeats and other keys go to the default
		// handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
			return super.onKeyDown(keyCode, event);
		}
		//FragmentManager 取得
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		//Fragment削除
		boolean isCommit = this.subFragmentRemove(manager, transaction, true);
		if(isCommit){
			transaction.commit();
			return true;//消えるだけ
		}else{
			// Then every overlay at once; with isSubActive true a Room or Budget inner sub is
			// closed before anything else.
			isCommit = this.fragmentAllRemove(manager,transaction,false,true);
			if(isCommit){
				transaction.commit();
				return true;//消えるだけ
			}else{
				// HTTP getを中止
				this.requestor.cancel();
				// 画面を1つ戻る
				MainActivity.popActivity(this);
				return true;
			}
		}
	}
	
//--------------------------------------------------------------------------------------------------
// HttpRequestListener
//--------------------------------------------------------------------------------------------------
	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
		// requestType holds the type of the last request started, so each response is read as that
		// type.
		switch (this.requestType) {
			case HOTEL://ホテル検索
				this.isSerching = false;
				// A hotel search with no content counts as failed: the hotel and list are cleared
				// and isFavoriteNg blocks further loading in startLoading.
				if (content == null) {
					// エラー
					AppLog.error("Unresolved error", ":result invalid(", uri, ")");
					// 画面に表示
					this.toastMesseg("読み込みに失敗しました。");
					this.hotelInfo = null;
					this.planList.clear();
					this.isFavoriteNg = true;
				} else {					
					//データ取得
					HotelSearchResult hotelSearchResult = (HotelSearchResult) content;
					String error = hotelSearchResult.getError();//エラー
					Number hits = hotelSearchResult.getHits();//ヒット数
					// Only the first search evaluates the hotel result; later hotel responses
					// change no data and only refresh the panes below.
					if(this.isFirstTime) {//初回検索のみ
						if(error != null){//失敗時
							AppLog.error("Unresolved error", " ", error);
							this.hotelInfo = null;
							this.planList.clear();
							this.toastMesseg("読み込みに失敗しました。");
							this.isFavoriteNg = true;
						}else if(hits != null && hits.intValue() > 0){
							// In favorite mode a search with more than one hit is treated like no
							// hit; for example hits 2 sets isFavoriteNg and no plans are searched.
							if(this.serchSharedData.getSearchMode().equals(SearchMode.FAVORITE)
								&& hits.intValue() > 1){
								this.hotelInfo = null;
								this.planList.clear();
								this.isFavoriteNg = true;
							}else{
								//ホテル情報取得
								this.hotelInfo = hotelSearchResult.getHotels().get(0);
								//プラン一覧取得
								this.searchPlans();
								//GAトラッキング
								GoogleAnalyticsReporter reporter = ResourceManager.get(GoogleAnalyticsReporter.class);
								reporter.reportHotelSearch(this.serchSharedData.getSearchMode(), uri);
							}
						}else{//対象施設なし
							this.hotelInfo = null;
							this.planList.clear();
							this.isFavoriteNg = true;
						}
					}
				}
				// 詳細fragmentの処理
				if(this.hotelDetailFragment != null){
					this.hotelDetailFragment.reflash();
				}
				// プランfragmentの処理
				if(this.isFavoriteNg && this.planFragment != null){
					this.planFragment.reflash();
				}
				break;
			case PLAN://プラン検索
				this.isSerching = false;
				if (content == null) {
					// エラー
					AppLog.error("Unresolved error", ":result invalid(", uri, ")");
					//失敗
					if(this.loadingNextPage) {//追加読み込みだったら
						this.nextPageError = true;
					}else{
						this.planList.clear();
					}
				} else {
					PlanSearchResult planSearchResult = (PlanSearchResult) content;
					String error = planSearchResult.getError();
					Number page = planSearchResult.getPage();
					if(this.loadingNextPage) {//追加読み込みだったら
						this.loadingNextPage = false;
						if(error != null){//失敗
							AppLog.error("Unresolved error", " ", error);//errorが返っている場合
							this.nextPageError = true;
						}else if(page != null && page.intValue() == this.currentPage + 1){//成功
							this.currentPage = page.intValue();
							this.planList.addAll(planSearchResult.getPlans());
						}else{//失敗
							//追加読み込み失敗
							this.nextPageError = true;
						}
					}else{//初回取得だったら
						// A first fetch resets the counters so that failure or zero hits leaves 0
						// of 0.
						Number hits = planSearchResult.getHits();
						this.currentPage = 0;
						this.hitCount = 0;
						if(error != null){//失敗
							AppLog.error("Unresolved error", " ", error);//errorが返っている場合
							this.planList.clear();
						}else if(hits != null && hits.intValue() > 0){//成功
							this.currentPage = page.intValue();
							this.hitCount = hits.intValue();
							this.planList.addAll(planSearchResult.getPlans());
							// Plans are shown now, so the screen is no longer in favorite display.
							this.isFavorite = false;
							//GAトラッキング
							GoogleAnalyticsReporter reporter = ResourceManager.get(GoogleAnalyticsReporter.class);
							reporter.reportPlanSearch(this.serchSharedData.getSearchMode(), this.hotelInfo.getNo(), uri);
						}else{//対象一覧なし
							this.planList.clear();
						}
					}
				}
				// Any plan response drops the list saved by searchNewPlans, so setSearchNewList
				// has nothing left to restore.
				this.planListBack.clear();
				//リロード
				this.reflash();
				break;
			case IMAGE://画像取得
				Drawable drawable = null;
				if (content == null) {
					// エラー
					AppLog.error("Unresolved error", ":result not image(", uri, ")");
					// A missing image is replaced by the error image so that the pane shows
					// something.
					drawable = this.hotelErrorImage;
				} else {					
					drawable = (Drawable) content;
				}
				this.hotelImage = drawable;
				// A non-null drawable sets loadedHotelImage true, so startLoading does not fetch
				// the image again.
				this.setHotelImage(this.hotelImage);
				//リロード
				this.reflashImage();
				break;
			case REVIEW://口コミ取得
				this.isSerching = false;
				ReviewSearchResult reviewSearchResult = null;
				if (content == null) {
					// エラー
					AppLog.error("Unresolved error", ":result invalid(", uri, ")");
				} else {
					reviewSearchResult = (ReviewSearchResult) content;
					//データ取得
					String status = reviewSearchResult.getstatus().toString();
					// A status of "99" is treated as an error and handled like a missing result.
					if(status != null && status.equals("99")){//エラーチェック
						reviewSearchResult = null;
						AppLog.error("Unresolved error", " ", status);
					}
				}
				// A null result sets loadedReview and existReview false here; the line below sets
				// loadedReview true again.
				this.setReviewSearchResult(reviewSearchResult);
				// As in onFailed, a fetch that ended with no result is not requested again at once.
				this.loadedReview = true;
				//リロード
				this.reflashReview();
				break;
		}
		//続きを読み込む
		this.startLoading();
	}
	
	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
		// エラー
		AppLog.error("Unresolved error", " ", uri, throwable);
		
		// The failure is shown to the user as a toast before the per-type handling.
		CommonAlert.toastThrowable(this, throwable);
		
		switch (this.requestType) {
			case HOTEL://ホテル検索 失敗
				this.isSerching = false;
				// A failed hotel search blocks the later loads in startLoading, as no hotel is
				// known.
				isFavoriteNg = true;
				//リロード
				this.reflash();
				break;
			case PLAN://プラン検索
				this.isSerching = false;
				//失敗
				this.loadingNextPage = false;
				// Leaves the list as it is and flags the error so that the plan fragment can show
				// it.
				this.nextPageError = true;
				//リロード
				this.reflash();
				break;
			case IMAGE://画像取得
				//リロード
				this.setHotelImage(this.hotelErrorImage);
				this.reflashImage();
				break;
			case REVIEW://口コミ取得
				this.setReviewSearchResult(null);
				this.isSerching = false;
				// Marks the reviews as loaded even though they failed, so startLoading does not
				// request them again right away.
				this.loadedReview = true;
				if(this.reviewFragment != null){
					this.reviewFragment.nextPageError = true;
				}
				//リロード
				this.reflashReview();
				break;
		}
		//続きを読み込む
		this.startLoading();
	}
//--------------------------------------------------------------------------------------------------
// インターフェース
//--------------------------------------------------------------------------------------------------
	/**
	 * 地図を表示しているかのフラグ（今回は使われないが、なければならない。）
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; no route is ever drawn here.
		return false;
	}

// 詳細同士のIF
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Speech results are used only while the condition overlay is open; otherwise the result
		// is passed on unhandled.
		PlanConditionFragment speechFragment = 
			(PlanConditionFragment)getFragmentManager().findFragmentByTag("condition");
		
		if (speechFragment == null) {
			super.onActivityResult(requestCode, resultCode, data);
			
			return;
		}
		
		// REQUEST_CODE is the code speechStart uses to launch the recognizer.
		if (requestCode == REQUEST_CODE
				&& resultCode == RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			if (results != null) {
				// Several recognition candidates let the user choose one.
				if (results.size() > 1){//音声認識結果が2つ以上ある場合
					//リストから選択可能なダイアログを出す
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("お選びください");
					
					// Item 0 is preselected; a tap writes the chosen text and closes the dialog.
					builder.setSingleChoiceItems(results.toArray(new String[0]), 0,
											new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							// Looks the condition fragment up again when the tap happens, since
							// the one found before the dialog opened may be gone by then.
							PlanConditionFragment speechFragment = 
								(PlanConditionFragment)getFragmentManager().findFragmentByTag("condition");
							
							if (speechFragment != null) {						
								speechFragment.setToEditText(results.get(which));
							}
							
							dialog.dismiss();
							isSpeech = false;
                        }
					});

					AlertDialog ad = builder.create();
					ad.show();					
				} else if (results.size() == 1) {
					// A single candidate goes straight into the condition fragment without a
					// dialog; isSpeech is left for onResume to reset.
					speechFragment.setToEditText(results.get(0));
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
// 詳細同士のIF
	@Override
	public void speechStart() {
		try{
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			i.putExtra(RecognizerIntent.EXTRA_PROMPT,"音声で検索キーワードを入力します。");
			// Set before launching so that onResume, on return, keeps the condition overlay open
			// for the result.
			isSpeech = true;
			startActivityForResult(i, REQUEST_CODE);
		}catch(ActivityNotFoundException e){
			// No speech recognizer is installed, so the flag is reset and a toast is shown.
			isSpeech = false;
			this.toastMesseg("アプリケーションが見つかりません。");
		}
	}
// 詳細同士のIF 
	@Override
	public SharedData getSharedData() {
		// Fragments read and edit this object; later plan and review searches, and the site
		// screen, use it.
		return this.serchSharedData;
	}
	
// 詳細同士のIF
	@Override
	public void endFragment() {
		// subFragmentを終了する
		//FragmentManager 取得
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		//Fragment削除
		boolean isCommit = this.subFragmentRemove(manager,transaction,false);
		
		//画面リストならリストを終了
		if(this.isOrientation == Configuration.ORIENTATION_PORTRAIT){
			// In portrait the detail overlay closes together with the condition's child pane.
			Fragment fragList = manager.findFragmentByTag("detail");
			if(fragList != null){
				transaction.remove(fragList);
				isCommit = true;
			}
		}
		
		// 変更があればコミット
		if(isCommit){
			transaction.commit();
		}
		// もし検索画面が生きていたら、設定を連動させる
		PlanConditionFragment searchFragment = (PlanConditionFragment)manager.findFragmentByTag("condition");
		if(searchFragment != null){
			searchFragment.reflash();
		}
	}
	
// プランリスト同士のIF
	/**
	 * HTTP地図を表します。
	 */
	@Override
	public void toHttpMap() {
	    // Builds a maps URL from the coordinates and the URL-encoded name. A hotel at 35.0,135.0
	    // named "Hotel A" gives "q=35.0,135.0+(Hotel+A)".
	    String geo = "https://maps.google.com/maps?q=" + this.hotelInfo.getLatitude() + ","+ this.hotelInfo.getLongitude()+ "+(" + encode(this.hotelInfo.getName(), "UTF-8") + ")";
	    Intent geoMap = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
		try {
			this.startActivity(geoMap);
		}catch (ActivityNotFoundException e) {
			// アクティビティが見つからない場合、アラート
			this.toastMesseg("アプリケーションが見つかりません。");
		}
	}
	
// プランリスト同士のIF
	/**
	 * geo地図を表します。
	 */
	@Override
	public void toGeo() {
	    // A geo URI at the hotel's coordinates with zoom level 18, opened by any app that handles
	    // it.
	    String geo = "geo:" + this.hotelInfo.getLatitude() + ","+ this.hotelInfo.getLongitude()+ "?z=18";
	    Intent geoMap = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
	    try {
			this.startActivity(geoMap);
		}catch (ActivityNotFoundException e) {
			// アクティビティが見つからない場合、アラート
			this.toastMesseg("アプリケーションが見つかりません。");
		}
	}

// 子fagment同士のIF
	@Override
	public void setClicked(boolean isClicked) {
		// Lets fragments release or take the click lock that the overlay buttons check.
		this.isClicked = isClicked;
	}

//--------------------------------------------------------------------------------------------------
// 内部メソッド
//--------------------------------------------------------------------------------------------------
	private void searchHotelsFavorite(){
		this.isSerching = true;
		
		// Marks favorite display until plans arrive; the PLAN branch of onSucceed sets it false.
		this.isFavorite = true;
		this.requestType = RequestType.HOTEL;
		//HTTP
		this.requestor = new HTTPRequestor(this);
		this.serchSharedData.searchHotels(this.requestor);
	}

	/** プラン一覧を取得します。 */
	private void searchPlans() {
		this.isSerching = true;
		
		this.loadingNextPage = false;
		this.nextPageError = false;
		// SharedData→ホテル番号をセット
		this.serchSharedData.setHotelNo(this.hotelInfo.getNo());
		this.requestType = RequestType.PLAN;
		//現在のプランリストの一覧件数設定
		this.serchSharedData.setResultsPerPageOfPlan(25);
		this.serchSharedData.searchPlans(this.requestor);
	}

	/** 次ページのプラン一覧を取得します。 */
	void loadNextPage() {
		if (this.isActive) {
			this.isSerching = true;
			
			this.loadingNextPage = true;
			this.nextPageError = false;
			// A page request starts only when the requestor is idle or its last request was not a
			// plan request. Otherwise loadingNextPage stays set and no second plan request is
			// started.
			if (this.requestor.isActive() == false
					|| this.requestType != RequestType.PLAN) {
				this.requestType = RequestType.PLAN;
				// Asks for the page after the current one, for example page 2 when page 1 is
				// loaded; onSucceed accepts only that page number.
				this.serchSharedData.searchPlansWithPage(this.currentPage + 1, this.requestor);
			}
		}
	}
	
	/** プラン一覧を新しく取得します。 */
	void searchNewPlans() {
		if (this.isActive) {
			this.isSerching = true;
			
			//FragmentManager 取得
			FragmentManager manager = this.getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			//Fragment削除
			boolean isCommit = this.fragmentRemove(manager, transaction,false,false);
			if(isCommit){
				transaction.commit();
			}
			//プラン一覧の退避
			this.setSearchNewListBack();
			this.requestType = RequestType.PLAN;
			this.serchSharedData.searchPlans(this.requestor);
		}
	}
	
	/** 口コミを新しく取得します。 */
	void searchNewReviews(){
		if (this.isActive) {
			this.isSerching = true;
			
			//FragmentManager 取得
			FragmentManager manager = this.getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			//Fragment削除
			boolean isCommit  =  this.fragmentRemove(manager, transaction,false,false);
			if(isCommit){
				transaction.commit();
			}
			// Review requests use the working conditions in serchSharedData, like plan requests.
			this.requestType = RequestType.REVIEW;
			this.serchSharedData.searchReviews(this.requestor);
		}
	}
	
	private void startLoading() {
		// 並列に読み込むのは1つだけ
		if (this.loadingNextPage && !this.isFirstTime && !this.isFavoriteNg) {
			// 次ページを取得
			this.loadNextPage();
		} else {
			if (!this.loadedHotelImage && !this.isFirstTime && !this.isFavoriteNg) {
				// 画像を取得
				String url = this.hotelInfo.getImageURL();
				// A hotel without an image URL skips to the review step in the same call.
				if (url != null) {
					AppLog.debug(LOG_PREFIX, " request:", url);
					this.requestType = RequestType.IMAGE;
					//HTTP
					this.requestor.get(url, this.drawableResponseHandler);
					// Returning here keeps the review request for the next pass, after the image
					// response arrives.
					return;
				}
			}
			
			// Reviews are requested when none were loaded yet. A fetch that ended with no result
			// sets loadedReview true too, so it is not requested again in a loop.
			if(!this.loadedReview && !this.isFirstTime && !this.isFavoriteNg){
				// 口コミを取得
				this.requestType = RequestType.REVIEW;
				// Runs only while reviews are not loaded; both a success and a failure set
				// loadedReview, which ends the chain.
				this.serchSharedData.searchReviews(this.requestor);
			}
		}
	}

	/**
	 * トーストを表示します。
	 * @param messeg テキスト文字列
	 */
	private void toastMesseg(String messeg){
		// Uses the app's own toast layout and centers it on the screen.
		View view = getLayoutInflater().inflate(R.layout.toast,null);
		TextView textView = (TextView)view.findViewById(R.id.toast_text);
		textView.setText(messeg);
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private String format(int number) {
		// Groups thousands with the "#,##0" pattern, so 1234 becomes "1,234" and 0 stays "0".
		return formatInt(number);
	}
	private String formatInt(Number integral) {
		return this.intFormatter.format(integral);
	}
	private static String encode(String str, String enc){
	    try {
	        // UTF-8 support is required on every Java platform, so with the "UTF-8" used here the
	        // fallback to the raw string is not reached.
	        return URLEncoder.encode(str, enc);
	    } catch (final UnsupportedEncodingException e) {
	        return  str;
	    }
	}
	
	/**
	 * 画面の回転時等に全画面リフレッシュ
	 */
	private void reflashPage() {
		//FragmentManager 取得
		FragmentManager manager = this.getFragmentManager();
		// Every overlay and content fragment is removed in one transaction before the screen is
		// rebuilt.
		FragmentTransaction transaction = manager.beginTransaction();
		//Fragmentを全て消す
		boolean isCommit = this.fragmentAllRemove(manager,transaction,false,false);
		
		//プランリストを終了
		if(manager.findFragmentByTag("plan") != null){
			transaction.remove(manager.findFragmentByTag("plan"));
			isCommit = true;
		}
		//地図を終了
		if(manager.findFragmentByTag("map") != null){
			transaction.remove(manager.findFragmentByTag("map"));
			isCommit = true;
		}
		//口コミリストを終了
		if(manager.findFragmentByTag("review") != null){
			transaction.remove(manager.findFragmentByTag("review"));
			isCommit = true;
		}
		if(isCommit){
			transaction.commit();
		}
		// Without a hotel the rebuilt screen is marked failed, so its startLoading does not fetch
		// an image or reviews.
		if(this.hotelInfo == null){
			this.isFavoriteNg = true;
		}
		//同じ画面を作り直す
		Intent nextIntent = new Intent(this.getApplicationContext(), PlanListActivity.class);
		//ExtraDataを渡す
		PlanSearchResultCommon planSearchResultCommon = new PlanSearchResultCommon();
		// The list object itself is handed over; the new instance copies its elements in onCreate
		// before clearing it.
		planSearchResultCommon.setPlanList(this.planList);
		planSearchResultCommon.setReviewSearchResult(this.reviewSearchResult);
		planSearchResultCommon.setPageType(this.pageType);
		planSearchResultCommon.setHitCount(this.hitCount);
		planSearchResultCommon.setCurrentPage(this.currentPage);
		planSearchResultCommon.setHotelImage(this.hotelImage);
		planSearchResultCommon.setSerchNg(this.isFavoriteNg);
		LocalExtraBroker.put(nextIntent, EXTRA_KEY_PLAN_SEARCH_RESULT_COMMON, planSearchResultCommon);
		LocalExtraBroker.put(nextIntent, EXTRA_KEY_HOTEL_INFO, this.hotelInfo);
		LocalExtraBroker.put(nextIntent, EXTRA_KEY_PLAN_SHARED_DATAT,this.serchSharedData);
		// The rebuilt instance reads these three keys in onCreate and takes the restore branch.
		MainActivity.pushActivity(this,nextIntent);
	}
	private void reflash() {
		//ヒット数
		this.resultTextView.setText(format(planList.size()) + "件／全" + format(hitCount) + "件");
		//planFragmentのリフレッシュ(null作らず)
		if(this.planFragment != null){
			// The plan fragment is refreshed only if it was already created; none is made here.
			this.planFragment.reflash();
		}
	}
	
	private void reflashImage(){
		//ホテル画像の処理(これのみ)
		if(this.hotelDetailFragment != null){
			// Only the detail pane shows the hotel image, so only it is refreshed.
			this.hotelDetailFragment.reflashImage();
		}
	}
	
	private void reflashReview(){
		//各占有fragmentのリフレッシュ
		this.setImageArrowVisibility();
		// The panes are refreshed only for a valid result with hits and entries; an empty or
		// failed result leaves them unchanged.
		if(this.isReview() && this.existReview){
			if(this.planFragment != null){
				this.planFragment.reflashReview();
			}
			if(this.hotelMapFragment != null){
				this.hotelMapFragment.reflashReview();
			}
			if(this.reviewFragment != null){
				this.reviewFragment.reflashReview();
				this.reviewFragment.reflash(false);
			}
		}
	}
	
	private boolean isImageFound(){
		try{
			// Returns true at the first non-empty URL. getPictureList gives an empty list when
			// there are no reviews, which yields false.
			for(PictureInfo pictureInfo : this.getPictureList() ) {//画像の数
				for(String url : pictureInfo.getImageUrls()){
					//画像が1つでもあればtrue
					if(!MiscUtil.isEmpty(url)){
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private void setHotelImage(Drawable hotelImage) {
		this.hotelImage = hotelImage;
		// loadedHotelImage follows whether an image is held; startLoading fetches the image only
		// while it is false.
		if (hotelImage == null) {
			this.loadedHotelImage = false;
		} else {
			this.loadedHotelImage = true;
		}
	}

	private void setReviewSearchResult(ReviewSearchResult reviewSearchResult){
		// A null result marks the reviews as not loaded and not existing. Callers that must stop a
		// retry set loadedReview true afterwards.
		if(reviewSearchResult == null){
			this.loadedReview = false;
			this.existReview = false;//取得失敗なら口コミが無いという事に
		}else{
			this.loadedReview = true;
			this.existReview = true;
		}
		this.reviewSearchResult = reviewSearchResult;
	}
	
	/**
	 * Removes the favorites, condition and history overlays but, unlike fragmentAllRemove, never
	 * the portrait detail pane. The result tells the caller whether anything was queued and the
	 * transaction should be committed.
	 */
	private boolean fragmentRemove(FragmentManager fragmentManger,FragmentTransaction fragmentTransaction,boolean isBackFragment,boolean isSubActive){
		boolean isCommit = false;
		
		//お気に入り
		if(fragmentManger.findFragmentByTag("sub") != null){
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("sub"));
			isClicked = false;
			isCommit = true;
		}
		//検索条件
		if(fragmentManger.findFragmentByTag("condition") != null) {
			// The condition's child pane is handled before the condition overlay itself, in the
			// same transaction.
			this.subFragmentRemove(fragmentManger, fragmentTransaction, isSubActive);
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("condition"));
			isClicked = false;
			isCommit = true;
		}
		
		if(fragmentManger.findFragmentByTag("history") != null){
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("history"));
			isClicked = false;
			isCommit = true;
		}

		//次の「戻る」での処理を担うのに必要
		MainActivity.markingFragment(this,isBackFragment);
		return isCommit;
	}
	/** 画面上のFragmentをできる限り全て削除する */
	private boolean fragmentAllRemove(FragmentManager fragmentManger,FragmentTransaction fragmentTransaction,boolean isBackFragment,boolean isSubActive){
		boolean isCommit = false;
		//お気に入り
		if(fragmentManger.findFragmentByTag("sub") != null){
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("sub"));
			isClicked = false;
			isCommit = true;
		}
		//検索条件
		if(fragmentManger.findFragmentByTag("condition") != null){
			// With isSubActive true, a Room or Budget pane with an open inner sub only closes that
			// sub here, while the condition overlay below is still removed.
			this.subFragmentRemove(fragmentManger,fragmentTransaction,isSubActive);
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("condition"));
			isClicked = false;
			isCommit = true;
		}
		
		//画面リストならリストを消す
		if(this.isOrientation == Configuration.ORIENTATION_PORTRAIT &&
				fragmentManger.findFragmentByTag("detail") != null){
			// Only the portrait detail pane is an overlay; the landscape one is never removed
			// here.
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("detail"));
			isClicked = false;
			isCommit = true;
		}
		//履歴
		if(fragmentManger.findFragmentByTag("history") != null){
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("history"));
			isClicked = false;
			isCommit = true;
		}
		//次の「戻る」での処理を担うのに必要
		MainActivity.markingFragment(this,isBackFragment);
		return isCommit;
	}
	/** Conditionの子Fragmentを削除 */
	private boolean subFragmentRemove(FragmentManager fragmentManger,FragmentTransaction fragmentTransaction,boolean isSubActive){
		boolean isCommit = false;
		// With isSubActive, a Room or Budget pane whose inner sub is open only closes that sub and
		// returns true. The transaction stays empty, and the caller still commits it.
		if(fragmentManger.findFragmentByTag("sub_condition") != null) {
			if(isSubActive){
				if(fragmentManger.findFragmentByTag("sub_condition") instanceof RoomFragment){
					RoomFragment roomfragment = (RoomFragment)fragmentManger.findFragmentByTag("sub_condition");
					if(roomfragment.isSubActive()){
						roomfragment.removeSub();
						isCommit = true;
						return isCommit;
					}
				}else if(fragmentManger.findFragmentByTag("sub_condition") instanceof BudgetFragment){
					BudgetFragment budgetFragment = (BudgetFragment)fragmentManger.findFragmentByTag("sub_condition");
					if(budgetFragment.isSubActive()){
						budgetFragment.removeSub();
						isCommit = true;
						return isCommit;
					}
				}
			}
			// Otherwise, or for any other child type, the whole "sub_condition" pane is removed.
			fragmentTransaction.remove(fragmentManger.findFragmentByTag("sub_condition"));
			isCommit = true;
		}
		return isCommit;
	}
	/** 退避したプラン一覧を復元 */
	private void setSearchNewList(){
		// An empty backup means no new search is pending, so nothing is restored. For example, a
		// saved list of 25 plans on page 1 comes back with currentPage 1.
		if(this.planListBack.size() != 0){
			this.planList.clear();
			this.planList.addAll(this.planListBack);
			this.planListBack.clear();
			this.currentPage = this.currentPageBack;
		}
	}
	private void setSearchNewListBack(){
		//プラン一覧変更
		this.planListBack.clear();
		this.planListBack.addAll(this.planList);
		this.planList.clear();
		this.currentPageBack = this.currentPage;
		// The list restarts at page 0, which the next first-fetch response overwrites.
		this.currentPage = 0;
	}
	
		
	/**
	 * 口コミの各種点数を取得します。
	 * null チェックを兼ねているので使用する際は必ず通します。
	 * @return List<ReviewInfo>
	 */
	List<ReviewInfo> getReviewInfoList(){
		// Returns an empty list instead of null when no reviews are loaded, so callers can iterate
		// without checks.
		return this.getReviewSearchResult() != null ? this.getReviewSearchResult().getReviewInfoList() : new ArrayList<ReviewInfo>();
	}
	int getReviewCount(){
		return this.getReviewSearchResult() != null ? this.getReviewSearchResult().getReviewCount() : 0;
	}
	int getReviewHits(){
		// Gives 0 without a review result; isReview relies on this together with getReviewCount.
		return this.getReviewSearchResult() != null ? this.getReviewSearchResult().getHits().intValue() : 0;
	}
	
	/**
	 * 詳細画像の一覧を取得します。
	 * @return List<PictureInfo>
	 */
	List<PictureInfo> getPictureList(){
		return this.getReviewSearchResult() != null ? this.getReviewSearchResult().getPictureInfoList() : new ArrayList<PictureInfo>();
	}
	
	/**
	 * プランリストを取得します。
	 * @return List<PlanInfo>
	 */
	List<PlanInfo> getPlanList(){
		return this.planList;
	}
	void setPlanList(List<PlanInfo> planList){
		// Replaces the list object; reflash and hasNextPage then use the new list.
		this.planList = planList;
	}
	
	/**
	 * ホテル情報を取得します。
	 * @return HotelInfo
	 */
	HotelInfo getHotelInfo(){
		return this.hotelInfo;
	}
	
	/**
	 * ホテル画像を取得します。
	 * @return Drawable
	 */
	Drawable getHotelImage(){
		return this.hotelImage;
	}
	
	/**
	 * ホテル画像の読み込みが終わっているかのチェック
	 * @return boolean
	 */
	boolean isLoadedHotelImage(){
		return this.loadedHotelImage;
	}
	
	/**
	 * ホテル画像の読み込みが終わっているかの設定
	 * @param loadedHotelImage
	 */
	void setLoadedHotelImage(boolean loadedHotelImage){
		this.loadedHotelImage = loadedHotelImage;
	}
	
	/**
	 * 次ページ取得エラーかのチェック
	 * @return boolean
	 */
	boolean isNextPageError(){
		return this.nextPageError;
	}
	
	/**
	 * 次ページが有効かチェック
	 * @return boolean
	 */
	boolean hasNextPage(){
		// More pages exist while fewer plans are loaded than hits: 25 loaded out of 60 gives true,
		// and 60 of 60 gives false.
		return this.hitCount > this.planList.size();
	}
	/**
	 * 口コミ取得を終了しているかチェック
	 * @return boolean
	 */
	boolean isLoadedReview(){
		return this.loadedReview;
	}
	
	/**
	 * 口コミの有効性をチェック
	 * @return boolean
	 */
	boolean isReview(){
		// Reviews count as valid only when a result exists and both its hit count and review count
		// are above zero.
		return this.reviewSearchResult != null && this.getReviewHits()>0 && this.getReviewCount()>0 ? true : false;
	}
	
	/**
	 * reviewSearchResultを返します。
	 * @return ReviewSearchResult
	 */
	ReviewSearchResult getReviewSearchResult(){
		return reviewSearchResult;
	}
	
	/**
	 * 初回起動かチェック
	 * @return boolean true -初回
	 */
	boolean isFirstTime(){
		return this.isFirstTime;
	}
	
	/**
	 * 初回起動設定
	 * @param isFirstTime　false -初回ではない
	 */
	void setFirstTime(boolean isFirstTime){
		this.isFirstTime = isFirstTime;
	}
	
	/**
	 * お気に入り表示かチェック
	 * @return boolean true -お気に入り表示
	 */
	boolean isFavorite(){
		return this.isFavorite;
	}
	
	/**
	 * お気に入イベントエラーかチェック
	 * @return boolean false -エラー否定
	 */
	boolean isFavoriteNg(){
		return this.isFavoriteNg;
	}
	
	/**
	 * 外部データアクセスし取得中だったらtrue
	 * @return boolean true -取得中
	 */
	boolean isSerching(){
		return this.isSerching;
	}
	
	//Numberをintに変換 nullなら0
	int getInt(Number number){
		// Turns a missing number into 0, for example a null hit count restores as 0.
		return number == null ? 0 : number.intValue();
	}
	
	public void onClick(View v) {
		// The review image row opens the image screen only when at least one picture URL exists.
		switch(v.getId()) {
			case R.id.review_image_row:
				if(this.isImageFound()){
					this.startReviewImageActivity();
				}
				break;
		}
	}
	
	public void setImageArrowVisibility(){
		//クチコミの背景の画像
		View view = this.findViewById(R.id.kuchikomi_button);
		//画像の有無チェック
		if(this.isImageFound()){
			// The view may be absent from the current layout, hence the null checks; INVISIBLE
			// keeps its space in the layout.
			if(view != null){
				view.setVisibility(View.VISIBLE);
			}
		}else{
			if(view != null){
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 各リストの画面切り替えボタンSH
	 * @param v
	 */
	public void onClickTab(View v) {
		// Each tab hides the other content fragments and shows or creates its own.
		switch(v.getId()){
			case R.id.tab_plan:
				this.startPlanFragment();
				break;
			case R.id.tab_map:
				this.startMapFragment();
				break;
			case R.id.tab_kuchikomi:
				this.startReviewFragment();
				break;
			default:
		}
	}
	
	void startSiteActivity(PlanInfo planInfo){
		if(this.isActive){
			// 次の画面へ
			Intent nextIntent = new Intent(this.getApplicationContext(), SiteActivity.class);
			// ExtraDataを渡す
			LocalExtraBroker.put(nextIntent,SharedData.EXTRA_KEY_SHARED_DATA, this.serchSharedData);
			LocalExtraBroker.put(nextIntent,SiteActivity.EXTRA_KEY_HOTEL_INFO,this.hotelInfo);
			LocalExtraBroker.put(nextIntent,SiteActivity.EXTRA_KEY_PLAN_INFO,planInfo);
			MainActivity.pushActivityNoTab(this, nextIntent);
		}
	}
	
	void startPlanFragment(){
		if(this.isActive){
			//FragmentManager 取得
			FragmentManager manager = this.getFragmentManager();
			//次の画面にするのに古い画面を消す
			FragmentTransaction transaction = manager.beginTransaction();
			//地図Wivew回避
			if(this.hotelMapFragment != null){
				// Content fragments are hidden, not removed, so each is created once and keeps its
				// state between tab switches.
				transaction.hide(this.hotelMapFragment);
			}
			//フラグ回避
			if(this.reviewFragment != null){
				transaction.hide(this.reviewFragment);
			}
			this.startPlanFragment(manager,transaction);
			// Applies the switch at once so that the shown pane and pageType agree before the next
			// event.
			manager.executePendingTransactions();
		}
	}
	
	/**
	 * Commits the transaction it is given, so callers must not commit it again; it also records
	 * the page for a rebuild.
	 */
	private void startPlanFragment(FragmentManager manager,FragmentTransaction transaction){
		if(this.planFragment != null){
			transaction.show(planFragment);
		}else{
			//PlanListFragment
			this.planFragment = new PlanListFragment();
			transaction.add(R.id.plan_list,this.planFragment,"plan");
		}
		transaction.commit();
		
		this.pageType = PageType.PLAN;
	}
	
	void startMapFragment(){
		// Without a hotel (not found in favorite mode) there is no place to show.
		if(this.isActive && this.hotelInfo != null){
			//FragmentManager 取得
			FragmentManager manager = this.getFragmentManager();
			//次の画面にするのに古い画面を消す
			FragmentTransaction transaction = manager.beginTransaction();
			//フラグ回避
			if(this.planFragment != null){
				transaction.hide(this.planFragment);
			}
			//フラグ回避
			if(this.reviewFragment != null){
				transaction.hide(this.reviewFragment);
			}
			this.startMapFragment(manager,transaction);
			manager.executePendingTransactions();
		}
	}
	
	/**
	 * Creates the map fragment on first use in the shared R.id.plan_list container, then only
	 * shows it.
	 */
	private void startMapFragment(FragmentManager manager,FragmentTransaction transaction){
		if(this.hotelMapFragment != null){
			transaction.show(this.hotelMapFragment);
		}else{
			//HotelMapFragment
			this.hotelMapFragment = new HotelMapFragment();
			transaction.add(R.id.plan_list,this.hotelMapFragment,"map");
		}
		transaction.commit();
		
		this.pageType = PageType.MAP;
	}
	
	void startReviewFragment(){
		if(this.isActive){
			//FragmentManager 取得
			FragmentManager manager = this.getFragmentManager();
			//次の画面にするのに古い画面を消す
			FragmentTransaction transaction = manager.beginTransaction();
			//フラグ回避
			if(this.planFragment != null){
				transaction.hide(this.planFragment);
			}
			//地図Wivew回避
			if(this.hotelMapFragment != null){
				transaction.hide(this.hotelMapFragment);
			}
			this.startReviewFragment(manager, transaction);
			manager.executePendingTransactions();
		}
	}
	
	/**
	 * Same pattern for reviews: created once under the "review" tag, then shown or hidden.
	 */
	private void startReviewFragment(FragmentManager manager,FragmentTransaction transaction){
		if(this.reviewFragment != null){
			transaction.show(this.reviewFragment);
		}else{
			//ReviewListFragment
			this.reviewFragment = new ReviewListFragment();
			transaction.add(R.id.plan_list,this.reviewFragment,"review");
		}
		transaction.commit();
		
		this.pageType = PageType.REVIEW;
	}
	
	void startReviewImageActivity(PictureInfo pictureInfo){
		if(this.isActive){
			//画面を1つ進める
			Intent nextIntent = new Intent(this.getApplicationContext(), ReviewImageActivity.class);
			//ExtraDataを渡す
			LocalExtraBroker.put(nextIntent,ReviewImageActivity.EXTRA_KEY_REVIEW_INFO, pictureInfo);
			MainActivity.pushActivity(this,nextIntent);
			MainActivity.markingFragment(this,false);
		}
	}
	void startReviewImageActivity(){
		if(this.isActive){
			//画面を1つ進める
			Intent nextIntent = new Intent(this.getApplicationContext(), ReviewImageActivity.class);
			//ExtraDataを渡す
			LocalExtraBroker.put(nextIntent,ReviewImageActivity.EXTRA_KEY_REVIEW_INFO, this.getPictureList());
			MainActivity.pushActivity(this,nextIntent);
			MainActivity.markingFragment(this,false);
		}
	}
	
	String getPriceText(PlanInfo planInfo){
		Number price = planInfo.getPrice();
		int personCount = this.getInt(this.serchSharedData.getRoomCapacity());
		// Gives the per-person price, rounded up. With 10001 for 2 people, (10001 + 1) / 2 = 5001,
		// shown as "1泊 5,001円／人". With no capacity the full price is shown, and a null price
		// returns null.
		if(personCount > 0 && price != null){
			price = (price.intValue() + personCount - 1) / personCount;
		}
		return price != null ? "1泊 " + this.formatInt(price) + "円／人" : null;
	}

//--------------------------------------------------------------------------------------------------
// 内部クラス
//--------------------------------------------------------------------------------------------------
	/** バンドル */
	private class PlanSearchResultCommon{
		/** プラン一覧 */
		private List<PlanInfo> planList = new ArrayList<PlanInfo>();
		/** 口コミ結果 */
		private ReviewSearchResult reviewSearchResult = null;
		/** 総ヒット数 */
		private int hitCount = 0;
		/** 現在のページ */
		private int currentPage = 0;
		/** 表示中カテゴリ */
		private PageType pageType = null;
		/** ホテル画像 */
		private Drawable hotelImage = null;
		/** 操作エラー */
		private boolean isSerchNg = false;
		
		/** cleanup */
		public void clear(){
			// Meant for the single use in onCreate, after its contents were copied; planList is
			// null afterwards, so getPlanList then returns null.
			this.planList.clear();
			this.planList = null;
			this.reviewSearchResult = null;
			this.hitCount = 0;
			this.currentPage = 0;
			this.pageType = null;
			this.hotelImage = null;
			this.isSerchNg = false;
		}
		
		public List<PlanInfo> getPlanList() {
			return this.planList;
		}

		public void setPlanList(List<PlanInfo> planList) {
			this.planList = planList;
		}

		public ReviewSearchResult getReviewSearchResult() {
			return this.reviewSearchResult;
		}

		public void setReviewSearchResult(ReviewSearchResult reviewSearchResult) {
			this.reviewSearchResult = reviewSearchResult;
		}

		public int getHitCount() {
			return this.hitCount;
		}

		public void setHitCount(int hitCount) {
			this.hitCount = hitCount;
		}

		public int getCurrentPage() {
			return this.currentPage;
		}

		public void setCurrentPage(int currentPage) {
			this.currentPage = currentPage;
		}

		public PageType getPageType() {
			return this.pageType;
		}

		public void setPageType(PageType pageType) {
			this.pageType = pageType;
		}

		public Drawable getHotelImage() {
			return this.hotelImage;
		}

		public void setHotelImage(Drawable hotelImage) {
			this.hotelImage = hotelImage;
		}

		public boolean isSerchNg() {
			return this.isSerchNg;
		}

		public void setSerchNg(boolean isSerchNg) {
			this.isSerchNg = isSerchNg;
		}
	}
	/**
	 * The content tab in view; it is carried through reflashPage so a rebuilt screen reopens the
	 * same tab.
	 */
	private static enum PageType {
		PLAN,
		MAP,
		REVIEW
	}

	/** リクエストタイプ */
	private static enum RequestType {
		/**
		 * Set just before each request, so that onSucceed and onFailed know how to read the
		 * response of the last request started.
		 */
		HOTEL,
		PLAN,
		IMAGE,
		REVIEW
	}
}
