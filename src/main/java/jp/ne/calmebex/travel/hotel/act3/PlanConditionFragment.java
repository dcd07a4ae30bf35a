/*
 * Builds the plan search-condition panel, where a SearchConditionManager lists the date, nights,
 * room, budget, meal, room-type and company rows plus a keyword row, all backed by the activity's
 * SharedData. Tapping search copies the keyword into SharedData, disables the button and asks the
 * activity for new plans. reflash runs on every resume, re-enables the button and redraws the
 * rows. isActive limits searching to the span between onResume and onPause.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.SearchConditionManager;
import jp.ne.calmebex.travel.hotel.enums.KeywordMode;

public class PlanConditionFragment extends Fragment {

	private View conditionFragment = null;

	private PlanSpeechListener speech;

	private PlanListActivity planListActivity = null;
	private SharedData       sharedData = null;
	private EditText         editText = null;
	private View 			 searchButton = null;
	private boolean       isActive = false;
	private SearchConditionManager	searchMan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		planListActivity = (PlanListActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			speech = (PlanSpeechListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PlanSpeechListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sharedData	= planListActivity.getSharedData();

		conditionFragment = inflater.inflate(R.layout.act3_plan_condition, container, false);
		// The keyword row is inflated without a parent and is later handed to the condition
		// manager as the last row.
		View footerView = inflater.inflate(R.layout.common_list_keyword_row, null);
		
		final Configuration config = getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			LinearLayout.LayoutParams layoutParam;
			WindowManager wm = (WindowManager) planListActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// In portrait the panel gets a fixed width of 450 px and two thirds of the display
			// height, dividing before multiplying, so a 1280 px display gives 426 * 2 = 852.
			int windowHeight = (display.getHeight() / 3) * 2;
			layoutParam = new LinearLayout.LayoutParams(450, windowHeight);
			conditionFragment.setLayoutParams(layoutParam);
		}

		editText = (EditText)footerView.findViewById(R.id.kw_edit);
		editText.setText(sharedData.getKeyword());
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER &&
					event.getAction() == KeyEvent.ACTION_UP) {
					MainActivity.hideSoftwareKeyboard(planListActivity);
				}
				// Returning false leaves the key to the EditText's normal handling, and Enter only
				// closes the keyboard.
				return false;
			}
		});

		searchButton = conditionFragment.findViewById(R.id.SearchButton);
		searchButton .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isActive){
					String  kw = editText.getText().toString().trim();
					// An empty or all-space keyword clears the filter with ALL mode. Any other
					// text is stored trimmed with PLAN mode.
					if("".equals(kw)) {
						sharedData.setKeyword(null, KeywordMode.ALL);
					} else {
						sharedData.setKeyword(kw, KeywordMode.PLAN);
					}

					// Disabled so repeated taps can't start more searches, and reflash turns it
					// back on.
					searchButton.setClickable(false);
					MainActivity.hideSoftwareKeyboard(planListActivity);
					planListActivity.searchNewPlans();
				}
			}
		});

		// 地図が背面で動くのを防ぐ
		conditionFragment.findViewById(R.id.floatingBar).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ImageButton endButton = (ImageButton) conditionFragment.findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a BACK key press and sends it to the activity, so closing takes the same
				// path as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				planListActivity.dispatchKeyEvent(event);
			}
		});

		ViewGroup list = (ViewGroup) conditionFragment.findViewById(R.id.list);
		searchMan = new SearchConditionManager(planListActivity, sharedData, R.drawable.list_divider);
		searchMan.addDateView(true);
		searchMan.addNightsView(true);
		searchMan.addRoomView(true);
		searchMan.addBudgetView(true);
		searchMan.addMealConditionView(true);
		searchMan.addRoomTypeView(true);
		searchMan.addCompanyView(false);
		searchMan.addView(footerView, false);
		searchMan.addViewToViewGroup(list);

		View speechBtn = conditionFragment.findViewById(R.id.speech_button);
		speechBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				speech.speechStart();
			}
		});
		
		return conditionFragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Set before reflash, so a search tap counts as soon as the panel resumes.
		isActive	= true;
		planListActivity.setClicked(false);
		
		reflash();
	}
	
	@Override
	public void onPause() {
		// The keyboard is hidden before the pause. The manager is set inactive to match the
		// setActive(true) in reflash.
		MainActivity.hideSoftwareKeyboard(planListActivity);
		super.onPause();
		isActive	= false;
		searchMan.setActive(false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	  	searchMan.hideSearchingView();
	}

	void reflash() {
		searchButton.setClickable(true);
		searchMan.setActive(true);
		searchMan.reflash();
	}
	
	/**
	 * Only replaces the field's text, and SharedData keeps the old keyword until search is tapped.
	 */
	public void setToEditText(String text) {
		editText.setText(text);
	}
	
	public interface PlanSpeechListener	{
		public void speechStart();
	}

}
