/*
 * Manages the hotel list pane of the list screen, switching between a searching indicator, an
 * empty-result layout and a paged list whose rows show image, name, prices, detail and a five-star
 * rating. The hotel list, image list and shared search settings all live in HotelListActivity;
 * onCreate must capture that activity before onCreateView reads them. The activity then drives
 * updates through reflash, reflashImage and setSortRadioGroup, while this pane calls back into it
 * to load the next page, start hotel or plan searches, and end the pane through
 * HotelListSubListener. The footer rows and the sort radio group carry paging and ordering state
 * between calls.
 */
package jp.ne.calmebex.travel.hotel.act2;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.HeaderFooterAdapter;
import jp.ne.calmebex.travel.hotel.enums.SearchOrder;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;

/**
 * 一覧画面 一覧部Fragment。
 *
 */
public class HotelListSubFragment extends Fragment {

	//----------------------------------------
	//変数
	//----------------------------------------

	private HotelListActivity hotelListActivity = null;
	private SharedData sharedData = null;
	/**
	 * Both lists are fetched from the activity again on each refresh; images are matched to hotels
	 * by position, and the image list may be shorter while images are still loading.
	 */
	private List<HotelInfo> hotelList = null;
	private List<Drawable> hotelImageList = null;
	private boolean isFirstTime = true;
	/**
	 * Records whether the empty-result layout is showing, so reflash rebuilds the page only when
	 * the result count crosses to or from zero.
	 */
	private boolean isHotelNone = false;
	/**
	 * While false, a user change of the sort radio starts a new hotel search. It is set to true
	 * once that search starts, so further check changes do not search again until reflash or
	 * setSortRadioGroup sets it back to false.
	 */
	private boolean isButtomCLick = true;
	/**
	 * True while the searching indicator is shown; the first reflash with results uses it to
	 * switch to the list layout.
	 */
	private boolean isSerching = false;
	private View listFragmentView = null;
	private HeaderFooterAdapter headerAdapter = null;
	private View footerDivider = null;
	/**
	 * Footer rows are inflated once and reused, and reflash adds or removes them as the paging
	 * state changes.
	 */
	private View loadingRowView = null;
	private View messageRowView = null;
	private TextView messageTextView = null;
	private BaseAdapter listAdapter = null;
	private RadioGroup orderRadioGroup = null;
	private HotelListSubListener hotelListener;
	/**
	 * The sort order the displayed list was last refreshed with; radio changes are compared
	 * against it to decide whether anything changed.
	 */
	private SearchOrder befoerSearchOrder = SearchOrder.OSUSUME;

	//----------------------------------------
	//ライフサイクルメソッド
	//----------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView relies on this reference, so the activity must already be a
		// HotelListActivity when the fragment is created.
		hotelListActivity = (HotelListActivity)getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a host that does
			// not implement the listener fails at attach time instead of on the first end-button
			// tap.
			hotelListener = (HotelListSubListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HotelListSubListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		sharedData = hotelListActivity.getSharedData();
		hotelList = hotelListActivity.getHotelList();
		hotelImageList = hotelListActivity.getHotelImageList();

		//layout設定
		listFragmentView = inflater.inflate(R.layout.act2_hotel_list_sub, container, false);
		footerDivider = inflater.inflate(R.layout.common_list_divider, null);
		loadingRowView = inflater.inflate(R.layout.common_loading_row, null);
		messageRowView = inflater.inflate(R.layout.common_message_row, null);

		//リスト設定
		isFirstTime = hotelListActivity.isFirstTime();
		// On a first search only the searching indicator is shown. Otherwise the results already
		// exist in the activity, so the list or empty page is built right away and reflash adds
		// footers and sort state.
		if(isFirstTime){
			setFirstTimePage();
		}else{

			//画面表示
			if(hotelList.size() == 0){
				isHotelNone = true;
			}else{
				isHotelNone = false;
			}
			setSerchedPage();
			reflash();
		}

		//設定完了
		return listFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		//条件指定ボタン 再設定
		Configuration config = getResources().getConfiguration();
		// Only in portrait is the activity's clicked flag cleared on resume.
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			hotelListActivity.setClicked(false);
		}
	}

	//----------------------------------------
	//コールバック設定
	//----------------------------------------

	//FragmentからActivityへのコールバック処理定義インターフェイス
	public interface HotelListSubListener{
		/**
		 * Invoked from the end button, which is wired only in portrait.
		 */
		void endFragment();
	}

	//----------------------------------------
	//画面描画処理
	//----------------------------------------

	//一覧部・検索開始時用設定
	void setFirstTimePage(){

		//一覧部共通
		listFragmentView.findViewById(R.id.hotel_list_layout).setVisibility(View.GONE);
		listFragmentView.findViewById(R.id.hotel_list_none).setVisibility(View.GONE);
		listFragmentView.findViewById(R.id.hotel_serching).setVisibility(View.VISIBLE);
		// Lets the next reflash that has results know it must replace the searching indicator with
		// the list.
		isSerching = true;

		//フラグメントレイアウト設定
		Configuration config = getResources().getConfiguration();
		int iOrientation = config.orientation;
		switch(iOrientation){
			// The end button is looked up and wired only in portrait; other orientations skip it.
			case Configuration.ORIENTATION_PORTRAIT:

				//終了ボタン
				ImageButton listButton = (ImageButton)listFragmentView.findViewById(R.id.end_button);
				listButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hotelListener.endFragment();
					}
				});
				break;
			default:
		}
	}

	//一覧部・一覧表示用設定
	private void setSerchedPage() {

		//一覧部共通
		listFragmentView.findViewById(R.id.hotel_serching).setVisibility(View.GONE);
		// With no hotels only the empty layout is shown, and the adapters and sort listener are
		// not built in this branch.
		if(isHotelNone){
			listFragmentView.findViewById(R.id.hotel_list_layout).setVisibility(View.GONE);
			listFragmentView.findViewById(R.id.hotel_list_none).setVisibility(View.VISIBLE);
		}else{
			listFragmentView.findViewById(R.id.hotel_list_none).setVisibility(View.GONE);

			//一覧共通
			listFragmentView.findViewById(R.id.hotel_list_layout).setVisibility(View.VISIBLE);

			//リスト設定
			ListView listView = (ListView)listFragmentView.findViewById(R.id.listView);
			// Clears the drawable of any row sent to the scrap heap, so a recycled row does not
			// keep showing a previous hotel's image.
			listView.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
					ImageView imageView = (ImageView)view.findViewWithTag("image");
					if(imageView != null){
						imageView.setImageDrawable(null);
					}
				}
			});

			//ヘッダフッタ設定
			headerAdapter = new HeaderFooterAdapter(){

			    //Viewの取得時にKickするイベント
			    @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	            	View view = super.getView(position, convertView, parent);
	            	// When the adapter hands back the loading footer row, the list has reached its
	            	// end, so the next page is requested unless a search is already running. This
	            	// guard also prevents repeated loads as the row is redrawn.
	            	if(view == loadingRowView){
	                    if(!hotelListActivity.isSerching()){
	                        hotelListActivity.loadNextPage();
	                    }
	                }
	            	return view;
	            }
			};
			headerAdapter.setAllItemsEnabled(false);

			//メッセージ行
			messageRowView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tapping the error message row retries the next page, then reflash rebuilds
					// the footers for the new state.
					if(!hotelListActivity.isSerching()){
						hotelListActivity.loadNextPage();
						reflash();
					}
				}
			});
			messageRowView.setClickable(false);
			messageTextView = (TextView) messageRowView.findViewWithTag("message");

			//リスト表示アダプタ
			listAdapter = new BaseAdapter(){

				//リスト長
				@Override
				public int getCount() {
					return hotelList.size();
				}

				//リスト取得
				@Override
				public Object getItem(int position) {
					return hotelList.get(position);
				}

				//リストID
				@Override
				public long getItemId(int position) {
					// The position doubles as the id, and the item click handler casts the id back
					// to an index into hotelList.
					return position;
				}

				//リスト描画
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					//レイアウトからViewを作成
					if (convertView == null) {
						// A new row layout is inflated only when no recycled view is supplied.
						LayoutInflater li = hotelListActivity.getLayoutInflater();
						convertView = li.inflate(R.layout.act2_hotel_list_row, null);
					}

					//取得をしたものをセット
					ProgressBar progressBar = (ProgressBar) convertView.findViewWithTag("progress");
					ImageView imageView = (ImageView) convertView.findViewWithTag("image");
					TextView locationTextView = (TextView) convertView.findViewWithTag("location");
					TextView nameTextView = (TextView) convertView.findViewWithTag("name");
					TextView rowpriceTextView = (TextView) convertView.findViewWithTag("price_row");
					TextView highpriceTextView = (TextView) convertView.findViewWithTag("price_high");
					TextView addressTextView = (TextView) convertView.findViewWithTag("comment");
					LinearLayout ratingView = (LinearLayout) convertView.findViewById(R.id.rating);
					ImageView star_1_View = (ImageView) convertView.findViewWithTag("star_1");
					ImageView star_2_View = (ImageView) convertView.findViewWithTag("star_2");
					ImageView star_3_View = (ImageView) convertView.findViewWithTag("star_3");
					ImageView star_4_View = (ImageView) convertView.findViewWithTag("star_4");
					ImageView star_5_View = (ImageView) convertView.findViewWithTag("star_5");

					//データを割り当てる
					HotelInfo hotelInfo = hotelList.get(position);
					Drawable hotelImage = null;
					// A hotel whose image has not arrived yet gets null here, which shows the
					// progress bar instead of the image.
					if(position < hotelImageList.size()){
						hotelImage = hotelImageList.get(position);
					}

					//画像設定
					if (hotelImage == null) {
						progressBar.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.INVISIBLE);
					} else {
						progressBar.setVisibility(View.INVISIBLE);
						imageView.setVisibility(View.VISIBLE);
					}
					// Set even when null, so a recycled row drops its old image.
					imageView.setImageDrawable(hotelImage);

					//場所検索をしていた場合
					if(sharedData.isLocation()){
						locationTextView.setVisibility(View.VISIBLE);
						locationTextView.setText(hotelListActivity.getLocationText(hotelInfo));
					}else{
						locationTextView.setVisibility(View.GONE);
						locationTextView.setText(null);
					}

					//ホテル名
					nameTextView.setText(hotelInfo.getName());

					//詳細
					addressTextView.setText(hotelInfo.getDetail());

					//金額
					rowpriceTextView.setText(hotelListActivity.getrowPriceText(hotelInfo));
					highpriceTextView.setText(hotelListActivity.gethighPriceText(hotelInfo));

					//評価
					String s = hotelInfo.getRating().trim();

					//数値に変換できない評価は0として扱う
					float allrating = 0;
					// An unparseable rating leaves the value at 0, which hides the star row.
					try{
					 allrating = Float.parseFloat(s);
					}catch(Exception e){

					}

					// Ratings up to 0.24 reset all stars to gray and hide the whole rating row.
					if(allrating<=0.24){
						star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						ratingView.setVisibility(View.INVISIBLE);

					}else{
						ratingView.setVisibility(View.VISIBLE);
						star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));
						star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_gray_rating));

						// Each star n turns half at n-0.75 and full at n-0.25, with later checks
						// overwriting earlier ones. For example, 3.3 gives stars 1 to 3 full (3.3
						// ≥ 2.75), star 4 half (≥ 3.25) and star 5 gray.
						if(allrating>=0.25){
							star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating));
						}
						if(allrating>=0.75){
							star_1_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating));
						}
						if(allrating>=1.25){
							star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating));
						}
						if(allrating>=1.75){
							star_2_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating));
						}
						if(allrating>=2.25){
							star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating));
						}
						if(allrating>=2.75){
							star_3_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating));
						}
						if(allrating>=3.25){
							star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating));
						}
						if(allrating>=3.75){
							star_4_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating));
						}
						if(allrating>=4.25){
							star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_half_rating));
						}
						if(allrating>=4.75){
							star_5_View.setImageDrawable(getResources().getDrawable(R.drawable.star_on_rating));
						}

					}


					return convertView;
				}
			};

			//リスト設定
			headerAdapter.setAdapter(listAdapter);
			listView.setAdapter(headerAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					//追加ビューがらみの場合、プラン検索を行わない
					if(headerAdapter.containsHeader(view)){
						view.performClick();
					}else if(headerAdapter.containsFooter(view)){
						view.performClick();
					} else {

						//処理中ならボタン押下を抑止
						if(hotelListActivity.isSerching()){
							// While the activity is searching, the tap only calls performClick on
							// the row, so no plan search starts.
							view.performClick();
						}else{
							hotelListActivity.searchPlans(hotelList.get((int)id),false);
						}
					}
				}
			});

			//ソート条件変更時の処理
			sharedData = hotelListActivity.getSharedData();
			orderRadioGroup = (RadioGroup)listFragmentView.findViewById(R.id.order_radiogroup);
			orderRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					//検索件数が2件以上ある場合のみ処理実行
					if(listAdapter.getCount() >= 2){

						//選択された項目設定
						SearchOrder affterSearchOrder = SearchOrder.OSUSUME;
				        switch(checkedId) {
				          //おすすめ
				          case R.id.order_osusume_radio:
				        	  affterSearchOrder = SearchOrder.OSUSUME;
				              break;
				          //低価格順
				          case R.id.order_low_radio:
				        	  affterSearchOrder = SearchOrder.LOW;
				              break;
				          //評価順
				          case R.id.order_rate_radio:
				        	  affterSearchOrder = SearchOrder.RATE;
				              break;
				          default:
				   	  }

						//選択内容に変更があった場合のみ処理実行
						if(!befoerSearchOrder.equals(affterSearchOrder)){
				        	sharedData.setSearchOrder(affterSearchOrder);

				        	//選択時の処理
							if(!isButtomCLick){

					        	//正式に選択された場合のみ処理実行
								RadioButton redio = (RadioButton)group.findViewById(checkedId);
					    		// Confirms the button for checkedId is actually checked before
					    		// searching. isButtomCLick is set to true first, so check changes
					    		// made afterwards do not start a second search.
					    		if (redio.isChecked()){
					    			isButtomCLick = true;
					    			hotelListActivity.searchHotels();
					    		}
							}
						}
					}
				}
			});
		}

		//フラグメントレイアウト設定
        Configuration config = getResources().getConfiguration();
        // Wired again here because this path can run without setFirstTimePage, which is the other
        // place that sets the end button.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

    		//終了ボタン
            ImageButton listButton = (ImageButton)listFragmentView.findViewById(R.id.end_button);
			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hotelListener.endFragment();
				}
			});

        }
    }

    /**
     * Called by the activity when results change. It refetches the lists, switches between the
     * empty, searching and list layouts only on a state change, rebuilds the footers, and syncs
     * the sort radio group.
     */
    void reflash(){

        //リストを再取得
        hotelList = hotelListActivity.getHotelList();
        hotelImageList = hotelListActivity.getHotelImageList();

        //画面の再設定
        if(hotelList.size() == 0){

        	//表示切換
        	if(!isHotelNone){
        		isHotelNone = true;
        		setSerchedPage();
        	}
        }else{

        	//検索中表示から一覧表示になった場合
        	if(isSerching){
        		isHotelNone = false;
        		setSerchedPage();
        		isSerching = false;
        	}

        	//0件ヒットから0件以外のヒットになった場合
        	if(isHotelNone){
        		isHotelNone = false;
        		setSerchedPage();
        	}

			//共有データを再取得
			sharedData = hotelListActivity.getSharedData();

        	// いったんフッタを削除して再設定
            headerAdapter.removeFooter(footerDivider);
            headerAdapter.removeFooter(loadingRowView);
            headerAdapter.removeFooter(messageRowView);
            // More pages show a divider plus either a retry message, added clickable after a load
            // error, or the loading row, whose display triggers the next load.
            if(hotelListActivity.hasNextPage()) {
                headerAdapter.addFooter(footerDivider, false);
                if(hotelListActivity.isNextPageError()) {
                	headerAdapter.addFooter(messageRowView, true);
                	messageTextView.setText("読み込みに失敗しました。");
                }
                else {
                	headerAdapter.addFooter(loadingRowView, false);
                }
            }else if(hotelListActivity.isOverflow()) {
            	headerAdapter.addFooter(footerDivider, false);
            	headerAdapter.addFooter(messageRowView, false);
            	// When the result cap is reached, the activity formats the loaded count plus one.
            	// For example, 100 loaded hotels produce the figure for 101 in the message.
            	messageTextView.setText(hotelListActivity.format(hotelList.size() + 1) + "件以上は表示できません。\n絞り込みを行ってください。");
            }

    		//リスト更新
    		if(listAdapter.getCount() > 1 && !hotelListActivity.isSerching()){
    			setSortEnabled(true);

    			//選択項目設定
				switch(sharedData.getSearchOrder()) {
				 //おすすめ
		         case OSUSUME:
		        	 orderRadioGroup.check(R.id.order_osusume_radio);
		             break;
		         //低価格順
		         case LOW:
		        	 orderRadioGroup.check(R.id.order_low_radio);
		             break;
		         //評価順
		         case RATE:
		        	 orderRadioGroup.check(R.id.order_rate_radio);
		             break;
		         default:
		   	  }
    		}else{
    			setSortEnabled(false);
    		}

			//リスト表記順の保持
    		befoerSearchOrder = sharedData.getSearchOrder();

        	//画面表示更新
        	listAdapter.notifyDataSetChanged();
        	// Arms the sort listener so the next user change of the radio starts a new search.
        	isButtomCLick = false;
        }
        isFirstTime = false;
    }

    /**
     * Refetches both lists and redraws every visible row, so newly loaded images replace the
     * progress bars.
     */
    void reflashImage(int index){

        //リストを再取得
        hotelList = hotelListActivity.getHotelList();
        hotelImageList = hotelListActivity.getHotelImageList();

        //画面表示更新
    	listAdapter.notifyDataSetChanged();
    }

    //----------------------------------------
	//内部メソッド
	//----------------------------------------

    //ソートラジオボタングループの有効無効設定
    private void setSortEnabled(boolean flg){
    	// Disabling also unchecks every button. Each child of the group is cast to RadioButton.
    	orderRadioGroup.setEnabled(flg);
    	int buttonChild = orderRadioGroup.getChildCount();
		for(int cnt = 0;cnt < buttonChild;cnt++){
			RadioButton redio = (RadioButton)orderRadioGroup.getChildAt(cnt);
			if(!flg){
				redio.setChecked(false);
			}
			redio.setEnabled(flg);
		}
    }

    //ソート情報再取得
    void setSortRadioGroup(){

    	//ソート情報が変わっている場合のみ処理実行
    	sharedData = hotelListActivity.getSharedData();
		// If the shared order has moved away from the order the list is shown in, the radio and
		// shared data are set back to the displayed order, and isButtomCLick is set to false so
		// the next user change can start a search again.
		if(!befoerSearchOrder.equals(sharedData.getSearchOrder())){

			//セットする前にソートが有効かどうかをチェックする。(0件検索後に起こりうる)
			if(orderRadioGroup.isEnabled() == true){
				//選択項目設定
				switch(befoerSearchOrder) {
				 //おすすめ
		         case OSUSUME:
		        	 orderRadioGroup.check(R.id.order_osusume_radio);
		             break;
		         //低価格順
		         case LOW:
		        	 orderRadioGroup.check(R.id.order_low_radio);
		             break;
		         //評価順
		         case RATE:
		        	 orderRadioGroup.check(R.id.order_rate_radio);
		             break;
		         default:
				}
				sharedData.setSearchOrder(befoerSearchOrder);
				isButtomCLick = false;
			}
		}
    }
}
