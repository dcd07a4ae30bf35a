/*
 * Shows every site from HotelAPI as an on/off image tile in a FlowLayout and writes the chosen
 * sites back into the host activity's SharedData. onAttach takes the host as its ConditioListener.
 * onCreateView builds one ImageSelectCondition per site, pre-checked from the sites already in
 * SharedData, and makeTable turns each condition into an ImageView tagged with it. The confirm
 * button reads the selected flags back from that same condition list. It rejects an empty
 * selection with a toast, stores null when every site is chosen and the chosen list otherwise,
 * then calls endFragment.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.app.SoundEffectPlayer;
import jp.ne.calmebex.travel.hotel.common.FlowLayout;
import jp.ne.calmebex.travel.hotel.common.ImageAdapter;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.model.SiteInfo;

public class CompanyFragment extends Fragment {
	protected Activity callerActivity;
	private ConditioListener sharedDataListener;
	private View companyFragment = null;
	/**
	 * Number of sites HotelAPI returned when the view was built; the confirm handler compares the
	 * selection size against it to detect that every site is chosen.
	 */
	int siteCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, which runs after onAttach; used later for toasts, tile views and the
		// synthetic back key.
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
			// A host that does not implement ConditioListener fails here with a message naming the
			// activity, instead of failing later at the first callback.
			sharedDataListener = (ConditioListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ConditioListener");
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
		companyFragment = inflater.inflate(R.layout.sub_company, container,
				false);
		final SharedData sharedData = sharedDataListener.getSharedData();
		final HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
		List<SiteInfo> siteList = hotelAPI.getSites();
		siteCount = siteList.size();
		final MasterData masterData = ResourceManager.get(MasterData.class);
		// 選択済みサイト
		List<SiteInfo> changeList = sharedData.getSite();
		// Stays null when SharedData holds no site list, meaning no site restriction, so every
		// tile starts checked.
		List<String> selSiteCodeList = null;
		if ( changeList != null ) {
			// サイト一覧をサイトコードリストに変換
			selSiteCodeList = new ArrayList<String>();
			for ( SiteInfo workSite : changeList ) {
				selSiteCodeList.add(workSite.getCode());
			}
		}
		final List<ImageAdapter.ImageSelectCondition<SiteInfo>> condList = new ArrayList<ImageAdapter.ImageSelectCondition<SiteInfo>>();
		for (SiteInfo site : siteList) {
			String code = site.getCode();
			String imageOn = masterData.getSiteImage(code, ImageState.ON);
			String imageOff = masterData.getSiteImage(code, ImageState.OFF);
			// Example: with sites A, B and C and a stored list holding A and C, B starts
			// unchecked; with no stored list all three start checked, and with an empty stored
			// list none do.
			boolean checked = true;
			// 未選択時だけOFF
			if (selSiteCodeList != null) {
				checked = selSiteCodeList.contains(code);
			}
			ImageAdapter.ImageSelectCondition<SiteInfo> data = new ImageAdapter.ImageSelectCondition<SiteInfo>(
					site, imageOn, imageOff, checked);
			condList.add(data);
		}
		// Viewの作成
		final FlowLayout tableLayout = (FlowLayout) companyFragment
				.findViewById(R.id.FlowLayout);
		// Tiles are added in HotelAPI's site order and carry the same condition objects that the
		// confirm handler reads.
		makeTable(tableLayout, condList);

		View button;
		button = companyFragment.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<SiteInfo> siteList = new ArrayList<SiteInfo>();
				// 選択されたサイト一覧を作成
				for (ImageAdapter.ImageSelectCondition<SiteInfo> cond : condList) {
					// Reads the condition objects shared with the tiles, so it sees any selection
					// changes made through the tiles.
					if (cond.selected) {
						siteList.add(cond.value);
					}
				}
				if (siteList.size() == 0) {
					// 一つも選択されていなかった場合
					// toastを表示
					View toastView = callerActivity.getLayoutInflater()
							.inflate(R.layout.toast, null);
					TextView tv = (TextView) toastView
							.findViewById(R.id.toast_text);
					tv.setText("必ず一つは選択してください");

					Toast toast = new Toast(callerActivity);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(toastView);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// 選択されているサイトが全サイトであれば条件からは除外
					if (siteList.size() == siteCount) {
						// Null stands for all sites. For example, 5 of 5 selected is stored as
						// null, and on reopening a null list checks every tile again.
						sharedData.setSite(null);
					} else {
						// 一つ以上選択されている場合
						sharedData.setSite(siteList);
					}
					// Only reached after a non-empty selection has been stored; an empty selection
					// keeps the fragment open.
					sharedDataListener.endFragment();
				}
			}
		});

		// 下地のタッチイベントが下地に伝播しないようにblockする
		companyFragment.findViewById(R.id.floatingBar).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true consumes every touch on the bar, so it never reaches the
						// views beneath it.
						return true;
					}
				});

		// 決定ボタンのタッチイベント
		companyFragment.findViewById(R.id.end_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only an ACTION_DOWN back event is sent, so closing is left to the
						// activity's own back-key handling.
						KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_BACK);
						callerActivity.dispatchKeyEvent(keyevent);
					}
				});

		return companyFragment;
	}

	/**
	 * 画像一覧を設定する
	 * 
	 * @param flowLayout
	 * @param condList
	 */
	private void makeTable(final FlowLayout flowLayout,
			final List<ImageAdapter.ImageSelectCondition<SiteInfo>> condList) {
		// 画像幅と右マージンを決定する
		Resources res = getResources();
		// All tiles share one LayoutParams built from these dimension resources, so every tile
		// gets the same size and spacing.
		int imageWidth = res
				.getDimensionPixelSize(R.dimen.sub_company_image_width);
		int imageHeight = res
				.getDimensionPixelSize(R.dimen.sub_company_image_height);
		int verticalSpacing = res
				.getDimensionPixelSize(R.dimen.sub_company_vertical_spacing);
		int horizontalSpacing = res
				.getDimensionPixelSize(R.dimen.sub_company_horizontal_spacing);
		// リソースマネージャの取得
		ResourceManager rman = ResourceManager.getInstance();
		// クリックリスナーの作成
		ImageAdapter.ImageOnClick listener = new ImageAdapter.ImageOnClick(
				ResourceManager.get(SoundEffectPlayer.class));
		// テーブルレイアウトのパラメーター
		FlowLayout.LayoutParams rowParam = new FlowLayout.LayoutParams(
				imageWidth, imageHeight, verticalSpacing, horizontalSpacing);
		for (int index = 0, size = condList.size(); index < size; index++) {
			// 当該セルの要素の取得
			ImageAdapter.ImageSelectCondition<SiteInfo> cond = condList.get(index);
			// 画像を設定するImageView
			ImageView imageView = new ImageView(callerActivity);
			imageView.setAdjustViewBounds(true);
			// 選択状態フラグの保存
			imageView.setTag(cond);
			// One listener instance serves every tile; the tag set just above is what ties a click
			// to its condition.
			imageView.setOnClickListener(listener);
			// 画像ファイル名からDrawableを読み込む処理
			Drawable drawable = rman.getDrawableFromAssets(cond.getFile());
			imageView.setImageDrawable(drawable);

			// The view's own click sound is turned off; the listener was built with the app's
			// SoundEffectPlayer.
			imageView.setSoundEffectsEnabled(false);

			// テーブルにセルを追加する
			flowLayout.addView(imageView, rowParam);
		}
	}
}
