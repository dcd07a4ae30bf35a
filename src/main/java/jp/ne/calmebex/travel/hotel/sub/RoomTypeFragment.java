/*
 * Shows a single-choice list of room types taken from MasterAPI, headed by a no-preference row.
 * The current SharedData room type decides which row starts checked. Tapping a row or its radio
 * button writes the choice into SharedData at once, as null for the no-preference row. It then
 * asks the host, which must implement ConditioListener, to end the fragment. The end button ends
 * it without any change.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.MasterAPI;
import jp.ne.calmebex.travel.hotel.model.RoomTypeInfo;

public class RoomTypeFragment extends Fragment {

	private View roomFragment = null;
	protected Activity callerActivity;
	private SharedData sharedData;
	private ConditioListener sharedDataListener;
	/**
	 * Kept as a field so the click handlers can map a row position back to its RoomTypeInfo.
	 */
	private List<RoomTypeInfo> roomTypeInfoList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callerActivity = this.getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	sharedDataListener = (ConditioListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement ConditioListener");
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		roomFragment = inflater.inflate(R.layout.sub_checked_item, container, false);
		sharedData = sharedDataListener.getSharedData();

		MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
		roomTypeInfoList = masterAPI.getRoomTypes();

		TextView title1 = (TextView)roomFragment.findViewById(R.id.title1);
		title1.setText("部屋");

		ListView checkView = (ListView) roomFragment.findViewById(R.id.check_list);

		CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);
		// ListViewにデータを追加する。

		CheckListInfo checkInfo = new CheckListInfo();
		checkInfo.setValueText("指定なし");
		checkInfo.setCode(0);
		RoomTypeInfo roomTypeInfo = sharedData.getRoomType();
		if (roomTypeInfo == null) {
			checkInfo.setChecked(true);
		}
		else {
			checkInfo.setChecked(false);
		}
		checkAdaptar.add(checkInfo);

		for (RoomTypeInfo info : roomTypeInfoList) {
			CheckListInfo checkInfo1 = new CheckListInfo();
			checkInfo1.setValueText(info.getName());
			checkInfo1.setCode(info.getId());
			// Room types are matched by id intValue, so an equal id in a different Number subclass
			// still counts as the current choice.
			if (roomTypeInfo != null && roomTypeInfo.getId().intValue() == info.getId().intValue()) {
				checkInfo1.setChecked(true);
			}
			else {
				checkInfo1.setChecked(false);
			}
			checkAdaptar.add(checkInfo1);
		}
		checkView.setAdapter(checkAdaptar);
		checkView.setScrollingCacheEnabled(false);
		checkView.setItemsCanFocus(false);
		checkView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		checkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item id equals the row position, and row 0 is the extra leading row. So, for
				// example, id 3 selects roomTypeInfoList index 2.
				if (id == 0) {
					sharedData.setRoomType(null);
				}
				else {
					sharedData.setRoomType(roomTypeInfoList.get((int)id -1));
				}
				// There is no confirm step here; storing the choice and ending the fragment happen
				// in the same tap.
				sharedDataListener.endFragment();

		    }
	    });
		ImageButton endButton = (ImageButton) roomFragment.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sharedDataListener.endFragment();
			}
		});

		return roomFragment;
	}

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
	            view = this.inflater.inflate(R.layout.sub_checked_list_item_row, null);
	            CheckListHolder holder = new CheckListHolder();
	            holder.textView = (TextView) view.findViewById(R.id.value_text);
	            view.setTag(holder);
	        }

	        CheckListInfo checkInfo = (CheckListInfo)getItem(position);
	        CheckListHolder holder = (CheckListHolder)view.getTag();
	        holder.textView.setText(checkInfo.getValueText());

	        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
	        radioButton.setTag(checkInfo);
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
						Number code = checkInfo.getCode();
						int id = code.intValue();
						// Code 0 is the no-preference row. Any other row n shows roomTypeInfoList
						// entry n - 1, whatever its room type id.
						if (id == 0) {
							sharedData.setRoomType(null);
						}
						else {
							// getPosition looks the row up by this CheckListInfo object, and since
							// equals is not overridden that is the exact instance held by the
							// adapter.
							sharedData.setRoomType(roomTypeInfoList.get(getPosition(checkInfo) - 1));
						}
						sharedDataListener.endFragment();
					}
				}
			});
	        return view;
	    }

	    private class CheckListHolder {
	    	public TextView textView;
	    }
	}

	private class CheckListInfo {
	    private String valueText = null;
	    private Number code = null;
	    private boolean checked = false;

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
	}
}
