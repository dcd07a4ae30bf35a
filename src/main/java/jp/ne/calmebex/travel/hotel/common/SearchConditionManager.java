/*
 * Builds and keeps the rows of a hotel search-condition form, fills each one from the shared
 * search state, and adds them with optional divider images to a ViewGroup the caller supplies.
 * Each add method inflates a row, tags it with its condition type, its divider and (for common
 * rows) a view holder, fills its text and appends it to an ordered list. Tapping most rows
 * replaces the fragment under the "sub_condition" tag with the editor for that row. reflash reads
 * the shared state into every kept row again, chosen by its type tag, so call it after the state
 * changes. Two static helpers turn the same state into short summary string arrays for hotel and
 * plan searches without using any views.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.GroupedKodawariInfo;
import jp.ne.calmebex.travel.hotel.model.LocationCoverInfo;
import jp.ne.calmebex.travel.hotel.model.MealConditionInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;
import jp.ne.calmebex.travel.hotel.model.RoomTypeInfo;
import jp.ne.calmebex.travel.hotel.model.SiteInfo;
import jp.ne.calmebex.travel.hotel.sub.BudgetFragment;
import jp.ne.calmebex.travel.hotel.sub.CalendarFragment;
import jp.ne.calmebex.travel.hotel.sub.CompanyFragment;
import jp.ne.calmebex.travel.hotel.sub.KodawariFragment;
import jp.ne.calmebex.travel.hotel.sub.MealConditionFragment;
import jp.ne.calmebex.travel.hotel.sub.NightsFragment;
import jp.ne.calmebex.travel.hotel.sub.RoomFragment;
import jp.ne.calmebex.travel.hotel.sub.RoomTypeFragment;
import jp.ne.calmebex.travel.hotel.sub.SelectionFragment;

/**
 * 検索条件指定項目群のViewとイベントハンドラを保持します。
 * 表示自体は行わず、addViewToViewGroup()で表示先のViewGroupに追加します。
*/
public class SearchConditionManager {

	/**
	 * Rows in the order they were added; addViewToViewGroup shows them in this order and reflash
	 * walks the same list.
	 */
	protected ArrayList<View> viewList 	= new ArrayList<View>();
	/**
	 * Supplies the layout inflater, resources and fragment manager for every row; it must be
	 * assigned before setDivider runs in the constructor.
	 */
	protected Activity callerActivity;
	/**
	 * Source of every value the fill methods show; the row code shown here only reads from it.
	 */
	protected SharedData sharedData;
	/**
	 * Null when the constructor got a negative resource id, and then no row gets a divider view.
	 */
	private Drawable divider;
    
	/**
	 * Index 0 is null because DateFormatSymbols indexes short weekdays by Calendar day constants,
	 * which start at Sunday = 1, so a Sunday prints as 日 and a Saturday as 土.
	 */
	private static final String[] SHORT_WEEKDAYS = { null, "日", "月", "火", "水", "木", "金", "土" };
	/**
	 * These values are stored under each row's R.id.SearchConditionType tag, and reflash switches
	 * on them to pick the fill method.
	 */
	private static final int TYPE_AREA = 0;
	private static final int TYPE_DATE = 1;
	private static final int TYPE_NIGHTS = 2;
	private static final int TYPE_ROOM = 3;
	private static final int TYPE_BUDGET = 4;
	private static final int TYPE_KODAWARI = 5;
	private static final int TYPE_COMPANY = 6;
	private static final int TYPE_SELECTION = 7;
	private static final int TYPE_LOCATION_COVER = 8;
	private static final int TYPE_ROOM_TYPE = 9;
	private static final int TYPE_MEAL_CONDITION = 10;

	/**
	 * Used for label rows and freely added rows; reflash leaves them untouched because no case
	 * matches this value.
	 */
	private static final int TYPE_OTHER = -1;
	
	/**
	 * When false, taps on the date, selection, kodawari and company rows do nothing, while the
	 * nights, room, budget, room type and meal rows never test it.
	 */
	private boolean isActive = true;

	/**
	 * df is created by addBudgetView and SDF by addDateView. fillBudgetCondition and
	 * fillDateCondition use them without a null check, so they rely on their add method having run
	 * first. This holds because reflash only visits rows that were already added.
	 */
	private DecimalFormat df = null;
	private SimpleDateFormat SDF = null;
	private Dialog checkListDialog = null;
	
    /**
     * A resId below zero means no row gets a divider.
     */
    public SearchConditionManager(Activity ca, SharedData sd, int dividerResId){
    	this.callerActivity = ca;
    	this.sharedData = sd;
    	setDivider(dividerResId);
    }
    
    /**
     * Only the click handlers that test isActive read this flag; the text on rows already shown
     * stays as it is.
     */
    public void setActive(boolean flg){ 
    	this.isActive = flg; 
    }
    
    /**
     * When needDivider is false the divider is still created but made invisible, so its gap
     * remains; there is no divider at all only when no divider drawable was loaded.
     */
    public void addDateView(boolean needDivider){
		// The formatter is built once and reused: the pattern gives the month and day with 月 and
		// 日, followed by the weekday from SHORT_WEEKDAYS in parentheses, such as (日) for a Sunday.
		if (SDF == null) {
			DateFormatSymbols dfs = new DateFormatSymbols();
			dfs.setShortWeekdays(SHORT_WEEKDAYS);
			SDF = new SimpleDateFormat("M月d日(EEE)", dfs);
		}

        // true picks the right-arrow icon, which the date, selection and kodawari rows use; false
        // gives the popup icon.
        View v = getCommonListView(true);
        v.setTag(R.id.SearchConditionType, TYPE_DATE);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        fillDateCondition(v);
        v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if(isActive){
                		FragmentManager fm = callerActivity.getFragmentManager();
                		FragmentTransaction ft = fm.beginTransaction();
                		// If a CalendarFragment already sits under "sub_condition", the tap does
                		// nothing, so repeated taps do not stack copies.
                		if (!(fm.findFragmentByTag("sub_condition") instanceof CalendarFragment)) {
                			// Queues removal of the fragments tagged sub, keyword, sub_condition
                			// and history in the same transaction, so after commit the new
                			// fragment is the only one of them present.
                			fragmentRemove(fm, ft);
                			CalendarFragment fragment = new CalendarFragment();
                			ft.add(R.id.sub_condition, fragment, "sub_condition");
                			ft.commit();
                			// Called right after commit is queued, always with true.
                			MainActivity.markingFragment(callerActivity, true);
                		}
                	}
                }
            });
        viewList.add(v);
    }
    
    public void addNightsView(boolean needDivider) {
        View v = getCommonListView(false);
        v.setTag(R.id.SearchConditionType, TYPE_NIGHTS);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        fillNightsCondition(v);
        // This handler has no isActive test, so it opens the nights editor on every tap and
        // replaces the other fragments in the same way as the date row.
        v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	FragmentManager fm = callerActivity.getFragmentManager();
                	FragmentTransaction ft = fm.beginTransaction();
                	if (!(fm.findFragmentByTag("sub_condition") instanceof NightsFragment)) {
                		fragmentRemove(fm, ft);
                		NightsFragment fragment = new NightsFragment();
                		ft.add(R.id.sub_condition, fragment, "sub_condition");
                		ft.commit();
                		MainActivity.markingFragment(callerActivity, true);
                	}
                }
            });
        viewList.add(v);
    }
    
    public void addRoomView(boolean needDivider){
        View v = getCommonListView(false);
        v.setTag(R.id.SearchConditionType, TYPE_ROOM);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        fillRoomCondition(v);
        v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	FragmentManager fm = callerActivity.getFragmentManager();
                	FragmentTransaction ft = fm.beginTransaction();
                	if (!(fm.findFragmentByTag("sub_condition") instanceof RoomFragment)) {
                		fragmentRemove(fm, ft);
                		RoomFragment fragment = new RoomFragment();
                		ft.add(R.id.sub_condition, fragment, "sub_condition");
                		ft.commit();
                		MainActivity.markingFragment(callerActivity, true);
                	}
                }
            });
        viewList.add(v);        	
    }
    
    public void addBudgetView(boolean needDivider){
		// The pattern groups by thousands and keeps at least three integer digits, so 8000 shows
		// as 8,000 and 12000 as 12,000.
		if (df == null) {
			df = new DecimalFormat("##,000");
		}
        View view = getCommonListView(false);
        view.setTag(R.id.SearchConditionType, TYPE_BUDGET);
        view.setTag(R.id.DividerView, getDividerView(needDivider));
        fillBudgetCondition(view);
        view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	FragmentManager fm = callerActivity.getFragmentManager();
                	FragmentTransaction ft = fm.beginTransaction();
                	if (!(fm.findFragmentByTag("sub_condition") instanceof BudgetFragment)) {
                		fragmentRemove(fm, ft);
                		BudgetFragment fragment = new BudgetFragment();
                		ft.add(R.id.sub_condition, fragment, "sub_condition");
                		ft.commit();
                		MainActivity.markingFragment(callerActivity, true);
                	}
                }
            });
        viewList.add(view);        	
    }

    /**
     * A right-arrow row whose title fillSelectionCondition hides, so only the value text shows.
     */
    public void addSelectionView(boolean needDivider){
    	View v = getCommonListView(true);
    	v.setTag(R.id.SearchConditionType, TYPE_SELECTION);
    	v.setTag(R.id.DividerView, getDividerView(needDivider));
    	fillSelectionCondition(v);
    	v.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    	    	if(isActive){
    	    		FragmentManager fm = callerActivity.getFragmentManager();
    	    		FragmentTransaction ft = fm.beginTransaction();
    	    		if (!(fm.findFragmentByTag("sub_condition") instanceof SelectionFragment)) {
    	    			fragmentRemove(fm, ft);
    	    			SelectionFragment fragment = new SelectionFragment();
    	    			ft.add(R.id.sub_condition, fragment, "sub_condition");
    	    			ft.commit();
    	    			MainActivity.markingFragment(callerActivity, true);
    	    		}
    	    	}
    		}
    	});
    	viewList.add(v);
    }
    
    public void addKodawariView(boolean needDivider){
        View v = getCommonListView(true);
        v.setTag(R.id.SearchConditionType, TYPE_KODAWARI);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        fillKodawariCondition(v);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	if(isActive){
            		FragmentManager fm = callerActivity.getFragmentManager();
            		FragmentTransaction ft = fm.beginTransaction();
            		if (!(fm.findFragmentByTag("sub_condition") instanceof KodawariFragment)) {
            			fragmentRemove(fm, ft);
            			KodawariFragment fragment = new KodawariFragment();
            			ft.add(R.id.sub_condition, fragment, "sub_condition");
            			ft.commit();
            			MainActivity.markingFragment(callerActivity, true);
            		}
            	}
            }
        });
        viewList.add(v);
    }
    
    public void addCompanyView(boolean needDivider){
        // Uses its own layout holding a FlowLayout of site images instead of the common row, so no
        // view holder is stored and fillCompanyCondition finds the layout by id.
        View v = callerActivity.getLayoutInflater().inflate(R.layout.common_list_company_row,null);
        v.setTag(R.id.SearchConditionType, TYPE_COMPANY);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        fillCompanyCondition(v);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	if(isActive){
            		FragmentManager fm = callerActivity.getFragmentManager();
            		FragmentTransaction ft = fm.beginTransaction();
            		if (!(fm.findFragmentByTag("sub_condition") instanceof CompanyFragment)) {
            			fragmentRemove(fm, ft);
            			CompanyFragment fragment = new CompanyFragment();
            			ft.add(R.id.sub_condition, fragment, "sub_condition");
            			ft.commit();
            			MainActivity.markingFragment(callerActivity, true);
            		}
            	}
            }
        });
        viewList.add(v);
    }

    public void addRoomTypeView(boolean needDivider) {
    	View v = getCommonListView(false);
    	v.setTag(R.id.SearchConditionType, TYPE_ROOM_TYPE);
    	v.setTag(R.id.DividerView, getDividerView(needDivider));
    	fillRoomTypeCondition(v);
    	// Like the other popup rows, this one ignores isActive and toggles to RoomTypeFragment
    	// only when that type is not already under "sub_condition".
    	v.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			FragmentManager fm = callerActivity.getFragmentManager();
    			FragmentTransaction ft = fm.beginTransaction();
    			if (!(fm.findFragmentByTag("sub_condition") instanceof RoomTypeFragment)) {
    				fragmentRemove(fm, ft);
    				RoomTypeFragment fragment = new RoomTypeFragment();
    				ft.add(R.id.sub_condition, fragment, "sub_condition");
    				ft.commit();
    				MainActivity.markingFragment(callerActivity, true);
    			}
    		}
    	});
    	viewList.add(v);
    }
    
    public void addMealConditionView(boolean needDivider) {
    	View v = getCommonListView(false);
    	v.setTag(R.id.SearchConditionType, TYPE_MEAL_CONDITION);
    	v.setTag(R.id.DividerView, getDividerView(needDivider));
    	fillMealCondition(v);
    	v.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			FragmentManager fm = callerActivity.getFragmentManager();
    			FragmentTransaction ft = fm.beginTransaction();
    			if (!(fm.findFragmentByTag("sub_condition") instanceof MealConditionFragment)) {
    				fragmentRemove(fm, ft);
    				MealConditionFragment fragment = new MealConditionFragment();
    				ft.add(R.id.sub_condition, fragment, "sub_condition");
    				ft.commit();
    				MainActivity.markingFragment(callerActivity, true);
    			}
    		}
    	});
    	viewList.add(v);
    }
    
    public void addLabelView(String lbl, boolean needDivider){
        // Label rows carry TYPE_OTHER, so their text is set only here and reflash never changes
        // it.
        View v = callerActivity.getLayoutInflater().inflate(R.layout.common_list_label_row,null);
        v.setTag(R.id.SearchConditionType, TYPE_OTHER);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        TextView text = (TextView)v.findViewById(R.id.title_text);
        text.setText(lbl);
        viewList.add(v);
    }
    
    /**
     * 自由に追加したい場合、こちらを呼出してください。
     * @param v 追加するView
     * @param needDivider 区切り線を表示するか
     */
    public void addView(View v, boolean needDivider) {
        // The caller's view gets no holder; TYPE_OTHER keeps reflash from touching it, and the
        // view keeps whatever content the caller gave it.
        v.setTag(R.id.SearchConditionType, TYPE_OTHER);
        v.setTag(R.id.DividerView, getDividerView(needDivider));
        viewList.add(v);
    }

    /**
     * ダイアログが表示されていれば閉じます。
     */
    public void hideSearchingView() {
    	// Only dismisses the dialog; the field keeps its reference afterwards.
    	if(checkListDialog != null){
    		checkListDialog.dismiss();
    	}
    }

    /**
     * 汎用行のレイアウトを返します。
     */
    protected View getCommonListView(boolean isArrowRight){
        // レイアウトは共通のものがあるので、それを流用する
        CommonListRowViewHolder holder = new CommonListRowViewHolder();
        // Inflated with a null parent, so the row gets its layout params only when
        // addViewToViewGroup adds it to the group.
        View v = callerActivity.getLayoutInflater().inflate(R.layout.common_list_row, null);
        holder.titleTextView = (TextView)v.findViewById(R.id.title_text);
        holder.valueTextView = (TextView)v.findViewById(R.id.value_text);
        holder.imageView = (ImageView)v.findViewById(R.id.arrow_image);
        // Fill methods take the holder from this tag instead of looking up the child views again
        // on every refresh.
        v.setTag(R.id.Holder, holder);
        if(isArrowRight){
            holder.imageView.setImageResource(R.drawable.arrow_right);
            
        }else{
            holder.imageView.setImageResource(R.drawable.btn_popup);
        }
        return v;
    }

    /**
     * Caches the title, value and arrow views of a common row; each row stores its own holder
     * under R.id.Holder.
     */
    protected class CommonListRowViewHolder{
        TextView titleTextView;
        TextView valueTextView;
        ImageView imageView;
    }
    
    /**
     * 保持しているViewと区切り線をViewGroupに追加します。
     * @param viewGroup 追加先
     */
    public void addViewToViewGroup(ViewGroup viewGroup) {
        // Each row is followed directly by its own divider, so the group ends up holding row,
        // divider, row, divider and so on.
        for(View v : viewList){
            viewGroup.addView(v);
            
            //dividerを追加
            View dividerView = (View)v.getTag(R.id.DividerView);
            if(dividerView != null){
                // A row that is already not visible takes its divider away too, as GONE, so no
                // stray line is left; visibility changed later is only handled where a fill method
                // updates the divider itself.
                if(v.getVisibility() != View.VISIBLE){
                    dividerView.setVisibility(View.GONE);
                }
                viewGroup.addView(dividerView);
            }
        }
    }

    /**
     * Returns a new ImageView on each call, so every row owns its own divider; returns null when
     * no drawable was loaded.
     */
    private View getDividerView(boolean visibile) {
        ImageView dividerView;
        if (divider == null) {
        	dividerView = null;
        } else {
            dividerView = new ImageView(callerActivity.getApplicationContext());
            dividerView.setImageDrawable(divider);
            // FIT_XY stretches the drawable over whatever bounds the parent gives the divider.
            dividerView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (!visibile) {
                // INVISIBLE keeps the space the divider takes while hiding the line, unlike GONE.
                dividerView.setVisibility(View.INVISIBLE);
            }
        }
        return dividerView;
    }
    
    private void setDivider(int resId) {
        // Any negative id turns dividers off; an id of zero or above is passed to getDrawable.
        if (resId < 0) {
        	divider = null;
        } else {
        	divider = this.callerActivity.getResources().getDrawable(resId);
        }
    }

    /**
     * Removals are only queued on ft; they take effect together with the caller's add when the
     * caller commits.
     */
    private void fragmentRemove(FragmentManager fm, FragmentTransaction ft) {
        if(fm.findFragmentByTag("sub") != null) {
            ft.remove(fm.findFragmentByTag("sub"));
        }
        if(fm.findFragmentByTag("keyword") != null) {
            ft.remove(fm.findFragmentByTag("keyword"));
        }
        if(fm.findFragmentByTag("sub_condition") != null) {
            ft.remove(fm.findFragmentByTag("sub_condition"));
        }
        if(fm.findFragmentByTag("history") != null) {
            ft.remove(fm.findFragmentByTag("history"));
        }
    }

	/**
	 * Call after the shared data changes: each row is refilled in place according to its type tag,
	 * and no views are created or removed.
	 */
	public void reflash() {
		for (View view : viewList) {
			// Every add method sets this tag, so the unboxing cast always finds a value for rows
			// in viewList.
			int type = (Integer)view.getTag(R.id.SearchConditionType);
			switch(type) {
			case TYPE_AREA:
				this.fillAreaCondition(view); break;
			case TYPE_DATE:
				this.fillDateCondition(view); break;
			case TYPE_NIGHTS:
				this.fillNightsCondition(view); break;
			case TYPE_ROOM:
				this.fillRoomCondition(view); break;
			case TYPE_BUDGET:
				this.fillBudgetCondition(view); break;
			case TYPE_KODAWARI:
				this.fillKodawariCondition(view); break;
			case TYPE_COMPANY:
				this.fillCompanyCondition(view); break;
			case TYPE_SELECTION:
				this.fillSelectionCondition(view); break;
			case TYPE_LOCATION_COVER:
				this.fillLocationCoverCondition(view); break;
			case TYPE_ROOM_TYPE:
				this.fillRoomTypeCondition(view); break;
			case TYPE_MEAL_CONDITION:
				this.fillMealCondition(view); break;
			}
		}
	}

    /**
     * Shows the most specific place that is set: the area name, else the prefecture with 全域, else
     * the region with エリア, else 全国.
     */
    private void fillAreaCondition(View v) {
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        String value;
        AreaInfo areaInfo = sharedData.getArea();
        if (areaInfo != null) {
            value = areaInfo.getName();
        } else {
            PrefectureInfo prefInfo = sharedData.getPrefecture();
            if (prefInfo != null){
            	value = prefInfo.getName()+"全域";
            } else {
                RegionInfo regInfo = sharedData.getRegion();
                if (regInfo != null){
                	value = regInfo.getName()+"エリア";
                } else {
                	value = "全国";
                }
            }
        }

        holder.valueTextView.setText(value);
        holder.titleTextView.setText("エリア");
    }

    private void fillDateCondition(View v) {
        // Depends on SDF built by addDateView; a null date shows 指定なし.
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        String value = "指定なし";
        if(sharedData.getDate() != null){
            value = SDF.format(sharedData.getDate());
        }
        holder.valueTextView.setText(value);
        holder.titleTextView.setText("宿泊日");
    }

    private void fillNightsCondition(View v) {
    	CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
    	Number nights = sharedData.getNights();
        if (nights == null) {
        	holder.valueTextView.setText("指定なし");
        } else {
        	// intValue drops any fraction, so a value of 2 shows as 2泊.
        	holder.valueTextView.setText(nights.intValue()+"泊");
        }
        holder.titleTextView.setText("宿泊日数");
    }
    
    private void fillRoomCondition(View v) {
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        String valText = "指定なし";
        // Both values must be set: capacity 2 with 1 room gives "2人部屋 × 1室"; if either is missing
        // the row shows 指定なし.
        if(sharedData.getRoomCapacity() != null && sharedData.getRoomNumber() != null){
        	valText = sharedData.getRoomCapacity()+"人部屋 × "+sharedData.getRoomNumber()+"室";
        }
        holder.valueTextView.setText(valText);
        holder.titleTextView.setText("人数");
    }
    
    private void fillBudgetCondition(View v) {
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        String valText;
    	Number priceMin = sharedData.getPriceMin();
    	Number priceMax = sharedData.getPriceMax();
    	if(priceMin == null && priceMax == null){
    		valText = "指定なし";
    	}else if(priceMin != null && priceMax == null){
    		valText = df.format(priceMin) + "円 ~ (1名あたり)";
    	}else if(priceMin == null && priceMax != null){
    		valText = " ~ " + df.format(priceMax) + "円　(1名あたり)";
    	}else{
    		valText = df.format(priceMin) + " ~ " + df.format(priceMax) + "円　(1名あたり)";
        }

    	holder.valueTextView.setText(valText);
        holder.titleTextView.setText("予算");
    }
    
    private void fillSelectionCondition(View v){
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        String specialName = sharedData.getSpecialName();
        if(specialName != null){
        	holder.valueTextView.setText(specialName);
        }else{
        	holder.valueTextView.setText("指定なし");
        }
        // The selection row shows only its value.
        holder.titleTextView.setVisibility(View.GONE);
    }
    
    private void fillKodawariCondition(View v) {
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
        List<GroupedKodawariInfo> kodawariList = sharedData.getKodawari();
        if (kodawariList != null) {
        	String valText = "";
        	// Names are joined one per line and the final newline is cut off, so names A and B
        	// give "A\nB".
        	for(GroupedKodawariInfo info : kodawariList){
        		valText += info.getName() + "\n";
        	}
        	valText = valText.substring(0, valText.length() - 1);
            holder.valueTextView.setText(valText);
        }else{
        	holder.valueTextView.setText("指定なし");
        }
        holder.titleTextView.setText("こだわり");
    }
    
    private void fillCompanyCondition(View v){
    	List<SiteInfo> siteList = sharedData.getSite();
    	// When no sites have been chosen, the row shows every site that HotelAPI returns.
    	if(siteList == null) {
        	HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
        	siteList = hotelAPI.getSites();
        }

        FlowLayout layout = (FlowLayout)v.findViewById(R.id.image_layout);
        // Cleared first so that refilling on reflash does not append a second set of images.
        layout.removeAllViews();
        List<String> pathList = new ArrayList<String>();
        MasterData masterData = ResourceManager.get(MasterData.class);
    	for(SiteInfo info : siteList) {
    		// Builds the asset path for each site code with the ON image state; makeImageView
    		// loads these paths.
    		pathList.add(masterData.getSiteImage(info.getCode(), ImageState.ON));
        }
        setImageLayout(layout, pathList);
        
    }

    private void fillLocationCoverCondition(View v) {
    	CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
    	LocationCoverInfo coverInfo;

    	coverInfo = sharedData.getLocationCover();
    	// Shows the cover name followed by 以内.
    	holder.valueTextView.setText(coverInfo.getName() + "以内");
    	holder.titleTextView.setText("検索範囲");

        View dividerView = (View)v.getTag(R.id.DividerView);
        // The divider view and the row's own divider flag are both read from tags on the row.
        boolean needDivider = (Boolean)v.getTag(R.id.NeedDivider);
    	
    	// In a location search the row and its divider are shown, with the divider kept invisible
    	// when no line is wanted; otherwise both are set to GONE and take no space.
    	if (sharedData.isLocation()) {
			v.setVisibility(View.VISIBLE);
        	if (needDivider) {
    			dividerView.setVisibility(View.VISIBLE);
        	} else {
    			dividerView.setVisibility(View.INVISIBLE);
        	}
    	} else {
			v.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
    	}
    	
    }
    
    private void fillRoomTypeCondition(View v) {
    	CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
    	RoomTypeInfo roomTypeInfo = sharedData.getRoomType();
    	// No room type chosen shows 指定なし; otherwise the chosen type's name.
    	if (roomTypeInfo == null) {
    		holder.valueTextView.setText("指定なし");
    	} else {
    		holder.valueTextView.setText(roomTypeInfo.getName());
    	}
    	holder.titleTextView.setText("部屋");
    }
    
    private void fillMealCondition(View v) {
        CommonListRowViewHolder holder = (CommonListRowViewHolder)v.getTag(R.id.Holder);
    	MealConditionInfo mealCondInfo = sharedData.getMealCondition();
    	// No meal condition chosen shows 指定なし; otherwise its name.
    	if (mealCondInfo == null) {
			holder.valueTextView.setText("指定なし");
    	} else {
    		holder.valueTextView.setText(mealCondInfo.getName());
    	}
    	holder.titleTextView.setText("食事");
    }
    
    protected void setImageLayout(FlowLayout layout, List<String> pathList) {
        Resources res = callerActivity.getResources();
        // All four sizes are read in pixels from dimension resources.
        int imageWidth = res.getDimensionPixelSize(R.dimen.common_condition_image_width);
        int imageHeight = res.getDimensionPixelSize(R.dimen.common_condition_image_height);
        int imgSpacingV = res.getDimensionPixelSize(R.dimen.common_condition_image_vertical_spacing);
        int imgSpacingH = res.getDimensionPixelSize(R.dimen.common_condition_image_horizontal_spacing);
        // A single LayoutParams instance is shared by every image, with the vertical spacing
        // passed before the horizontal spacing.
        FlowLayout.LayoutParams imgParam = new FlowLayout.LayoutParams(imageWidth, imageHeight, imgSpacingV, imgSpacingH);
        for(String path : pathList){
            layout.addView(makeImageView(path), imgParam);
        }
    }

    private ImageView makeImageView(String path) {
        // CENTER_INSIDE with adjusted view bounds scales an image down to fit without cropping it.
        ImageView imgView = new ImageView(callerActivity);
        imgView.setAdjustViewBounds(true);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ResourceManager rman = ResourceManager.getInstance();
        // The drawable is loaded from the app assets by the path built in fillCompanyCondition.
        Drawable drawable = rman.getDrawableFromAssets(path);
        imgView.setImageDrawable(drawable);
        return imgView;
    }

	/**
	 * 現在の宿検索条件を要約した文字列配列を作成します。
	 * @param sharedData 検索条件
	 * @return 条件の要約
	 */
    public static String[] makeHotelConditionSummary(final SharedData sharedData) {
    	// Each do-while(false) block is one condition group, and a break leaves only that group.
    	List<String> list = new ArrayList<String>();
    	do {
    		Date date = sharedData.getDate();
    		// The nights entry is added only when there is a date; without a date the placeholder
    		// "--月--日" is added and nights are skipped.
    		if (date != null) {
    			// A new formatter is built on each call, so the static method shares no state with
    			// an instance's SDF.
    			DateFormatSymbols dfs = new DateFormatSymbols();
    			dfs.setShortWeekdays(SHORT_WEEKDAYS);
    			SimpleDateFormat formatter = new SimpleDateFormat("M月d日(EEE)", dfs);
    			list.add(formatter.format(date));
    			Number nights = sharedData.getNights();
    			if (nights != null) {
    				list.add(nights + "泊");
    			}
    		} else {
    			list.add("--月--日");
    		}
    	} while(false);
    	do {
    		Object roomCapacity = sharedData.getRoomCapacity();
    		Object roomNumber = sharedData.getRoomNumber();
    		// Missing parts show as "--": capacity 2 with no room count gives "2人部屋 × --室". This
    		// group always adds an entry.
    		list.add((roomCapacity == null ? "--" : roomCapacity) + "人部屋 × " + (roomNumber == null ? "--" : roomNumber) + "室");
    	} while(false);
    	do {
    		Number priceMin = sharedData.getPriceMin();
        	Number priceMax = sharedData.getPriceMax();
        	if (priceMin != null && priceMax != null) {
        		// "#,##0" always prints at least one digit, so min 5000 with max 8000 gives
        		// "5,000～8,000円／人".
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add(formatter.format(priceMin) + "～" + formatter.format(priceMax) + "円／人");
        	} else if (priceMin != null) {
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add(formatter.format(priceMin) + "円～／人");
        	} else if (priceMax != null) {
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add("～" + formatter.format(priceMax) + "円／人");
        	} else {
        		list.add("予算指定なし");
        	}
    	} while(false);
    	do {
    		// 位置から検索した場合はエリアを表示しない
    		if (sharedData.getSearchMode() == SearchMode.LOCATION) {
    			break;
    		}
    		
	        // Same order as fillAreaCondition: area name, then prefecture with 全域, then region
	        // with エリア, then 全国.
	        String text = null;
	        AreaInfo areaInfo = sharedData.getArea();
	        if (areaInfo != null) {
	            text = areaInfo.getName();
	        }
	        if (text == null) {
		        PrefectureInfo prefectureInfo = sharedData.getPrefecture();
		        if (prefectureInfo != null) {
		        	text = prefectureInfo.getName() + "全域";
		        }
	        }
	        if (text == null) {
		        RegionInfo regionInfo = sharedData.getRegion();
		        if (regionInfo != null) {
		        	text = regionInfo.getName() + "エリア";
		        }
	        }
	        if (text == null) {
	        	text = "全国";
	        }
	        list.add(text);
    	} while(false);
        // The keyword is added last for any search mode, prefixed with キーワード：.
        String keyword = sharedData.getKeyword();
        if (keyword != null) {
        	list.add("キーワード：" + keyword);
        }

        if (list.isEmpty()) {
        	list.add("条件なし");
        }
        // The array keeps the order in which the groups were added: date, nights, room, budget,
        // area, keyword.
        return list.toArray(new String[list.size()]);
    }


    /**
     * プランの場合は以下の条件を作成します。
     * 宿泊日/宿泊数/部屋人数/部屋数/予算/部屋/食事/キーワード
     *
     * */
    public static String[] makePlanConditionSummary(final SharedData sharedData) {
    	// Uses the same date, room and budget groups as makeHotelConditionSummary but adds no area
    	// entry.
    	List<String> list = new ArrayList<String>();
    	do {
    		Date date = sharedData.getDate();
    		if (date != null) {
    			DateFormatSymbols dfs = new DateFormatSymbols();
    			dfs.setShortWeekdays(SHORT_WEEKDAYS);
    			SimpleDateFormat formatter = new SimpleDateFormat("M月d日(EEE)", dfs);
    			list.add(formatter.format(date));
    			Number nights = sharedData.getNights();
    			if (nights != null) {
    				list.add(nights + "泊");
    			}
    		} else {
    			list.add("--月--日");
    		}
    	} while(false);
    	do {
    		Object roomCapacity = sharedData.getRoomCapacity();
    		Object roomNumber = sharedData.getRoomNumber();
    		list.add((roomCapacity == null ? "--" : roomCapacity) + "人部屋 × " + (roomNumber == null ? "--" : roomNumber) + "室");
    	} while(false);
    	do {
    		Number priceMin = sharedData.getPriceMin();
        	Number priceMax = sharedData.getPriceMax();
        	if (priceMin != null && priceMax != null) {
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add(formatter.format(priceMin) + "～" + formatter.format(priceMax) + "円／人");
        	} else if (priceMin != null) {
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add(formatter.format(priceMin) + "円～／人");
        	} else if (priceMax != null) {
        		DecimalFormat formatter = new DecimalFormat("#,##0");
        		list.add("～" + formatter.format(priceMax) + "円／人");
        	} else {
        		list.add("予算指定なし");
        	}
    	} while(false);
    	
    	do {
    		// Added only when set, unlike the room counts, which show "--" when missing.
    		RoomTypeInfo roomTypeInfo = sharedData.getRoomType();
    		if (roomTypeInfo != null) {
    			list.add(roomTypeInfo.getName());
    		}
    	} while(false);

    	do {
    		MealConditionInfo mealConditionInfo = sharedData.getMealCondition();
    		if (mealConditionInfo != null) {
    			list.add(mealConditionInfo.getName());
    		}
    	} while(false);

        // As in the hotel summary, the keyword comes last, after the room type and meal names.
        String keyword = sharedData.getKeyword();
        if (keyword != null) {
        	list.add("キーワード：" + keyword);
        }

        if (list.isEmpty()) {
        	list.add("条件なし");
        }
        return list.toArray(new String[list.size()]);
    }

}
