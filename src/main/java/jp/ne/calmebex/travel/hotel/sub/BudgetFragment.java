/*
 * Lets the user pick a per-person, per-night minimum and maximum budget from a master list of
 * amounts. The current bounds are read from shared data supplied by the host activity, and each
 * bound is shown on a button. Tapping a button hides the main panel and shows a single-choice
 * list: a "no limit" row, then one row per budget. Choosing a row, by item click or by its radio
 * button, updates the working bound and returns to the main panel. The OK button writes both
 * bounds back to shared data and asks the host to close the fragment.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.MasterAPI;

public class BudgetFragment extends Fragment {
	protected Activity callerActivity;
	private View budgetFragment = null;
	private LinearLayout spinnerMain = null;
	private LinearLayout spinnerSub = null;
	private ListView checkView = null;
	private Button spinnerView1 = null;
	private Button spinnerView2 = null;
	private SharedData sharedData;
	/**
	 * Working copies of the bounds, where null means no lower or upper limit. They reach
	 * sharedData only when OK is pressed.
	 */
	private Number priceMin = null;
	private Number priceMax = null;
	/**
	 * The list order fixes row ids in the choice list: row 0 is the no-limit entry and row n is
	 * budgets.get(n - 1).
	 */
	private List<Number> budgets;
	private DecimalFormat df = null;
	private ConditioListener sharedDataListener;
	/**
	 * True while the choice list is shown instead of the main panel. The end button and
	 * isSubActive() read it.
	 */
	private boolean isSubActive = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callerActivity = getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // The host activity must implement ConditioListener. If it does not, attaching fails with
        // a message naming the activity.
        try {
        	sharedDataListener = (ConditioListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConditioListener");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (df == null) {
			// The pattern groups by thousands with at least three integer digits, e.g. 8000
			// becomes "8,000" and 500 stays "500".
			df = new DecimalFormat("##,000");
		}

		// sharedDataListener is set in onAttach, which runs before onCreateView, so it is
		// available here.
		sharedData = sharedDataListener.getSharedData();

		priceMin = sharedData.getPriceMin();
		priceMax = sharedData.getPriceMax();

		budgetFragment = inflater.inflate(R.layout.sub_twin_spinner,container, false);

		spinnerMain = (LinearLayout) budgetFragment.findViewById(R.id.spinner_frist);
		spinnerSub = (LinearLayout) budgetFragment.findViewById(R.id.spinner_next);
		checkView = (ListView) spinnerSub.findViewById(R.id.check_list);

		TextView title1 = (TextView) budgetFragment.findViewById(R.id.title1);
		title1.setText("予算");
		TextView title2 = (TextView) budgetFragment.findViewById(R.id.title2);
		title2.setText("1名1泊あたりの予算");
		spinnerView1 = (Button) budgetFragment.findViewById(R.id.spinner1);

		MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
		budgets = masterAPI.getBudgets();
		String txt = "下限なし";
		// The label shows a value only when a budget matches priceMin by intValue. For example, a
		// Long 5000 matches an Integer 5000.
		for (Number value : budgets) {
			if(priceMin != null){
				if (priceMin.intValue() == value.intValue()) {
					txt = df.format(value.intValue());
				}
			}
		}
		spinnerView1.setText(txt);
		spinnerView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ビューの切り替え
				spinnerMain.setVisibility(View.GONE);
				spinnerSub.setVisibility(View.VISIBLE);
				isSubActive = true;

				// The adapter is rebuilt on every tap so that the checked rows reflect the current
				// priceMin.
				CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);

				CheckListInfo checkInfo = new CheckListInfo();
				checkInfo.setValueText("下限なし");
				checkInfo.setCode(null);
				// A type of false marks the rows as lower-bound choices. The radio button handler
				// in the adapter branches on this flag.
				checkInfo.setType(false);
                if (priceMin == null) {
					checkInfo.setChecked(true);
				} else {
					checkInfo.setChecked(false);
				}
				checkAdaptar.add(checkInfo);
				// Rows are appended in budgets order, which keeps adapter position n aligned with
				// budgets index n - 1.
				for (Number value : budgets) {
					checkInfo = new CheckListInfo();
					checkInfo.setValueText(df.format(value.intValue()));
					checkInfo.setCode(value);
					checkInfo.setType(false);
					if(priceMin != null){
				        if (priceMin.intValue() == value.intValue()) {
						checkInfo.setChecked(true);
					} else {
						checkInfo.setChecked(false);
					}
					}else{
						checkInfo.setChecked(false);
					}
					checkAdaptar.add(checkInfo);
				}
				checkView.setAdapter(checkAdaptar);
				checkView.setScrollingCacheEnabled(false);
				checkView.setItemsCanFocus(false);
				checkView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        checkView.setOnItemClickListener(new ListView.OnItemClickListener(){
		        	@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        		// ArrayAdapter uses the position as the item id, so id 0 is the no-limit
		        		// row and, for example, id 3 selects budgets.get(2).
		        		if (id == 0){
		        			priceMin = null;
		        			spinnerView1.setText("下限なし");
		        		} else {
		        			priceMin= budgets.get((int)id - 1);
		        			spinnerView1.setText(df.format(priceMin.intValue()));
		        		}
		        		// A selection changes only the working value and the button label.
		        		// sharedData is left untouched until OK.
		        		removeSub();
		        	}
		        });
			}

		});

		spinnerView2 = (Button) budgetFragment.findViewById(R.id.spinner2);
		txt = "上限なし";
		for (Number value : budgets) {
			if(priceMax != null){
				if (priceMax.intValue() == value.intValue()) {
					txt = df.format(value.intValue());
				}
			}
		}
		spinnerView2.setText(txt);
		spinnerView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ビューの切り替え
				spinnerMain.setVisibility(View.GONE);
				spinnerSub.setVisibility(View.VISIBLE);
				isSubActive = true;

				CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);

				CheckListInfo checkInfo = new CheckListInfo();
				checkInfo.setValueText("上限なし");
				checkInfo.setCode(null);
				// A type of true marks these rows as upper-bound choices, so a radio tap updates
				// priceMax.
				checkInfo.setType(true);
                if (priceMax == null) {
					checkInfo.setChecked(true);
				} else {
					checkInfo.setChecked(false);
				}
				checkAdaptar.add(checkInfo);
				for (Number value : budgets) {
					checkInfo = new CheckListInfo();
					checkInfo.setValueText(df.format(value.intValue()));
					checkInfo.setCode(value);
					checkInfo.setType(true);
					if(priceMax != null){
						if (priceMax.intValue() == value.intValue()) {
							checkInfo.setChecked(true);
						} else {
							checkInfo.setChecked(false);
						}
					}else{
						checkInfo.setChecked(false);
					}
					checkAdaptar.add(checkInfo);
				}
				checkView.setAdapter(checkAdaptar);
				checkView.setScrollingCacheEnabled(false);
				checkView.setItemsCanFocus(false);
				checkView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        checkView.setOnItemClickListener(new ListView.OnItemClickListener(){
		        	@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        		if (id == 0){
		        			priceMax = null;
		        			spinnerView2.setText("上限なし");
		        		} else {
		        			// This uses the same id-to-index shift as the lower-bound list: the
		        			// budgets index is id minus one, to skip the no-limit row.
		        			priceMax= budgets.get((int)id - 1);
		        			spinnerView2.setText(df.format(priceMax.intValue()));
		        		}
		        		removeSub();
		        	}
		        });
			}

		});

		Button btn = (Button) budgetFragment.findViewById(R.id.okBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Validation runs only when both bounds are set. Equal values are rejected as
	        	// well, e.g. a minimum of 10000 with a maximum of 10000.
	        	if(priceMin != null && priceMax != null){
				int min= priceMin.intValue();
				int max= priceMax.intValue();
				  if (min >= max){
						/* カスタムレイアウト */
						View layout = callerActivity.getLayoutInflater().inflate(R.layout.toast, null);

						TextView textView = (TextView) layout.findViewById(R.id.toast_text);
						textView.setText("予算指定に誤りがあります。");

						/* Toast */
						Toast toast = new Toast(callerActivity);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						// The toast is centred and shifted 300 pixels downward from the centre.
						toast.setGravity(Gravity.CENTER, 0, 300);
						toast.show();

						return;
				  }
				}

				// Null values are written too, which clears a bound in the shared data.
				sharedData.setPriceMin(priceMin);
				sharedData.setPriceMax(priceMax);

				sharedDataListener.endFragment();
			}
		});
		ImageButton endButton = (ImageButton) budgetFragment.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // While the choice list is open, the end button only returns to the main panel.
		        // Otherwise it asks the host to close the fragment.
		        if (isSubActive) {
		        	removeSub();
		        } else {
		        	sharedDataListener.endFragment();
				}
			}
		});

		return budgetFragment;
	}

	/**
	 * Reports whether the choice list panel is currently shown in place of the main panel.
	 */
	public boolean isSubActive() {
		return isSubActive;
	}

	/**
	 * Restores the main panel. It is called after every choice and by the end button.
	 */
	public void removeSub() {
		spinnerSub.setVisibility(View.GONE);
		spinnerMain.setVisibility(View.VISIBLE);
		isSubActive = false;
	}

	/**
	 * Builds the choice rows from CheckListInfo items. Each radio button carries its row's info as
	 * a tag, so a tap can update the right bound without the list position.
	 */
	private class CheckListAdapter extends ArrayAdapter<Object> {

        private LayoutInflater inflater;

        public CheckListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // positionごとにリストビューに表示するviewを作る
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	CheckListHolder holder = null;
            View view = convertView;
            // A row layout is inflated only when no recycled view is passed in. The holder, stored
            // as the view's tag, caches the text view.
            if (view == null) {
                view = inflater.inflate(R.layout.sub_checked_list_item_row, null);
                holder = new CheckListHolder();
                holder.textView = (TextView) view.findViewById(R.id.value_text);
                view.setTag(holder);
            }
            final CheckListInfo info = (CheckListInfo) getItem(position);
            holder = (CheckListHolder)view.getTag();
            holder.textView.setText(info.getValueText());
            // The radio button is looked up on every bind because the holder caches only the text
            // view.
            RadioButton radioButton = (RadioButton)view.findViewById(R.id.radio_button);
            radioButton.setTag(info);
            if (info.isChecked()) {
            	radioButton.setChecked(true);
            } else {
            	radioButton.setChecked(false);
            }
            // The listener is replaced on every bind so that a recycled view acts on the row it
            // currently shows.
            radioButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					RadioButton button = (RadioButton)v;
					// The handler acts only when the tap leaves the button checked. It picks the
					// bound from the row's type and the value from its code, with null meaning no
					// limit.
					if (button.isChecked()) {
						CheckListInfo tappedInfo = (CheckListInfo)button.getTag();
						if (tappedInfo.isType()) {
							if (tappedInfo.getCode() == null){
								priceMax = null;
								spinnerView2.setText("上限なし");
							} else {
								priceMax = tappedInfo.getCode();
								spinnerView2.setText(df.format(priceMax.intValue()));
							}
						} else {
							if (tappedInfo.getCode() == null){
								priceMin = null;
								spinnerView1.setText("下限なし");
							} else {
								priceMin = tappedInfo.getCode();
								spinnerView1.setText(df.format(priceMin.intValue()));
							}
						}
						removeSub();
					}
				}
            });
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
        // 再利用の為のview保持クラス
        private class CheckListHolder
        {
        	TextView textView;
        }
    }

    /**
     * Holds one choice row: its display text, its budget value (null for the no-limit row),
     * whether it starts checked, and whether it sets the upper bound (true) or the lower bound
     * (false).
     */
    private class CheckListInfo
	{
    	private String valueText = null;
    	private Number code = null;
    	private boolean checked = false;
    	private boolean type = false;

		public String getValueText() {
			return valueText;
		}

		public void setValueText(String valueText) {
			this.valueText = valueText;
		}

		public Number getCode() {
			return code;
		}

		public void setCode(Number code) {
			this.code = code;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isType() {
			return type;
		}

		public void setType(boolean type) {
			this.type = type;
		}
	}
}
