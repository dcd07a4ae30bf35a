/*
 * Shows one hotel's details and the plans found for it, inside a HotelListActivity that supplies
 * the shared search data, the hotel and the search result when the view is built. The header shows
 * the name, per-person price range, description and a five-star rating; the list shows one row per
 * plan, with a footer button to the full plan list. The hotel image loads lazily: onResume calls
 * startLoading, which sends one HTTP request, and onSucceed or onFailed set the image and call
 * startLoading again until loadedHotelImage is true. onStop cancels and resets it, and isActive
 * (true from onResume to onPause) gates navigation.
 */
package jp.ne.calmebex.travel.hotel.act2;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.act4.SiteActivity;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.common.HeaderFooterAdapter;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.model.PlanInfo;
import jp.ne.calmebex.travel.hotel.model.PlanSearchResult;
import jp.ne.calmebex.travel.hotel.utils.DrawableResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

/**
 * Passes itself to its own HTTPRequestor, so onSucceed and onFailed answer the requests that
 * startLoading sends.
 */
public class SubPlanListFragment extends Fragment implements HTTPRequestor.Listener {



	/** 呼び出し元が格納すべきホテル情報 */
	public static final String EXTRA_KEY_HOTEL_INFO = HotelInfo.class.getName();

	/** 呼び出し元が必ず格納すべき検索結果 */
	public static final String EXTRA_KEY_PLAN_SEARCH_RESULT = PlanSearchResult.class.getName();

	/** ログプレフィクス */
	private static final String LOG_PREFIX = SubPlanListFragment.class.getSimpleName();

	/** ホテル一覧アクティビティ */
	private HotelListActivity hotelListActivity = null;

	/** 内部で共有する情報 */
	private SharedData sharedData = null;

	/** ホテル情報 */
	private HotelInfo hotelInfo = null;

	/** 整数表示用のフォーマッタ */
	private final DecimalFormat intFormatter = new DecimalFormat("#,##0");

	/** プランリスト */
	private List<PlanInfo> planList = new ArrayList<PlanInfo>();

	/** HttpResponseを{@link Drawable}に変換するハンドラ */
	private DrawableResponseHandler drawableResponseHandler = null;

	/** 作業種別 */
	private RequestType requestType = null;

	/** ホテル画像リクエストエラー用画像 */
	private Drawable hotelErrorImage = null;

	/** ホテル画像を読み込み済みかどうか */
	private boolean loadedHotelImage = false;

	/** リクエスト用オブジェクト */
	private HTTPRequestor requestor = new HTTPRequestor(this);

	/** ホテル画像読込プログレスバー */
	private ProgressBar hotelImageProgressBar = null;

	/** ホテル画像ビュー */
	private ImageView hotelImageView = null;



	/** アクティブ状態かどうか */
	private boolean isActive = false;

	/** ヘッダアダプタ */
	private HeaderFooterAdapter headerAdapter = null;

	/** フッタの区切り線 */
	private View footerDivider = null;

	/** リストアダプタ */
	private BaseAdapter listAdapter = null;

	/** プランリストのルートビュー */
	private View planFragmentView = null;


	/** カスタムリクエストタイプを定義します。 */
	private enum RequestType {

		/** 個別詳細リクエスト */
		PLAN,

		/** ホテル画像リクエスト */
		IMAGE,

		/** 口コミ画像リクエスト */
		REVIEW

	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host must be a HotelListActivity, or the cast below throws ClassCastException;
		// onCreateView reads all its inputs from that activity, so this has to run first.
		super.onCreate(savedInstanceState);

		// アクティビティを設定する
		hotelListActivity = (HotelListActivity) getActivity();

		return;
	}



	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Stays null unless the whole view is built.
		View result = null;


		// 値を受け取る
		sharedData = hotelListActivity.getPlanSearchSharedData();

		// sharedData and hotelInfo are read before the null check, so sharedData stays assigned
		// even when the search failed.
		hotelInfo = hotelListActivity.getPlanSearchHotelInfo();

		// 検索結果
		PlanSearchResult planSearchResult = hotelListActivity.getPlanSearchResult();
		// もし検索結果がnullならば、検索失敗とみなす
		if (planSearchResult == null) {
			// Without a search result no view, adapter or listener is built. hotelInfo is cleared
			// so that onResume and onStop, which need the view, do nothing.
			hotelInfo = null;
			return null;
		} else {

			// プランリストを設定する
			planList.clear();
			// Clearing first keeps a rebuilt view from listing the same plans twice; the adapter
			// reads planList directly, so it must be filled before the list is attached.
			planList.addAll(planSearchResult.getPlans());

			// ルートビューを構築する
			planFragmentView = inflater.inflate(R.layout.sub_plan_list, container, false);

			// ホテル名設定
			TextView nameTextView = (TextView) planFragmentView.findViewById(R.id.sub_name);
			nameTextView.setText(hotelInfo.getName());

			// 料金下限設定
			TextView rowpriceTextView = (TextView) planFragmentView.findViewWithTag("sub_price_row");
			// The price helpers divide by the room capacity in sharedData, which is why sharedData
			// must already be assigned above.
			rowpriceTextView.setText(getrowPriceText(hotelInfo));

			// 料金上限設定
			TextView highpriceTextView = (TextView) planFragmentView.findViewWithTag("sub_price_high");
			highpriceTextView.setText(gethighPriceText(hotelInfo));

			// 施設説明文設定
			TextView commentTextView = (TextView) planFragmentView.findViewById(R.id.sub_comment);
			commentTextView.setText(hotelInfo.getDetail());


			// ホテル画像ビューを取得してメンバーに保持する
			hotelImageView = (ImageView) planFragmentView.findViewById(R.id.sub_image);

			// ホテル画像プログレスバーを取得してメンバーに保持する
			hotelImageProgressBar = (ProgressBar) planFragmentView.findViewById(R.id.sub_progress);



	        LinearLayout ratingView = (LinearLayout) planFragmentView.findViewById(R.id.rating);
			TextView ratingtextView = (TextView) planFragmentView.findViewWithTag("rating_text");
			ImageView star_1_View = (ImageView) planFragmentView.findViewWithTag("star_1");
			ImageView star_2_View = (ImageView) planFragmentView.findViewWithTag("star_2");
			ImageView star_3_View = (ImageView) planFragmentView.findViewWithTag("star_3");
			ImageView star_4_View = (ImageView) planFragmentView.findViewWithTag("star_4");
			ImageView star_5_View = (ImageView) planFragmentView.findViewWithTag("star_5");

	        // 総合評価は0～5.0の範囲のためランク取得
	        String rating = hotelInfo.getRating().trim();
	        // A rating that does not parse, such as an empty or non-numeric string, falls back to
	        // 0 and so shows five gray stars with the number hidden.
	        float allrating = 0f;
	        try {
	        	allrating = Float.parseFloat(rating);
	        } catch (Exception e) {
	        	// 数値でなければ評価０とみなす
	        }

	        // ☆0串（評価０）
	        if (allrating <= 0.24 ) {
	        	// INVISIBLE rather than GONE, so the hidden rating text still keeps its space in
	        	// the layout.
	        	ratingView.setVisibility(View.VISIBLE);
	        	ratingtextView.setVisibility(View.INVISIBLE);
				star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
			}
	        // ★0.5～5串（評価0.5～５）
	        else {
	        	// Values strictly between 0.24 and 0.25 also land here, showing the number with
	        	// five gray stars.
	        	ratingView.setVisibility(View.VISIBLE);
	        	ratingtextView.setVisibility(View.VISIBLE);
	        	ratingtextView.setText(rating);	// 評価値を表示

	        	// 初期値
				star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));
				star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating_28));

				// 評価のランクにあわせて自動調整
				// ★画像：目盛りあり
				if (allrating >= 0.25) {
					star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if (allrating >= 0.75) {
					star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if (allrating >= 1.25) {
					star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if (allrating >= 1.75) {
					star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if (allrating >= 2.25) {
					star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if (allrating >= 2.75) {
					star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if (allrating >= 3.25) {
					star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if (allrating >= 3.75) {
					star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
				if (allrating >= 4.25) {
					star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating_28));
				}
				if (allrating >= 4.75) {
					star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating_28));
				}
	        }


			// リストの設定
			ListView listView = (ListView) planFragmentView.findViewById(R.id.listView);
			// When a row goes to the scrap heap, its site image is cleared so it no longer holds
			// the drawable; getView sets it again when the row is reused.
			listView.setRecyclerListener(new AbsListView.RecyclerListener() {

				/* (非 Javadoc)
				 * @see android.widget.AbsListView.RecyclerListener#onMovedToScrapHeap(android.view.View)
				 */
				@Override
				public void onMovedToScrapHeap(final View view) {
					ImageView imageView = (ImageView) view.findViewWithTag("image");
					if (imageView != null) {
						imageView.setImageDrawable(null);
					}
				}

			});
			// The override only delegates to HeaderFooterAdapter.getView and changes nothing.
			headerAdapter = new HeaderFooterAdapter() {


				/* (非 Javadoc)
				 * @see jp.ne.calmebex.travel.hotel.common.HeaderFooterAdapter#getView(int, android.view.View, android.view.ViewGroup)
				 */
				@Override
				public View getView(final int position, final View contentView, final ViewGroup parent) {

					View view = super.getView(position, contentView, parent);

					return view;
				}


			};

			// ヘッダーを無視する
			headerAdapter.setAllItemsEnabled(false);

			// Serves only the plan rows; headerAdapter wraps it and adds the footer, and
			// headerAdapter is what the ListView is given.
			listAdapter = new BaseAdapter() {

				/* (非 Javadoc)
				 * @see android.widget.Adapter#getCount()
				 */
				@Override
				public int getCount() {
					return planList.size();
				}


				/* (非 Javadoc)
				 * @see android.widget.Adapter#getItem(int)
				 */
				@Override
				public Object getItem(final int position) {
					return planList.get(position);
				}


				/* (非 Javadoc)
				 * @see android.widget.Adapter#getItemId(int)
				 */
				@Override
				public long getItemId(final int position) {
					// The id equals the index in planList; onItemClick relies on this to find the
					// clicked plan.
					return position;
				}


				/* (非 Javadoc)
				 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
				 */
				@Override
				public View getView(final int position, final View contentView, final ViewGroup parent) {

					View view;
					// A passed-in row is reused as is; every field is rewritten below, so nothing
					// from a previous plan survives.
					if (contentView == null) {

						// 行ビューを取得する
						view = hotelListActivity.getLayoutInflater().inflate(R.layout.sub_plan_list_row, null);

					} else {

						view = contentView;

					}

					// ビューを束縛する
					ImageView imageView = (ImageView) view.findViewWithTag("image");
					TextView nameTextView = (TextView) view.findViewWithTag("name");
					TextView priceTextView = (TextView) view.findViewWithTag("price");
					TextView allPriceTextView = (TextView) view.findViewWithTag("all_price");

					// 値を設定する
					PlanInfo planInfo = planList.get(position);

					// リソースマネージャを取得する
					ResourceManager rm = ResourceManager.getInstance();

					// マスターデータを取得する
					MasterData masterData = ResourceManager.get(MasterData.class);

					// サイト画像
					String path = masterData.getSiteImage(planInfo.getSite().getCode(), ImageState.ON);
					// The site logo path comes from MasterData by the plan's site code with
					// ImageState.ON and is loaded from assets through ResourceManager.
					imageView.setImageDrawable(rm.getDrawableFromAssets(path));

					nameTextView.setText(planInfo.getName());
					// This column shows the per-person amount, while the next line shows the full
					// price without division; with capacity 2 and price 15001 they read 7,501円 and
					// 15,001円.
					priceTextView.setText(getPriceText(planInfo));

					// 合計金額
					allPriceTextView.setText(formatInt(planInfo.getPrice()) + "円");

					return view;

				}
			};

			// HeaderFooterAdapterにアダプタをセット
			headerAdapter.setAdapter(listAdapter);

			// フッタの区切り線と次へのボタンを設定する
			LayoutInflater li = hotelListActivity.getLayoutInflater();
			// The footer holds the next button and is added to headerAdapter after listAdapter has
			// been set.
			footerDivider = li.inflate(R.layout.sub_plan_footer, null);
			ImageView nextButton = (ImageView) footerDivider.findViewById(R.id.next_button);
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// isActive is true only between onResume and onPause, so a tap arriving while
					// paused starts nothing.
					if (isActive) {
						Intent intent = new Intent(hotelListActivity, PlanListActivity.class);

						// 必要情報を格納し、アクティビティを遷移する
						LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
						LocalExtraBroker.put(intent, PlanListActivity.EXTRA_KEY_HOTEL_INFO, hotelInfo);
						// This path uses pushActivity then markingActivity; startSiteActivity uses
						// pushActivityNoTab and markingFragment instead.
						MainActivity.pushActivity(hotelListActivity, intent);
						MainActivity.markingActivity(hotelListActivity);
					}
				}

			});

			headerAdapter.addFooter(footerDivider, true);

			// ヘッダアダプタをリストに設定
			listView.setAdapter(headerAdapter);

			// Header and footer rows pass the tap back to their own view with performClick and
			// stop there. Any other row uses id as an index into planList, which holds only if the
			// id reported for a plan row is listAdapter's own position.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				/* (非 Javadoc)
				 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
				 */
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

					// ヘッダだったら
					if (headerAdapter.containsHeader(view)) {

						// クリック処理をさせる
						view.performClick();

						return;
					}
					// フッタだったら
					if (headerAdapter.containsFooter(view)) {

						// クリック処理をさせる
						view.performClick();

						return;
					}

					// プランを取得する
					PlanInfo planInfo = planList.get((int)id);

					// サイトアクテビティに遷移する
					startSiteActivity(planInfo);
				}

			});

			int hotelImageWidth = -1;	// 親ビューにいっぱいに表示する
			// The height comes from a dimension resource, and both sizes go to
			// DrawableResponseHandler, which turns the hotel image response into a Drawable.
			int hotelImageHeight = getResources().getDimensionPixelSize(R.dimen.act3_hotel_image_height);

			// DrawableHandlerを構築する
			drawableResponseHandler = new DrawableResponseHandler(hotelImageWidth, hotelImageHeight);

			// 汎用エラー画像を構築する
			int errorImageWidth = getResources().getDimensionPixelSize(R.dimen.readerr_image_width);
			int errorImageHeight = getResources().getDimensionPixelSize(R.dimen.readerr_image_height);

			// Sized once here and reused for a null response and for a failed request; because it
			// is non-null, showing it also marks the image as loaded, so a failed load is not
			// retried.
			hotelErrorImage = DrawableTools.adjust(getResources().getDrawable(R.drawable.readerr), errorImageWidth, errorImageHeight);


			// －－－閉じるボタン－－－
			ImageButton endButton = (ImageButton) planFragmentView.findViewById(R.id.end_button);
			endButton.setOnClickListener(new View.OnClickListener() {

				/* (非 Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(final View v) {

					// バックキーのイベントを発行する
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					// Only an ACTION_DOWN back event is sent, so closing does whatever the host
					// activity does on a back key press.
					hotelListActivity.dispatchKeyEvent(event);

				}
			});

			// 構築したビューを返す
			result = planFragmentView;

		}

		return result;
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Set before the early return, so navigation works even when no image load starts.
		isActive = true;

		// ホテル情報がないか、リクエスト中なら何もしない
		if (hotelInfo == null || requestor.isActive()) {

			// A request still running is left to finish; its callback calls startLoading itself.
			return;
		}

		// 遅延読込をキックする
		startLoading();
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {

		super.onPause();

		isActive = false;
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {

		super.onStop();

		// Without a built view, hotelImageView and the progress bar are null, so cleanup is
		// skipped. Otherwise the request is cancelled and setHotelImage(null) clears
		// loadedHotelImage, so the next onResume fetches the image again.
		if (hotelInfo == null) {

			return;
		}

		// 実行中のリクエストを停止する
		requestor.cancel();

		// ホテル画像をデフォルトに戻す
		setHotelImage(null);

	}


	/**
	 * 遅延読込を開始します。
	 */
	private void startLoading() {

		// ホテル画像がまだだったら
		if (!loadedHotelImage) {

			// URLを取得する
			String url = hotelInfo.getImageURL();
			// A null URL sends nothing; the progress bar stays visible and loadedHotelImage stays
			// false, so each onResume checks again.
			if (url != null) {

				AppLog.debug(LOG_PREFIX, " request:", url);
				// Recorded before get so the callbacks can tell which request answered; IMAGE is
				// the only type this fragment sets.
				requestType = RequestType.IMAGE;
				requestor.get(url, drawableResponseHandler);
			}

			// Once loadedHotelImage is true this method does nothing, which ends the chain of
			// callbacks that call it.
			return;
		}


	}


	/* (非 Javadoc)
	 * @see jp.ne.calmebex.travel.hotel.utils.HTTPRequestor.Listener#onSucceed(jp.ne.calmebex.travel.hotel.utils.HTTPRequestor, java.net.URI, java.lang.Object)
	 */
	@Override
	public void onSucceed(HTTPRequestor requestor, final URI uri, final Object content) {

		// 作業種別で分岐する
		switch (requestType) {
		case IMAGE:
			Drawable drawable;


			// A null content is logged and replaced with the error image, so the progress bar does
			// not spin forever.
			if (content == null) {

				// ログを出力する
				AppLog.error("Unresolved error", ":result not image(", uri, ")");
				drawable = hotelErrorImage;

			} else {

				drawable = (Drawable) content;

			}

			// ホテルイメージを設定
			setHotelImage(drawable);

			break;

		default:
			break;

		}

		// 遅延読込を続行
		startLoading();

		return;
	}


	/* (非 Javadoc)
	 * @see jp.ne.calmebex.travel.hotel.utils.HTTPRequestor.Listener#onFailed(jp.ne.calmebex.travel.hotel.utils.HTTPRequestor, java.net.URI, java.lang.Throwable)
	 */
	@Override
	public void onFailed(HTTPRequestor requestor, final URI uri, final Throwable error) {

		// エラーメッセージを表示する
		AppLog.error("Unresolved error", " ", uri, error);
		// The user sees the error as a toast before the image is replaced.
		CommonAlert.toastThrowable(hotelListActivity, error);

		// 作業種別で分岐する
		switch (requestType) {
		case IMAGE:
			// Setting the error image marks the image loaded, so the startLoading call after the
			// switch sends no new request.
			setHotelImage(hotelErrorImage);
			break;

		default:
			break;

		}
		// 遅延読込を続行
		startLoading();

	}


	/**
	 * ホテル画像を設定します。
	 *
	 * @param drawable ホテル画像
	 */
	private void setHotelImage(final Drawable drawable) {
		// null means reset: loadedHotelImage turns false and the progress bar replaces the image.
		// Any non-null drawable, including the error image, marks the load done and shows it.
		if (drawable == null) {
			loadedHotelImage = false;

			hotelImageProgressBar.setVisibility(View.VISIBLE);
			hotelImageView.setVisibility(View.INVISIBLE);

		} else {
			loadedHotelImage = true;

			hotelImageProgressBar.setVisibility(View.INVISIBLE);
			hotelImageView.setVisibility(View.VISIBLE);
		}

		// 画像を単に設定する
		hotelImageView.setImageDrawable(drawable);
	}


	/**
	 * 宿泊料金下限のテキストを取得します。
	 *
	 * @param hotelInfo ホテル情報
	 * @return 金額
	 */
	private String getrowPriceText(final HotelInfo hotelInfo) {

		// 料金下限とみなす
		Number priceMin = hotelInfo.getPriceMin();
		// 部屋の利用人数
		int capacity = getInt(sharedData.getRoomCapacity());

		// Capacity 0 (what getInt returns for null) or a negative one skips the division and shows
		// the total. Otherwise (p + c − 1) / c rounds up for non-negative prices, e.g. 10001 for 2
		// people gives 5001.
		if (capacity > 0) {
			// 1人あたりの平均値（切り上げ）
			if (priceMin != null) {
				// intValue drops any fraction before dividing, and the result is boxed as an
				// Integer.
				priceMin = ((priceMin.intValue() + capacity - 1)/capacity);
			}
		}

		// 金額テキストを作成する
		String priceMinText = (priceMin == null ? null : formatInt(priceMin) + "円");

		return priceMinText;
	}


	/**
	 * 宿泊料金上限のテキストを取得します。
	 *
	 * @param hotelInfo ホテル情報
	 * @return 金額
	 */
	private String gethighPriceText(final HotelInfo hotelInfo) {

		// 料金下限とみなす
		Number priceMin = hotelInfo.getPriceMin();
		// 料金上限とみなす
		Number priceMax = hotelInfo.getPriceMax();

		int capacity = getInt(sharedData.getRoomCapacity());

		if (capacity > 0) {

			// 1人あたりの平均値（切り上げ）
			if (priceMin != null) {
				priceMin = ((priceMin.intValue() + capacity - 1)/capacity);
			}
			if (priceMax != null) {
				priceMax = ((priceMax.intValue() + capacity - 1)/capacity);
			}

		}

		// MAXがあればMAXだけ出す
		String priceMinMaxText;
		// Neither price gives null, only the maximum gives " ～max円／人", only the minimum gives
		// "min円～／人", and both give "～max円／人". For example, 8000 to 20000 for 2 people yields
		// "～10,000円／人".
		if (priceMin == null) {
			if (priceMax == null) {
				priceMinMaxText = null;
			} else {
				// MAXのみ
				priceMinMaxText = " ～" + formatInt(priceMax) + "円／人";
			}
		} else {
			if (priceMax == null) {
				// MINのみ
				priceMinMaxText = formatInt(priceMin) + "円～／人";
			} else {
				// MINとMAXの両方
				priceMinMaxText = "～" + formatInt(priceMax) + "円／人";
			}

		}

		return priceMinMaxText;
	}


	/**
	 * 料金のテキストを取得します。
	 *
	 * @param planInfo プラン情報
	 * @return 金額
	 */
	private String getPriceText(final PlanInfo planInfo) {

		Number price = planInfo.getPrice();
		int capacity = getInt(sharedData.getRoomCapacity());
		// Same rounding-up rule as the header prices, so plan rows and header divide by the same
		// capacity.
		if (capacity > 0) {

			// 1人あたりの平均値（切り上げ）
			if (price != null) {
				price = ((price.intValue() + capacity - 1)/capacity);
			}
		}

		// 金額テキストを作成する
		String priceText = (price == null ? null : formatInt(price) + "円");

		return priceText;
	}


	/**
	 * 整数を文字列に変換します。
	 *
	 * @param number 数値
	 * @return 桁区切りした文字列
	 */
	private String formatInt(final Number number) {
		// Commas group the thousands and a fraction is rounded away, so 1234567 becomes
		// "1,234,567".
		return intFormatter.format(number);
	}


	/**
	 * 整数を取得します。
	 *
	 * @param number 数値
	 * @return 整数値（nullの場合は0）
	 */
	private int getInt(final Number number) {

		// null counts as 0, which the price helpers treat as no capacity and leave the total
		// undivided.
		if (number == null) {
			return 0;
		}

		return number.intValue();
	}


	/**
	 * サイトアクティビティを表示します。
	 *
	 * @param planInfo プラン情報
	 */
	private void startSiteActivity(PlanInfo planInfo) {

		// Same isActive guard as the next button; the site screen is given the chosen plan as well
		// as the shared data and hotel.
		if (isActive) {
			Intent intent = new Intent(hotelListActivity, SiteActivity.class);

			// 必要情報を格納し、アクティビティを遷移する
			LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
			LocalExtraBroker.put(intent, SiteActivity.EXTRA_KEY_HOTEL_INFO, hotelInfo);
			LocalExtraBroker.put(intent, SiteActivity.EXTRA_KEY_PLAN_INFO, planInfo);
			// サイトアクテビティに遷移する
			MainActivity.pushActivityNoTab(hotelListActivity, intent);
			MainActivity.markingFragment(hotelListActivity, false);

		}

		return;
	}


}
