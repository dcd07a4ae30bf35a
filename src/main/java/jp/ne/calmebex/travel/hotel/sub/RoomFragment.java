/*
 * Lets the user pick a room capacity and a room count, then hands both back to the host activity.
 * Values start from SharedData and are kept in working fields. Tapping either main-panel button
 * hides that panel and shows a single-choice list built from a MasterAPI list. A choice, made by
 * tapping a row or its radio button, updates the field and the button text and returns to the main
 * panel. Only the OK button writes both fields back to SharedData; the end button closes an open
 * list or ends the fragment without saving.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.MasterAPI;

public class RoomFragment extends Fragment {

	private View roomFragment = null;
	private LinearLayout spinnerMain = null;
	private LinearLayout spinnerSub = null;
	private ListView checkView = null;
	private Button spinnerView1 = null;
	private Button spinnerView2 = null;
	protected Activity callerActivity;
	/**
	 * Working copy of the chosen capacity, loaded in onCreateView and written back to SharedData
	 * only by the OK button; null until set.
	 */
	private Number roomCapacity = null;
    /**
     * Working copy of the chosen room count, handled the same way as roomCapacity.
     */
    private Number roomRooms = null;
    private SharedData sharedData;
	private ConditioListener sharedDataListener;
	/**
	 * True while the choice list panel is shown instead of the two buttons; set by both button
	 * listeners and cleared by removeSub.
	 */
	private boolean isSubActive = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callerActivity = this.getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// The host must implement ConditioListener; onCreateView depends on this field to
	    	// reach SharedData and to end the fragment.
	    	sharedDataListener = (ConditioListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement ConditioListener");
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

    	sharedData = sharedDataListener.getSharedData();
		roomCapacity = sharedData.getRoomCapacity();
		roomRooms = sharedData.getRoomNumber();

		roomFragment = inflater.inflate(R.layout.sub_twin_spinner, container,
				false);
		spinnerMain = (LinearLayout) roomFragment.findViewById(R.id.spinner_frist);
		spinnerSub = (LinearLayout) roomFragment.findViewById(R.id.spinner_next);
		checkView = (ListView) spinnerSub.findViewById(R.id.check_list);

		MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
		final List<Number> roomCapacityList = masterAPI.getNumbersOfPersons();

		TextView title1 = (TextView)roomFragment.findViewById(R.id.title1);
		title1.setText("人数");
		spinnerView1 = (Button)roomFragment.findViewById(R.id.spinner1);
		// The button text is set only when the stored capacity equals an entry in the master list,
		// compared by intValue. For example, capacity 2 with list [1, 2, 3] shows "2人部屋"; an
		// unmatched or null value leaves the layout's text.
		for (Number num : roomCapacityList) {
	    	if (roomCapacity != null && roomCapacity.intValue() == num.intValue()) {
	    		spinnerView1.setText(num.intValue() + "人部屋");
	    	}
	    }
		spinnerView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerMain.setVisibility(View.GONE);
				spinnerSub.setVisibility(View.VISIBLE);
				isSubActive = true;

				// A fresh adapter is built on each opening, so the checked row always reflects the
				// current working value, not the state from an earlier opening.
				CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);
				// ListViewにデータを追加する。
				for (Number info : roomCapacityList) {
					CheckListInfo checkInfo = new CheckListInfo();
					checkInfo.setValueText(info.intValue() + "人部屋");
					checkInfo.setCode(info);
					// False marks a capacity row; the radio button listener in CheckListAdapter
					// reads this flag to decide which field and button to update.
					checkInfo.setType(false);
					if (roomCapacity != null && roomCapacity.intValue() == info.intValue()) {
						checkInfo.setChecked(true);
					}
					else {
						checkInfo.setChecked(false);
					}
					checkAdaptar.add(checkInfo);
				}
				checkView.setAdapter(checkAdaptar);
				checkView.setScrollingCacheEnabled(false);
				checkView.setItemsCanFocus(false);
				checkView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				checkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// ArrayAdapter reports an item's position as its id, and rows were added
						// in list order, so id indexes straight into roomCapacityList.
						roomCapacity = roomCapacityList.get((int)id);
						spinnerView1.setText(roomCapacity.intValue() + "人部屋");
						removeSub();
					}
				});
			}
		});


		spinnerView2 = (Button)roomFragment.findViewById(R.id.spinner2);
		final List<Number> roomNumberList = masterAPI.getNumbersOfRooms();
		for (Number num : roomNumberList) {
	    	if (roomRooms != null && roomRooms.intValue() == num.intValue()) {
	    		spinnerView2.setText(num.intValue() + "室");
	    	}
	    }
		spinnerView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerMain.setVisibility(View.GONE);
				spinnerSub.setVisibility(View.VISIBLE);
				isSubActive = true;

				CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);
				for (Number info : roomNumberList) {
					CheckListInfo checkInfo = new CheckListInfo();
					checkInfo.setValueText(info.intValue() + "室");
					checkInfo.setCode(info);
					// True marks a room-count row, so a radio tap updates roomRooms and
					// spinnerView2 instead of the capacity.
					checkInfo.setType(true);
					if (roomRooms != null && roomRooms.intValue() == info.intValue()) {
						checkInfo.setChecked(true);
					}
					else {
						checkInfo.setChecked(false);
					}
					checkAdaptar.add(checkInfo);
				}
				checkView.setAdapter(checkAdaptar);
				checkView.setScrollingCacheEnabled(false);
				checkView.setItemsCanFocus(false);
				checkView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				checkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// As with capacity, id equals the row position, which matches the index in
						// roomNumberList.
						roomRooms = roomNumberList.get((int)id);
						spinnerView2.setText(roomRooms.intValue() + "室");
						removeSub();
					}
			    });
			}
		});

		Button btn = (Button) roomFragment.findViewById(R.id.okBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are committed together, including null for any value never set or
				// chosen.
				sharedData.setRoomCapacity(roomCapacity);
        		sharedData.setRoomNumber(roomRooms);
				sharedDataListener.endFragment();
			}
		});

		ImageButton endButton = (ImageButton) roomFragment.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While a list is open, the end button only returns to the main panel; it ends the
				// fragment when no list is open.
				if (isSubActive) {
					removeSub();
				}
				else {
					sharedDataListener.endFragment();
				}
			}
		});

		return roomFragment;
	}

    public boolean isSubActive () {
    	return isSubActive;
    }

    /**
     * Restores the two-button panel. It is called after every choice and by the end button, and is
     * public so code outside this class can close an open list.
     */
    public void removeSub() {
    	spinnerSub.setVisibility(View.GONE);
		spinnerMain.setVisibility(View.VISIBLE);
		isSubActive = false;
    }

	/**
	 * Adapter shared by both choice lists. Each row shows a CheckListInfo's text and a radio
	 * button whose own tap applies the row's code.
	 */
	private class CheckListAdapter extends ArrayAdapter<Object> {

		private LayoutInflater inflater;

	    public CheckListAdapter(Context context, int textViewResourceId) {
	    	super(context, textViewResourceId);
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 2;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            // Only the text view is cached in the holder; the radio button is looked up again
	            // on every bind.
	            view = this.inflater.inflate(R.layout.sub_checked_list_item_row, null);
	            CheckListHolder holder = new CheckListHolder();
	            holder.textView = (TextView) view.findViewById(R.id.value_text);
	            view.setTag(holder);
	        }

	        CheckListInfo checkInfo = (CheckListInfo)getItem(position);
	        CheckListHolder holder = (CheckListHolder)view.getTag();
	        holder.textView.setText(checkInfo.getValueText());

	        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
	        // Tags the radio button with this row's data, so the single listener below can tell
	        // which row and which list was tapped.
	        radioButton.setTag(checkInfo);
	        // Checked state is set both ways because a recycled row view keeps the radio state of
	        // the row it last showed.
	        if (checkInfo.isChecked()) {
	        	radioButton.setChecked(true);
	        }
	        else {
	        	radioButton.setChecked(false);
	        }
	        radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioButton radioButton = (RadioButton) v;
					if (radioButton.isChecked()) {
						CheckListInfo checkInfo = (CheckListInfo)radioButton.getTag();
						// The type flag routes the choice: true sets the room count, false sets
						// the capacity; either way the list then closes.
						if (checkInfo.isType()) {
							roomRooms = checkInfo.getCode();
							spinnerView2.setText(roomRooms.intValue() + "室");
						}
						else {
							roomCapacity = checkInfo.getCode();
							spinnerView1.setText(roomCapacity.intValue() + "人部屋");
						}
						removeSub();
					}
				}
			});
	        return view;
	    }

	    private class CheckListHolder {
	    	public TextView textView;
	    }
	}

	/**
	 * Row model holding the label, the numeric value it stands for, its initial checked state, and
	 * which of the two lists it belongs to.
	 */
	private class CheckListInfo {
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
