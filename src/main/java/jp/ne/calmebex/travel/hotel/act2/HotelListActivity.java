/*
 * An Android map activity shows hotel search results as a list and a map, with overlay fragments
 * for changing conditions, favourites, input history and a hotel's plans. onCreate reads the
 * search conditions, and optionally a result carried over from an earlier instance, then requests
 * the first page. One HTTPRequestor serves every request, and requestType tells onSucceed and
 * onFailed what the answer belongs to. Each callback ends in startLoading, which chains the next
 * step one request at a time: a pending next page first, then missing hotel images. The fragments
 * read hotelList and hotelImageList through package-private getters and are redrawn by reflash and
 * reflashImage. On rotation the activity relaunches itself with its current results.
 */
package jp.ne.calmebex.travel.hotel.act2;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.GoogleAnalyticsReporter;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.model.HotelSearchResult;
import jp.ne.calmebex.travel.hotel.model.PlanSearchResult;
import jp.ne.calmebex.travel.hotel.sub.BudgetFragment;
import jp.ne.calmebex.travel.hotel.sub.ConditioListener;
import jp.ne.calmebex.travel.hotel.sub.FavoriteFragment;
import jp.ne.calmebex.travel.hotel.sub.HistoryFragment;
import jp.ne.calmebex.travel.hotel.sub.RoomFragment;
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

/**
 * 「ホテルリストページ」のためのアクティビティ。
 */
public class HotelListActivity extends MapActivity implements HTTPRequestor.Listener,
	HotelListSubFragment.HotelListSubListener, ConditioListener,
	FavoriteFragment.FavoriteSharedDataListener, HistoryFragment.HistorySharedDataListener {

	/*
	 * コンパイル時定数
	 */

	/**
	 * 最大ページ番号です。いったんこれ以上進んだら、それ以上は進めません。
	 */
	private static final int MAX_PAGE = 2;

	/**
	 * この画面起動のために呼び出し元が記述する結果データの名前です。
	 */
	public static final String EXTRA_KEY_HOTEL_SEARCH_RESULT = HotelListActivity.class
		.getName();

	/**
	 * プログラムのログのプレフィックスです。
	 */
	private static final String LOG_PREFIX = HotelListActivity.class
		.getSimpleName();

	/*
	 * その他フィールド
	 */

	/**
	 * 件数・価格・距離表示のための整数フォーマット。
	 */
	private final DecimalFormat intFormatter = new DecimalFormat("#,##0");

	/**
	 * 距離表示のための小数点1桁フォーマット。
	 */
	private final DecimalFormat doubleTenthFormatter = new DecimalFormat(
		"#,##0.0");

	/** ホテル検索条件データ。 */
	private SharedData sharedData = null;

	/** 検索したプランが所属するホテルの情報 */
	private HotelInfo planSearchHotelInfo = null;

	/** プラン検索をするときに、sharedDataをコピーして条件を保存するフィールド */
	private SharedData planSearchSharedData = null;

	/** HotelListActivityを開くときに使用した条件。 */
	private SharedData searchSharedData = null;

	/** ホテルリスト。 */
	private List<HotelInfo> hotelList = new ArrayList<HotelInfo>();

	/** ホテル画像のDrawableリスト。 */
	private List<Drawable> hotelImageList = new ArrayList<Drawable>();

	/** 一時保存用のホテルリスト。 */
	private List<HotelInfo> hotelListBack = new ArrayList<HotelInfo>();

	/** 一時保存用のホテル画像のDrawableリスト。 */
	private List<Drawable> hotelImageListBack = new ArrayList<Drawable>();

	/** 検索条件に合ったホテルの軒数。 */
	private int hitCount = 0;

	/** 取得済みの検索ページ番号です。 */
	private int currentPage = 0;

	/** 一時保存用の取得済みページ番号です。 */
	private int currentPageBack = 0;

	/** プラン検索結果 */
	private PlanSearchResult planSearchResult = null;

	/**
	 * リクエスタです。
	 */
	private HTTPRequestor requestor = new HTTPRequestor(this);

	/** HTTPリクエストの種別です。 */
	private RequestType requestType = null;

	/**
	 * 画像読み込み用のHTTPレスポンスハンドラ。
	 */
	private DrawableResponseHandler drawableResponseHandler = null;

	/** 1:縦 2:横 */
	private int isOrientation = -1;

	/** 現在画面が有効かどうかです。ライフサイクルメソッドにわたって管理されます。 */
	private boolean isActive = false;

	/** 最初の読み込みかどうかを表します。 */
	private boolean isFirstTime = true;

	/** 次のページの読み込み中かどうかを表します。 */
	private boolean loadingNextPage = false;

	/** 次のページ読み込み時のエラーを表します。 */
	private boolean nextPageError = false;

	/** プラン検索時に地図から飛ぶときtrue、リストから飛ぶときfalseになる */
	private boolean isPlanMap = false;

	/** 検索中の連打防止するためのフラグ */
	private boolean isSerching = false;

	/** 「条件を変更」「お気に入り」「入力履歴」ボタン連打防止するためのフラグ */
	private boolean isClicked = false;

	/*
	 * ここからUI状態のフィールド
	 */

	/** 検索結果件数のためのテキストビュー。 */
	private TextView resultTextView = null;

	/** ホテル画像読み込み中のホテルのインデックス。 */
	private int hotelImageIndex = -1;

	/** 画像読み込みでエラーが出たときに画像場所に表示されるエラー画像です。 */
	private Drawable hotelErrorImage = null;

	/*
	 * ここからアクティビティライフサイクル
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply the conditions under SharedData.EXTRA_KEY_SHARED_DATA; a null
		// here fails at the copy() call. Edits go to the copy in sharedData, so searchSharedData
		// keeps the conditions the screen was opened with.
		searchSharedData = (SharedData) LocalExtraBroker.get(getIntent(),
			SharedData.EXTRA_KEY_SHARED_DATA);
		sharedData = searchSharedData.copy();

		Configuration config = getResources().getConfiguration();
		// The orientation is stored so that onResume can notice a rotation that happened while the
		// screen was inactive.
		isOrientation = config.orientation;

		setContentView(R.layout.act2_hotel_list);
		resultTextView = (TextView) findViewById(R.id.result_text);

		hotelList.clear();
		hotelImageList.clear();
		// A carried-over result exists when reflashPage relaunched this activity. Restoring it and
		// clearing isFirstTime makes searchHotelsFirst skip the network, and lets startLoading
		// fetch any missing images.
		HotelSearchResultCommon searchResultBack = (HotelSearchResultCommon) LocalExtraBroker.get(
			getIntent(), EXTRA_KEY_HOTEL_SEARCH_RESULT);
		if (searchResultBack != null) {
			hitCount = getInt(searchResultBack.getHits());
			currentPage = getInt(searchResultBack.getPage());
			hotelList.addAll(searchResultBack.getHotels());
			hotelImageList.addAll(searchResultBack.getHotelImageList());
			isFirstTime = false;
			// With 30 hotels loaded out of 1234 hits, the text reads "30軒／全1,234軒".
			resultTextView.setText(new StringBuilder().append(
				format(hotelList.size())).append("軒／全").append(format(hitCount))
				.append("軒").toString());
		}

		Button serachButton = (Button) findViewById(R.id.condition_button);
		serachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isSerching blocks the button while a hotel or plan request runs. isClicked
				// blocks repeated taps until onResume, fragmentRemove or setClicked resets it.
				if (!isSerching() && !isClicked) {
					FragmentManager fm = HotelListActivity.this
						.getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// The condition panel opens only if it is not already shown. fragmentAllRemove
					// closes every other overlay in the same transaction, and in portrait the list
					// too, so only one overlay is open at a time.
					if (fm.findFragmentByTag("condition") == null) {
						isClicked = true;

						fragmentAllRemove(fm, ft, true, false);

						HotelConditionFragment conditionFragment = new HotelConditionFragment();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.add(R.id.condition, conditionFragment, "condition");
						ft.commit();
					}
				}
			}
		});

		ImageButton okiniButton = (ImageButton) findViewById(R.id.okini_button);
		okiniButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isSerching() && !isClicked) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					if (fm.findFragmentByTag("sub") == null) {
						isClicked = true;
						fragmentAllRemove(fm, ft, true, false);
						FavoriteFragment favoriteFragment = new FavoriteFragment();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.add(R.id.sub, favoriteFragment, "sub");
						ft.commit();
					}
				}
			}
		});

		ImageButton historyButton = (ImageButton) findViewById(R.id.history_button);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isSerching() && !isClicked) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					if (fm.findFragmentByTag("history") == null) {
						isClicked = true;
						fragmentAllRemove(fm, ft, true, false);
						HistoryFragment historyFragment = new HistoryFragment();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.add(R.id.history, historyFragment, "history");
						ft.commit();
					}
				}
			}
		});

		// A list button exists only in portrait; in landscape the list fragment is always placed
		// beside the map below.
		if (isOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Button listButton = (Button) findViewById(R.id.list_button);

			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isSerching() && !isClicked) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						HotelListSubFragment listFragment = new HotelListSubFragment();
						// The list is added only when none exists. fragmentRemove then closes the
						// other overlays in the same transaction but never the list itself.
						if (fm.findFragmentByTag("list") == null) {
							ft.add(R.id.hotel_list, listFragment, "list");
							fragmentRemove(fm, ft, true, false);
							isClicked = true;
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.commit();
						}
					}
				}
			});
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// In landscape the list sits beside the map. A fragment already registered under the tag,
		// for example after a recreation, is replaced by a fresh instance.
		if (isOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			HotelListSubFragment listFragment = new HotelListSubFragment();
			if (fm.findFragmentByTag("list") != null) {
				ft.replace(R.id.hotel_list, listFragment, "list");
			} else {
				ft.add(R.id.hotel_list, listFragment, "list");
			}
		}

		// The map fragment is always installed; onResume closes the activity when it cannot find
		// it.
		HotelListMapFragment mapFragment = new HotelListMapFragment();
		if (fm.findFragmentByTag("list_map") != null) {
			ft.replace(R.id.hotel_map, mapFragment, "list_map");
		} else {
			ft.add(R.id.hotel_map, mapFragment, "list_map");
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		int hotelImageWidth = getResources().getDimensionPixelSize(
			R.dimen.act2_hotel_image_width);
		int hotelImageHeight = -1;
		drawableResponseHandler = new DrawableResponseHandler(hotelImageWidth,
			hotelImageHeight);

		int errorImageWidth = getResources().getDimensionPixelSize(
			R.dimen.readerr_image_width);
		int errorImageHeight = getResources().getDimensionPixelSize(
			R.dimen.readerr_image_height);
		// The error image is scaled to the read-error size. It fills image slots whose download
		// failed, came back null or had no URL.
		hotelErrorImage = DrawableTools.adjust(getResources().getDrawable(
			R.drawable.readerr), errorImageWidth, errorImageHeight);

		// This requests only while isFirstTime is set, that is, when no result was carried over.
		searchHotelsFirst();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// アクティブ
		isActive = true;
		isClicked = false;

		// 現在の状態で回転しているかどうか
		Configuration config = getResources().getConfiguration();
		// A rotation that onConfigurationChanged ignored because isActive was false is handled
		// here by relaunching through reflashPage.
		if (isOrientation != config.orientation) {
			isOrientation = config.orientation;
			reflashPage();
		} else {
			// 地図フラグメントが無ければこの画面を閉じる
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Without the map fragment the screen cannot be shown, so it is closed once this
			// resume has finished.
			if (fm.findFragmentByTag("list_map") == null) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						MainActivity.popActivity(HotelListActivity.this);
					}
				});
			} else {
				// Overlays are closed on return, but the list is kept.
				boolean isCommit = fragmentRemove(fm, ft, false, false);
				if (isCommit) {
					ft.commit();
				}

				// This restarts the request chain. Because onStop empties hotelImageList,
				// startLoading pads it with nulls and downloads every image again.
				if (!requestor.isActive()) {
					startLoading();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Changes arriving while the screen is inactive are not acted on here and are picked up
		// in onResume.
		if (isActive) {
			// The in-flight request is cancelled and setSearchList restores any backup. This keeps
			// a half-finished next-page load out of the results handed to the relaunched activity.
			requestor.cancel();
			setSearchList();

			isOrientation = newConfig.orientation;

			isClicked = false;
			isSerching = false;

			reflashPage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cancelled chain resumes from onResume through startLoading.
		requestor.cancel();

		hotelImageList.clear();
	}

	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
		// All requests share one requestor, so requestType, set whenever a request starts, is what
		// identifies this response.
		switch (requestType) {
		case HOTEL:
			isSerching = false;

			// An empty response during a next-page load keeps the earlier pages by restoring the
			// backup and marks nextPageError. Any other empty response empties the results and
			// shows a toast.
			if (content == null) {
				AppLog.error("Unresolved error", ":result invalid(", uri, ")");
				if (loadingNextPage) {
					loadingNextPage = false;
					nextPageError = true;
					setSearchList();
				} else {
					currentPage = 0;
					hitCount = 0;
					hotelList.clear();
					toastMesseg("読み込みに失敗しました。");
				}
			} else {
				HotelSearchResult hotelSearchResult = (HotelSearchResult) content;
				String error = hotelSearchResult.getError();
				Number page = hotelSearchResult.getPage();
				Number hits = hotelSearchResult.getHits();
				// The first response sets page and hit count from scratch, and reports the search
				// to analytics only when there are hits.
				if (isFirstTime) {
					currentPage = 0;
					hitCount = 0;
					if (error != null) {
						AppLog.error("Unresolved error", " ", error);
						hotelList.clear();
						toastMesseg("読み込みに失敗しました。");
					} else if (hits != null && hits.intValue() > 0) {
						//GOOGLE ANALYTICS施策
						GoogleAnalyticsReporter reporter = ResourceManager.get(GoogleAnalyticsReporter.class);
						reporter.reportHotelSearch(sharedData.getSearchMode(), uri);

						currentPage = page.intValue();
						hitCount = hits.intValue();
						hotelList.addAll(hotelSearchResult.getHotels());
					} else {
						hotelList.clear();
					}
					isFirstTime = false;
				} else {
					// A next page is accepted only if its number is exactly one past the current
					// one; for example, with currentPage 1 only page 2 is appended. An error, a
					// null page or any other number restores the backup instead. The backup is
					// dropped in every case.
					if (loadingNextPage) {
						loadingNextPage = false;
						if (error != null) {
							AppLog.error("Unresolved error", " ", error);
							nextPageError = true;
							setSearchList();
						} else if (page == null
							|| page.intValue() != currentPage + 1) {
							nextPageError = true;
							setSearchList();
						} else {
							currentPage = page.intValue();
							hitCount = getInt(hotelSearchResult.getHits());
							hotelList.addAll(hotelSearchResult.getHotels());
						}
						hotelListBack.clear();
						hotelImageListBack.clear();
					} else {
						currentPage = 0;
						hitCount = 0;
						if (error != null) {
							AppLog.error("Unresolved error", " ", error);
							hotelList.clear();
							toastMesseg("読み込みに失敗しました。");
						} else if (hits != null && hits.intValue() > 0) {
							currentPage = getInt(hotelSearchResult.getPage());
							hitCount = hits.intValue();
							hotelList.addAll(hotelSearchResult.getHotels());
						} else {
							hotelList.clear();
						}
						hotelListBack.clear();
						hotelImageListBack.clear();
					}
				}
			}
			// Images for newly appended hotels are not requested here; the startLoading call at
			// the end of this method pads the image list and fetches them.
			reflash(true);
			break;
		case PLAN:
			isSerching = false;
			if (content == null) {
				AppLog.error("Unresolved error", ":result invalid(", uri, ")");
				toastMesseg("読み込みに失敗しました。");
			} else {
				planSearchResult = (PlanSearchResult) content;

				String error = planSearchResult.getError();
				Number hits = planSearchResult.getHits();

				if (error != null) {
					AppLog.error("Unresolved error", " ", error);
					toastMesseg("エラーが発生しました。");
				} else {
					// Only when plans were found are the overlays closed and SubPlanListFragment
					// opened, in the map-side or list-side container chosen by isPlanMap in
					// searchPlans.
					if (hits != null && hits.intValue() > 0) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						fragmentAllRemove(fm, ft, true, false);
						SubPlanListFragment planFragment = new SubPlanListFragment();
						if (isPlanMap) {
							ft.replace(R.id.plan_list_map, planFragment, "plan");
						} else {
							ft.replace(R.id.plan_list, planFragment, "plan");
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					} else {
						toastMesseg("条件に合うプランがありません。");
					}
				}
			}
			break;
		case IMAGE:
			Drawable drawable;
			if (content == null) {
				AppLog.error("Unresolved error", ":result not image(", uri, ")");
				drawable = hotelErrorImage;
			} else {
				drawable = (Drawable) content;
			}
			// hotelImageIndex is the slot that startLoading chose for this request.
			hotelImageList.set(hotelImageIndex, drawable);
			reflashImage(hotelImageIndex);
			break;
		}
		// Every callback hands control back to startLoading, so page and image requests run
		// strictly one after another.
		startLoading();
	}

	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
		AppLog.error("Unresolved error", " ", uri, throwable);
		switch (requestType) {
		case HOTEL:
			isSerching = false;
			// Clearing isFirstTime even after a failed first load lets startLoading continue.
			// setSearchList restores earlier pages only if a backup was taken; on a failed first
			// load there is none, so the lists stay as they were.
			isFirstTime = false;

			loadingNextPage = false;
			nextPageError = true;
			setSearchList();
			reflash(false);
			break;
		case PLAN:
			isSerching = false;
			toastMesseg("本アプリの利用には、インターネットへの接続が必要です。");
			break;
		case IMAGE:
			// Storing the error image fills the slot. Without it, startLoading would pick the same
			// null slot again and repeat the failing request.
			hotelImageList.set(hotelImageIndex, hotelErrorImage);
			reflashImage(hotelImageIndex);
			break;
		}
		startLoading();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While inactive the back key is consumed and does nothing.
		if (isActive) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				// Back closes one level at a time. First an open room or budget sub screen, which
				// may close only its inner part through removeSub; then any overlay, after which
				// the map is redrawn; only then is the activity left, with its request cancelled
				// and its lists emptied.
				boolean isCommit = subFragmentRemove(fm, ft, true);
				if (isCommit) {
					ft.commit();
				} else if (fragmentAllRemove(fm, ft, false, true)) {
					ft.commit();
					HotelListMapFragment mapFragment = (HotelListMapFragment) fm
						.findFragmentByTag("list_map");
					if (mapFragment != null) {
						mapFragment.reflash(true);
					}
				} else {
					requestor.cancel();
					clearSearchList();
					if (!sharedData.getSearchOrder().equals(SearchMode.KEYWORD)) {
						searchSharedData = sharedData.copy();
					}
					MainActivity.popActivity(this);
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return true;
		}
	}

	@Override
	public SharedData getSharedData() {
		return sharedData;
	}

	@Override
	public void endFragment() {
		// A sub fragment calls this to close the room or budget panel. The panel is removed
		// without checking for an inner sub screen, and in portrait the list is removed too; the
		// condition panel, if open, is then redrawn.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		boolean isCommit = subFragmentRemove(fm, ft, false);
		if (isOrientation == Configuration.ORIENTATION_PORTRAIT
			&& fm.findFragmentByTag("list") != null) {
			ft.remove(fm.findFragmentByTag("list"));
			isCommit = true;
		}
		if (isCommit) {
			ft.commit();
		}

		HotelConditionFragment fragment = (HotelConditionFragment) fm
			.findFragmentByTag("condition");
		if (fragment != null) {
			fragment.reflash();
		}
	}

	@Override
	public void setClicked(boolean isClicked) {
		// Fragments use this to re-enable the condition, favourite and history buttons.
		this.isClicked = isClicked;
	}

	/*
	 * ここからその他メソッド
	 */

	/**
	 * 1ページ目データを取得します。
	 */
	private void searchHotelsFirst() {
		// Nothing is requested when onCreate restored a carried-over result.
		if (isFirstTime) {
			isSerching = true;

			requestType = RequestType.HOTEL;
			requestor = new HTTPRequestor(this);
			sharedData.searchHotels(requestor);
		}
	}

	/**
	 * 1ページ目データを改めて取得します。
	 */
	void searchHotels() {
		// Runs page 1 again with the current conditions. The lists are backed up first, so that
		// onFailed can restore them through setSearchList, and then cleared before the request.
		if (isActive) {
			setSearchListBack();

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			boolean isCommit = fragmentRemove(fm, ft, false, false);
			if (isCommit) {
				ft.commit();
			}

			HotelListSubFragment listFragment = (HotelListSubFragment) fm
				.findFragmentByTag("list");
			if (listFragment != null) {
				listFragment.setFirstTimePage();
			}

			currentPage = 0;
			hotelList.clear();
			hotelImageList.clear();

			isSerching = true;

			requestType = RequestType.HOTEL;
			sharedData.searchHotelsWithPage(1, requestor);
		}
	}

	/**
	 * 次ページデータを取得します。読み込みを開始したらすぐにリターンします。すぐに続けて同じメソッドを呼ばないようにしてください。
	 */
	void loadNextPage() {
		// A next page is requested unless a hotel request is already in flight; a running image or
		// plan request does not stop it. loadingNextPage stays set until the HOTEL callback, so
		// startLoading calls this again if another callback arrives first. With MAX_PAGE 2, a list
		// already on page 2 reports no next page through hasNextPage.
		if (!requestor.isActive() || (requestType != RequestType.HOTEL)) {
			loadingNextPage = true;
			nextPageError = false;

			setSearchListBack();

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			boolean isCommit = fragmentRemove(fm, ft, false, false);
			if (isCommit) {
				ft.commit();
			}

			isSerching = true;

			requestType = RequestType.HOTEL;
			sharedData.searchHotelsWithPage(currentPage + 1, requestor);
		}
	}

	/**
	 * hotelInfoのホテル番号からプランを検索し、リストに表示します。
	 */
	void searchPlans(HotelInfo hotelInfo, boolean isPlanMap) {
		// The plan search uses a copy of the conditions, so the hotel number and the limit of 3
		// plans per page never enter sharedData or later hotel searches.
		if (isActive) {

			this.isPlanMap = isPlanMap;

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// 遷移中に消しておく
			boolean isCommit = fragmentAllRemove(fm, ft, false, false);
			if (isCommit) {
				ft.commit();
			}

			isSerching = true;

			planSearchHotelInfo = hotelInfo;
			planSearchSharedData = sharedData.copy();
			planSearchSharedData.setHotelNo(planSearchHotelInfo.getNo());

			requestType = RequestType.PLAN;
			planSearchSharedData.setResultsPerPageOfPlan(3);
			planSearchSharedData.searchPlans(requestor);
		}
	}

	boolean isFirstTime() {
		return isFirstTime;
	}

	void setFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

	private void toastMesseg(String text) {
		View toastView = getLayoutInflater().inflate(R.layout.toast, null);
		TextView toastText = (TextView) toastView.findViewById(R.id.toast_text);
		toastText.setText(text);
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * FragmentManagerを使って管理しているフラグメントを削除してHotelListActivityを再描画します
	 */
	private void reflashPage() {
		// Closes all overlays and the map, and in portrait the list, then starts a new instance of
		// this activity. The intent carries the current conditions plus a HotelSearchResultCommon
		// that references these same lists; the new onCreate copies them into its own lists.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		boolean isCommit = fragmentAllRemove(fm, ft, false, false);
		HotelListSubFragment listFragment = (HotelListSubFragment) fm
			.findFragmentByTag("list");
		if (listFragment != null) {
			listFragment.setSortRadioGroup();
		}
		if (fm.findFragmentByTag("list_map") != null) {
			ft.remove(fm.findFragmentByTag("list_map"));
			isCommit = true;
		}

		if (isCommit) {
			ft.commit();
		}

		Intent intent = new Intent(getApplicationContext(),
			HotelListActivity.class);
		LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA,
			sharedData);

		HotelSearchResultCommon searchResultBack = new HotelSearchResultCommon();
		searchResultBack.setHits(hitCount);
		searchResultBack.setPage(currentPage);
		searchResultBack.setHotels(hotelList);
		searchResultBack.setHotelImageList(hotelImageList);
		LocalExtraBroker.put(intent, EXTRA_KEY_HOTEL_SEARCH_RESULT,
			searchResultBack);

		MainActivity.pushActivity(this, intent);
		MainActivity.noMarkingActivity(this);
	}

	/**
	 * HotelListSubFragment、HotelListMapFragmentを再描画します
	 */
	private void reflash(boolean clear) {
		// The count text follows the same pattern as in onCreate, for example "60軒／全1,234軒".
		resultTextView.setText(new StringBuilder()
			.append(format(hotelList.size())).append("軒／全")
			.append(format(hitCount)).append("軒").toString());

		FragmentManager fm = getFragmentManager();
		HotelListSubFragment listFragment = (HotelListSubFragment) fm
			.findFragmentByTag("list");
		if (listFragment != null) {
			listFragment.reflash();
		}
		HotelListMapFragment mapFragment = (HotelListMapFragment) fm
			.findFragmentByTag("list_map");
		if (mapFragment != null) {
			mapFragment.reflash(clear);
		}
	}

	/**
	 * HotelListSubFragment、HotelListMapFragmentの画像を再描画します
	 */
	private void reflashImage(int hotelImageIndex) {
		FragmentManager fm = getFragmentManager();
		HotelListSubFragment listFragment = (HotelListSubFragment) fm
			.findFragmentByTag("list");
		if (listFragment != null) {
			listFragment.reflashImage(hotelImageIndex);
		}
		HotelListMapFragment mapFragment = (HotelListMapFragment) fm
			.findFragmentByTag("list_map");
		if (mapFragment != null) {
			mapFragment.reflashImage(hotelImageIndex);
		}
	}

	/**
	 * このオブジェクト内の次の通信を開始します。 通信したいものが無ければなにもしません。
	 */
	private void startLoading() {
		// Nothing runs before the first page has arrived, so the onResume call cannot start image
		// loads early.
		if (isFirstTime) {
			return;
		}

		// A pending next-page load comes before images. While loadingNextPage stays set, for
		// example after onStop cancelled the page request, loadNextPage is called again from here.
		if (loadingNextPage) {
			loadNextPage();
			return;
		}

		// 画像を読み込みます。
		for (int i = hotelImageList.size(); i < hotelList.size(); i++) {
			hotelImageList.add(null);
		}
		hotelImageIndex = -1;
		for (int i = 0; i < hotelImageList.size(); i++) {
			if (hotelImageList.get(i) == null) {
				hotelImageIndex = i;
				break;
			}
		}
		if ((hotelImageIndex != -1) && (hotelImageIndex < hotelList.size())) {
			HotelInfo hotelInfo = hotelList.get(hotelImageIndex);
			String url = hotelInfo.getImageURL();
			// Without a URL no request is made. The error image is stored instead, as for a failed
			// image, and the chain goes on with the next hotel.
			if (url != null) {
				AppLog.debug(LOG_PREFIX, " request:", url);
				requestType = RequestType.IMAGE;
				// Only one image is requested at a time. Its callback calls startLoading again,
				// which finds the next null slot, and the chain ends once no slot is null.
				requestor.get(url, drawableResponseHandler);
			} else {
				hotelImageList.set(hotelImageIndex, hotelErrorImage);
				reflashImage(hotelImageIndex);
				startLoading();
			}
		}
	}

	String getLocationText(HotelInfo hotelInfo) {
		// The distance runs from the searched location in sharedData to the hotel. Missing hotel
		// coordinates become 0.0 through getDouble, and the metre value is rounded up.
		int distance = (int) Math.ceil(calcDistance(
			sharedData.getLocationLatitude(),
			sharedData.getLocationLongitude(),
			getDouble(hotelInfo.getLatitude()),
			getDouble(hotelInfo.getLongitude())));

		String s;
		if (distance < 1000) {
			// Below 1 km the value is rounded up to 10 m: 347 becomes 350, giving "現在地から350m".
			int value = ((distance + 9) / 10) * 10;
			s = "現在地から" + format(value) + "m";
		} else {
			// From 1 km the value is rounded up to 100 m with integer division and then shown in
			// km: 1234 gives (1333/100)=13, then 1.3, giving "現在地から1.3km".
			double value = ((distance + 99) / 100) / 10.0;
			s = "現在地から" + formatTenth(value) + "km";
		}
		return s;
	}

	/**
	 * doubleを小数点1桁で表示します。
	 */
	private String formatTenth(double value) {
		return doubleTenthFormatter.format(value);
	}

	private double calcDistance(double latitude1, double longitude1,
		double latitude2, double longitude2) {
		// Location.distanceBetween writes the distance in metres into results[0].
		float[] results = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2,
			results);
		return results[0];
	}

	/**
	 * 次のページのデータを読み込んだとき、エラーまたは失敗した時にホテルリスト、ホテル画像リスト、現在のページ番号を読み込む前に戻します
	 */
	private void setSearchList() {
		// The lists are restored only when a backup holds hotels. An empty backup, as on a failed
		// first load, leaves the current lists untouched.
		if (hotelListBack.size() != 0) {
			hotelList.clear();
			hotelList.addAll(hotelListBack);
			hotelListBack.clear();

			hotelImageList.clear();
			hotelImageList.addAll(hotelImageListBack);
			hotelImageListBack.clear();

			currentPage = currentPageBack;
		}
	}

	/**
	 * ListFragment上のホテルリスト、ホテル画像リスト、現在のページ番号を読み込み中に一時保存します
	 */
	private void setSearchListBack() {
		// The backups are copies of the list contents, so clearing hotelList afterwards leaves
		// them intact.
		hotelListBack.clear();
		hotelListBack.addAll(hotelList);
		hotelImageListBack.clear();
		hotelImageListBack.addAll(hotelImageList);
		currentPageBack = currentPage;
	}

	/**
	 * FragmentListView上のホテルリスト、ホテル画像リストをクリアします
	 */
	private void clearSearchList() {
		hotelList.clear();
		hotelListBack.clear();
		hotelImageList.clear();
		hotelImageListBack.clear();
	}

	/**
	 * FragmentManagerを使って管理しているフラグメントを削除します
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param ft
	 *            FragmentTransaction
	 * @param isBackFragment
	 *            MainActivity.markingFragmentに渡すフラグ
	 * @param isSubActive
	 *            trueのとき、部屋・予算フラグメントのサブ画面が有効ならそちらを先に閉じる
	 * 
	 * @return 変更したかどうか
	 */
	private boolean fragmentRemove(FragmentManager fm, FragmentTransaction ft,
		boolean isBackFragment, boolean isSubActive) {
		// Closes the favourite, plan, condition and history overlays, and the room or budget panel
		// before the condition panel, but never the list. isClicked is reset for each overlay
		// removed. The caller must commit ft when this returns true.
		boolean isCommit = false;
		if (fm.findFragmentByTag("sub") != null) {
			ft.remove(fm.findFragmentByTag("sub"));
			isClicked = false;
			isCommit = true;
		}
		if (fm.findFragmentByTag("plan") != null) {
			ft.remove(fm.findFragmentByTag("plan"));
			isClicked = false;
			isCommit = true;
		}
		if (fm.findFragmentByTag("condition") != null) {
			subFragmentRemove(fm, ft, isSubActive);
			ft.remove(fm.findFragmentByTag("condition"));
			isClicked = false;
			isCommit = true;
		}
		if (fm.findFragmentByTag("history") != null) {
			ft.remove(fm.findFragmentByTag("history"));
			isClicked = false;
			isCommit = true;
		}
		MainActivity.markingFragment(this, isBackFragment);
		return isCommit;
	}

	/**
	 * FragmentManagerを使って管理しているフラグメントを削除します
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param ft
	 *            FragmentTransaction
	 * @param isBackFragment
	 *            MainActivity.markingFragmentに渡すフラグ
	 * @param isSubActive
	 *            trueのとき、部屋・予算フラグメントのサブ画面が有効ならそちらを先に閉じる
	 * 
	 * @return 変更したかどうか
	 */
	private boolean fragmentAllRemove(FragmentManager fm,
		FragmentTransaction ft, boolean isBackFragment, boolean isSubActive) {
		// Like fragmentRemove, this also drops the list in portrait, but it leaves isClicked
		// untouched, so the button handlers that call it keep their guard set.
		boolean isCommit = false;
		if (fm.findFragmentByTag("sub") != null) {
			ft.remove(fm.findFragmentByTag("sub"));
			isCommit = true;
		}
		if (fm.findFragmentByTag("plan") != null) {
			ft.remove(fm.findFragmentByTag("plan"));
			isCommit = true;
		}
		if (fm.findFragmentByTag("condition") != null) {
			subFragmentRemove(fm, ft, isSubActive);
			ft.remove(fm.findFragmentByTag("condition"));
			isCommit = true;
		}
		if (isOrientation == Configuration.ORIENTATION_PORTRAIT
			&& fm.findFragmentByTag("list") != null) {
			ft.remove(fm.findFragmentByTag("list"));
			isCommit = true;
		}
		if (fm.findFragmentByTag("history") != null) {
			ft.remove(fm.findFragmentByTag("history"));
			isCommit = true;
		}
		MainActivity.markingFragment(this, isBackFragment);
		return isCommit;
	}

	/**
	 * HotelConditionFragmentから部屋、予算などの条件フラグメントを削除します
	 */
	private boolean subFragmentRemove(FragmentManager fm,
		FragmentTransaction ft, boolean isSubActive) {
		// With isSubActive, a room or budget panel that has an inner sub screen open closes only
		// that inner screen through removeSub, and this returns true without adding anything to
		// ft. The fragment*Remove callers ignore the return value and remove the condition panel
		// anyway.
		boolean isCommit = false;
		if (fm.findFragmentByTag("sub_condition") != null) {
			if (isSubActive) {
				if (fm.findFragmentByTag("sub_condition") instanceof RoomFragment) {
					RoomFragment fragment = (RoomFragment) fm
						.findFragmentByTag("sub_condition");
					if (fragment.isSubActive()) {
						fragment.removeSub();
						return true;
					} else {
						ft.remove(fm.findFragmentByTag("sub_condition"));
						isCommit = true;
					}
				} else if (fm.findFragmentByTag("sub_condition") instanceof BudgetFragment) {
					BudgetFragment fragment = (BudgetFragment) fm
						.findFragmentByTag("sub_condition");
					if (fragment.isSubActive()) {
						fragment.removeSub();
						return true;
					} else {
						ft.remove(fm.findFragmentByTag("sub_condition"));
						isCommit = true;
					}
				} else {
					ft.remove(fm.findFragmentByTag("sub_condition"));
					isCommit = true;
				}
			} else {
				ft.remove(fm.findFragmentByTag("sub_condition"));
				isCommit = true;
			}
		}
		return isCommit;
	}

	/**
	 * 最低価格の表示文字列を返します
	 */
	String getrowPriceText(HotelInfo hotelInfo) {
		// The minimum price is divided per person and rounded up: 10001 yen with capacity 2
		// becomes (10001+1)/2 = 5001, giving "5,001円". A capacity of 0 or null leaves the price
		// unchanged, and a missing price gives null.
		Number priceMin = hotelInfo.getPriceMin();
		int capacity = getInt(sharedData.getRoomCapacity());
		if (capacity > 0 && priceMin != null) {
			priceMin = (priceMin.intValue() + capacity - 1) / capacity;
		}

		return priceMin != null ? new StringBuilder().append(formatInt(priceMin))
			.append("円").toString() : null;
	}

	/**
	 * 価格範囲の表示文字列を返します
	 */
	String gethighPriceText(HotelInfo hotelInfo) {
		// Both prices are divided per person the same way. With both present only the maximum is
		// shown: min 8000, max 12000 and capacity 2 give "～6,000円／人". With only a minimum it reads
		// "min円～／人", with only a maximum " ～max円／人", and with neither the result is null.
		Number priceMin = hotelInfo.getPriceMin();
		Number priceMax = hotelInfo.getPriceMax();
		int capacity = getInt(sharedData.getRoomCapacity());
		if (capacity > 0) {
			if (priceMin != null) {
				priceMin = (priceMin.intValue() + capacity - 1) / capacity;
			}
			if (priceMax != null) {
				priceMax = (priceMax.intValue() + capacity - 1) / capacity;
			}
		}

		return priceMin != null ? priceMax != null ? "～"
			+ formatInt(priceMax) + "円／人" : new StringBuilder()
			.append(formatInt(priceMin)).append("円～／人").toString()
			: priceMax != null ? " ～" + formatInt(priceMax) + "円／人" : null;
	}

	/*
	 * Number系のユーティリティ。
	 */

	int getInt(Number number) {
		// Absent hits, page or capacity values count as 0.
		return (number == null) ? 0 : number.intValue();
	}

	double getDouble(Number number) {
		return (number == null) ? 0.0 : number.doubleValue();
	}

	String format(int value) {
		return formatInt(value);
	}

	String formatInt(Number value) {
		// The "#,##0" pattern groups thousands, so 1234567 becomes "1,234,567".
		return intFormatter.format(value);
	}

	/**
	 * This returns the field itself, so fragments see every later append or clear.
	 */
	List<HotelInfo> getHotelList() {
		return hotelList;
	}

	List<Drawable> getHotelImageList() {
		return hotelImageList;
	}

	/** 次のページがあるかどうかを表します。 */
	boolean hasNextPage() {
		// With 100 hits and 30 hotels loaded, this is true on page 1. On page 2 it turns false and
		// isOverflow turns true.
		return (hitCount > hotelList.size()) && (currentPage < MAX_PAGE);
	}

	/** まだ残りがあるのに最大ページに達してこれ以上進めない場合にtrue */
	boolean isOverflow() {
		return (hitCount > hotelList.size()) && (currentPage >= MAX_PAGE);
	}

	/**
	 * Set by a failed next page and by any failed HOTEL request; cleared when loadNextPage starts.
	 */
	boolean isNextPageError() {
		return nextPageError;
	}

	HotelInfo getPlanSearchHotelInfo() {
		return planSearchHotelInfo;
	}

	SharedData getPlanSearchSharedData() {
		return planSearchSharedData;
	}

	/**
	 * This holds the latest plan response, which is stored even when it carried an error or no
	 * hits.
	 */
	PlanSearchResult getPlanSearchResult() {
		return planSearchResult;
	}

	/**
	 * True from the start of a hotel or plan request until its callback; image requests never set
	 * it.
	 */
	boolean isSerching() {
		return isSerching;
	}

	/**
	 * 画面再生成時に引き継ぐホテル検索結果です。
	 */
	private class HotelSearchResultCommon {

		/**
		 * Both counters default to 0; reflashPage overwrites them with the current values.
		 */
		private Number hits = 0;
		private Number page = 0;

		/** ホテルリスト。 */
		private List<HotelInfo> hotels = new ArrayList<HotelInfo>();

		/** ホテル画像のDrawableリスト。 */
		private List<Drawable> hotelImageList = new ArrayList<Drawable>();

		public Number getHits() {
			return hits;
		}

		public void setHits(Number hits) {
			this.hits = hits;
		}

		public Number getPage() {
			return page;
		}

		public void setPage(Number page) {
			this.page = page;
		}

		public List<HotelInfo> getHotels() {
			return hotels;
		}

		public void setHotels(List<HotelInfo> hotels) {
			this.hotels = hotels;
		}

		public List<Drawable> getHotelImageList() {
			return hotelImageList;
		}

		public void setHotelImageList(List<Drawable> hotelImageList) {
			this.hotelImageList = hotelImageList;
		}
	}

	/**
	 * HTTPリクエストの種別です。
	 */
	private enum RequestType {

		/**
		 * Set by searchHotelsFirst, searchHotels and loadNextPage.
		 */
		HOTEL,

		/**
		 * Set by searchPlans.
		 */
		PLAN,

		/**
		 * Set by startLoading for each single image download.
		 */
		IMAGE
	}

}
