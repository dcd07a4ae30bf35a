/*
 * Shows a keyword search panel: the user types a keyword, picks a mode with radio buttons and
 * starts a hotel search, and each search is recorded in a history list. The history list holds the
 * most recent search first and keeps at most 20 entries. The history is read from UserData in
 * onCreateView and written back in onPause. The host activity must implement SpeechListener;
 * onAttach enforces this, and onCreateView asks it for the shared search data. Every way of
 * starting a search is gated by isActive, which onResume sets and onPause clears. Starting a
 * search disables the buttons, and onResume enables them again.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.enums.KeywordMode;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.Keyword;

/**
 * キーワード検索のサブフラグメント
 * 
 */
public class KeywordFragment extends Fragment {

	/**
	 * 選択肢に対する値のマップ
	 */
	private HashMap<CharSequence, KeywordMode> keywordModeValueMap;
	/**
	 * Maps each mode back to its radio button label; used to build the "text  (mode)" labels for
	 * history rows and menu titles.
	 */
	private EnumMap<KeywordMode, CharSequence> keywordValueMap;

	/**
	 * Host activity, taken in onCreate; used as the context for dialogs, toasts, row inflation and
	 * intents.
	 */
	protected Activity callerActivity;

	// 履歴保存上限
	private static final int MAX_KW_HISTORY_LIST_SIZE = 20;

	/**
	 * Root of the inflated layout; every view lookup goes through it.
	 */
	private View keywordFragment = null;

	private ImageButton clearBtn;
	private View searchBtn;
	private KeywordListAdapter kwListAdapter;
	private EditText editText;
	private AlertDialog dialog;
	private SpeechListener speech;
	private SharedData sharedData;
	/**
	 * True only between onResume and onPause, so taps that arrive while the fragment is paused
	 * start no search.
	 */
	private boolean isActive;

	/**
	 * Callbacks the host must provide: the shared search state, starting speech input from the
	 * speech button, and a clicked flag that onResume resets to false.
	 */
	public interface SpeechListener {
		SharedData getSharedData();

		void setClicked(boolean clicked);

		void speechStart();
	}

	/**
	 * Both maps start empty and are filled from the radio button labels in onCreateView.
	 */
	public KeywordFragment() {
		keywordModeValueMap = new HashMap<CharSequence, KeywordMode>();
		keywordValueMap = new EnumMap<KeywordMode, CharSequence>(
				KeywordMode.class);
		isActive = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach has already run at this point, so getActivity returns the attached host.
		callerActivity = getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// A host that does not implement SpeechListener fails here, at attach time, instead of
			// later when a callback is used.
			speech = (SpeechListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SpeechListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		keywordFragment = inflater.inflate(R.layout.sub_keyword, container,
				false);
		// The root keeps the layout params inflated for its FrameLayout container; only their
		// gravity is set so the panel sits at the top right.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) keywordFragment
				.getLayoutParams();
		// 右上に固定配置する
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		keywordFragment.setLayoutParams(params);

		// Kept both as a final local for the listeners below and as a field for
		// onContextItemSelected.
		final SharedData sharedData = this.sharedData = speech.getSharedData();

		RadioButton rbtn = (RadioButton) this.keywordFragment
				.findViewById(R.id.kw_cond_all_rdbtn);
		// Each label is mapped in both directions. If two labels had the same text, the later put
		// would win in keywordModeValueMap.
		keywordModeValueMap.put(rbtn.getText(), KeywordMode.ALL);
		keywordValueMap.put(KeywordMode.ALL, rbtn.getText());

		rbtn = (RadioButton) this.keywordFragment
				.findViewById(R.id.kw_cond_hotel_rdbtn);
		keywordModeValueMap.put(rbtn.getText(), KeywordMode.HOTEL);
		keywordValueMap.put(KeywordMode.HOTEL, rbtn.getText());

		rbtn = (RadioButton) this.keywordFragment
				.findViewById(R.id.kw_cond_plan_rdbtn);
		keywordModeValueMap.put(rbtn.getText(), KeywordMode.PLAN);
		keywordValueMap.put(KeywordMode.PLAN, rbtn.getText());

		this.editText = (EditText) this.keywordFragment
				.findViewById(R.id.kw_edit);
		this.editText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(final View v, final int keyCode,
					final KeyEvent event) {
				// On Enter key-up this only hides the keyboard. Returning false lets the EditText
				// still handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					MainActivity.hideSoftwareKeyboard(callerActivity);
				}
				return false;
			}
		});

		this.searchBtn = this.keywordFragment.findViewById(R.id.button);
		this.searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if (isActive) {
					final RadioGroup radioGrp = (RadioGroup) keywordFragment
							.findViewById(R.id.kw_cond_rdgrp);
					final int checkedId = radioGrp.getCheckedRadioButtonId();
					final RadioButton radioBtn = (RadioButton) keywordFragment
							.findViewById(checkedId);
					if (radioBtn != null) {
						final String kwModeStr = (String) radioBtn.getText();
						final String kw = editText.getText().toString();
						// An empty keyword does nothing: history is not updated and no search
						// starts.
						if (kw == null || "".equals(kw)) {
							return;
						} else {
							// 履歴に追加
							final Keyword keyword = new Keyword();
							keyword.setText(kw);
							// The label of the checked button is turned back into a mode; an
							// unknown label falls back to ALL.
							keyword.setMode(getKeywordMode(kwModeStr));
							// 同じキーワードは消す
							if (!kwListAdapter.isEmpty())
								kwListAdapter.remove(keyword);
							// 上限なら最後を消す
							if (kwListAdapter.getCount() >= MAX_KW_HISTORY_LIST_SIZE) {
								// Caps the history at 20 entries. Example: with 20 entries and a
								// new keyword, the entry at index 19 is removed, the insert at 0
								// brings the count back to 20.
								final Keyword removeKw = kwListAdapter
										.getItem(MAX_KW_HISTORY_LIST_SIZE - 1);
								kwListAdapter.remove(removeKw);
							}
							// 先頭に追加
							kwListAdapter.insert(keyword, 0);
							kwListAdapter.notifyDataSetChanged();
							// The list cannot be empty after the insert, so the clear button is
							// shown.
							clearBtn.setVisibility(View.VISIBLE);

							// The buttons are disabled so repeated taps cannot push a second
							// result screen; onResume enables them again.
							MainActivity.hideSoftwareKeyboard(callerActivity);
							clearBtn.setClickable(false);
							clearBtn.setEnabled(false);
							searchBtn.setClickable(false);
							searchBtn.setEnabled(false);

							// The search parameters travel in sharedData, which is attached to the
							// intent through LocalExtraBroker under EXTRA_KEY_SHARED_DATA.
							sharedData.setKeyword(kw,
									getKeywordMode(kwModeStr));
							sharedData.setSearchMode(SearchMode.KEYWORD);
							final Intent intent = new Intent(callerActivity,
									HotelListActivity.class);
							LocalExtraBroker.put(intent,
									SharedData.EXTRA_KEY_SHARED_DATA,
									sharedData);
							MainActivity.pushActivity(callerActivity, intent);
							MainActivity.markingActivity(callerActivity);
						}
					}
				}
			}
		});

		// Filled from the stored history in saved order; a null list leaves it empty. The clear
		// button below checks it, so it must be built first.
		this.kwListAdapter = new KeywordListAdapter(callerActivity,
				R.layout.sub_keyword_history_row);
		final List<Keyword> keywordList = ResourceManager.get(UserData.class)
				.readKeyword();
		if (keywordList != null) {
			for (final Keyword keyword : keywordList)
				this.kwListAdapter.add(keyword);
		}

		this.clearBtn = (ImageButton) this.keywordFragment
				.findViewById(R.id.kw_history_del_btn);
		// The clear button stays in its layout visibility unless the stored history has entries.
		if (!this.kwListAdapter.isEmpty()) {
			this.clearBtn.setVisibility(View.VISIBLE);
		}
		this.clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						callerActivity);
				builder.setTitle("履歴を消去");
				builder.setMessage("検索履歴をすべて消去しますか？");
				builder.setPositiveButton("はい",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface di,
									final int which) {
								// Only empties the adapter; the stored history changes when
								// saveKeywordHistory runs on the next onPause.
								clearHistory();
								di.dismiss();

								final View layout = callerActivity
										.getLayoutInflater().inflate(
												R.layout.toast, null);
								((TextView) layout.findViewById(R.id.toast_text))
										.setText("検索履歴を消去しました。");
								final Toast toast = new Toast(callerActivity);
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setView(layout);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
				builder.setNegativeButton("いいえ",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface di,
									final int which) {
								di.dismiss();
							}
						});
				// Kept in a field so that onConfigurationChanged can hide an open dialog.
				dialog = builder.create();
				dialog.show();
			}
		});

		final ListView kwListView = (ListView) this.keywordFragment
				.findViewById(R.id.kw_history_list);
		kwListView.setAdapter(this.kwListAdapter);
		// Tapping a row moves that entry to the top, unless it is already at position 0, and
		// searches with its stored text and mode. The edit field is ignored.
		kwListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				if (isActive) {
					MainActivity.hideSoftwareKeyboard(callerActivity);
					final Keyword keyword = kwListAdapter.getItem(position);
					if (position > 0) {
						kwListAdapter.remove(keyword);
						kwListAdapter.insert(keyword, 0);
					}

					clearBtn.setClickable(false);
					clearBtn.setEnabled(false);
					searchBtn.setClickable(false);
					searchBtn.setEnabled(false);

					sharedData.setKeyword(keyword.getText(), keyword.getMode());
					sharedData.setSearchMode(SearchMode.KEYWORD);
					final Intent intent = new Intent(callerActivity,
							HotelListActivity.class);
					LocalExtraBroker.put(intent,
							SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
					MainActivity.pushActivity(callerActivity, intent);
					MainActivity.markingActivity(callerActivity);
				}
			}
		});
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(kwListView);

		final View speechBtn = this.keywordFragment
				.findViewById(R.id.speech_button);
		speechBtn.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				speech.speechStart();
			}
		});

		final ImageButton endButton = (ImageButton) this.keywordFragment
				.findViewById(R.id.end_button);
		endButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only a BACK key-down event is dispatched, so the host reacts as it would to a
				// press of the back key.
				final KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				callerActivity.dispatchKeyEvent(ke);
			}
		});
		return this.keywordFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.isActive = true;
		// Resets the host's clicked flag each time the panel comes back to the foreground.
		this.speech.setClicked(false);
		// A search started from this panel disabled the buttons; they are enabled again here.
		this.clearBtn.setClickable(true);
		this.clearBtn.setEnabled(true);
		this.searchBtn.setClickable(true);
		this.searchBtn.setEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.isActive = false;
		// Saving on pause keeps the stored history up to date whenever the panel leaves the
		// foreground, including when a search opens the hotel list.
		saveKeywordHistory();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Hides, rather than dismisses, an open clear-history dialog when the configuration
		// changes.
		if (this.dialog != null)
			this.dialog.hide();
	}

	/**
	 * コンテキストメニューデータ
	 * 
	 * 検索履歴をロングタップしたときコンテキストメニューを表示する
	 */
	private static final int CONTEXT_MENU_ITEM_OPEN = 0;
	/**
	 * Item ids that onContextItemSelected switches on.
	 */
	private static final int CONTEXT_MENU_ITEM_DELETE = 1;

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		MainActivity.hideSoftwareKeyboard(callerActivity);
		// info.position is the long-pressed row's index in kwListAdapter.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Keyword kw = this.kwListAdapter.getItem(info.position);
		menu.setHeaderTitle(kw.getText() + "  (" + getKeywordModeString(kw.getMode()) + ")");

		menu.add(0, CONTEXT_MENU_ITEM_OPEN, 0, "宿・ホテルを検索する");
		menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, "検索履歴を1件消去する");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_OPEN:
			// Same flow as a row tap: move the entry to the top, disable the buttons and search
			// with its text and mode.
			if (isActive) {
				MainActivity.hideSoftwareKeyboard(callerActivity);
				final Keyword keyword = this.kwListAdapter.getItem(info.position);
				if (info.position > 0) {
					this.kwListAdapter.remove(keyword);
					this.kwListAdapter.insert(keyword, 0);
				}

				this.clearBtn.setClickable(false);
				this.clearBtn.setEnabled(false);
				this.searchBtn.setClickable(false);
				this.searchBtn.setEnabled(false);

				this.sharedData.setKeyword(keyword.getText(), keyword.getMode());
				this.sharedData.setSearchMode(SearchMode.KEYWORD);
				// 現在の条件設定で検索
				final Intent intent = new Intent(callerActivity,
						HotelListActivity.class);
				LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA,
						this.sharedData);
				MainActivity.pushActivity(callerActivity, intent);
				MainActivity.markingActivity(callerActivity);
			}
			break;
		case CONTEXT_MENU_ITEM_DELETE:
			// A count below 2 means the last entry is being deleted, so the clear button is hidden
			// first.
			if (this.kwListAdapter.getCount() < 2)
				this.clearBtn.setVisibility(View.GONE);
			// Calls the adapter's int overload, which only starts the delete animation; the entry
			// is removed when the animation ends.
			this.kwListAdapter.remove(info.position);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 履歴をすべて消去
	 */
	private void clearHistory() {
		this.kwListAdapter.clear();
		this.kwListAdapter.notifyDataSetChanged();
		this.clearBtn.setVisibility(View.GONE);
	}

	/**
	 * 検索キーワード履歴の保存
	 */
	private void saveKeywordHistory() {
		// Copies the entries in display order, newest first. After a full clear this saves an
		// empty list.
		final ArrayList<Keyword> keywordList = new ArrayList<Keyword>();
		if (!this.kwListAdapter.isEmpty()) {
			for (int i = 0; i < this.kwListAdapter.getCount(); i++)
				keywordList.add(this.kwListAdapter.getItem(i));
		}
		ResourceManager.get(UserData.class).saveKeyword(keywordList);
	}

	private String getKeywordModeString(final KeywordMode kwMode) {
		// Falls back to the ALL label text for a mode that has no label in keywordValueMap.
		String modeString = (String) this.keywordValueMap.get(kwMode);
		if (modeString == null)
			modeString = "すべて";
		return modeString;
	}

	private KeywordMode getKeywordMode(final String keywordModeStr) {
		// A label that is not in the map gives ALL.
		KeywordMode mode = this.keywordModeValueMap.get(keywordModeStr);
		if (mode == null)
			mode = KeywordMode.ALL;
		return mode;
	}

	/**
	 * キーワード入力欄にテキストを設定する
	 */
	public void setToEditText(final String text) {
		// editText is set only in onCreateView, so this must not be called before the view exists.
		this.editText.setText(text);
	}

	/**
	 * Keeps the history entries and renders each row as "text  (mode)". Single deletes are
	 * deferred: remove(int) marks a row, and getView animates it and removes it when the animation
	 * ends.
	 */
	private class KeywordListAdapter extends ArrayAdapter<Keyword> {

		/**
		 * Index of the row waiting for its delete animation; -1 means none.
		 */
		private int deletePosition = -1;

		public KeywordListAdapter(final Context context,
				final int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View v = convertView;
			// New rows keep their TextView as the view tag, so recycled rows skip findViewById.
			if (v == null) {
				final LayoutInflater li = callerActivity.getLayoutInflater();
				v = li.inflate(R.layout.sub_keyword_history_row, null);
				final TextView textView = (TextView) v
						.findViewById(R.id.TextView01);
				v.setTag(textView);
			}
			// The delete animation is attached only when the marked row is being drawn, so the
			// removal waits until that row is rendered.
			if (this.deletePosition == position) {
				final Animation anim = AnimationUtils.loadAnimation(
						callerActivity, R.anim.favorite_delete);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(final Animation animation) {
					}

					public void onAnimationRepeat(final Animation animation) {
					}

					public void onAnimationEnd(final Animation animation) {
						final View layout = callerActivity
								.getLayoutInflater().inflate(R.layout.toast,
										null);
						((TextView) layout.findViewById(R.id.toast_text))
								.setText("検索履歴を1件消去しました。");
						final Toast toast = new Toast(callerActivity);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						deletePosition = -1;
						// The argument is a Keyword, so this calls ArrayAdapter.remove(Object),
						// not the int overload, and does not restart the animation.
						kwListAdapter.remove(getItem(position));
					}
				});
				v.setAnimation(anim);
			}

			final Keyword keyword = getItem(position);
			final TextView textView = (TextView) v.getTag();
			textView.setText(keyword.getText() + "  ("
					+ getKeywordModeString(keyword.getMode()) + ")");

			return v;
		}

		/**
		 * 検索履歴を1件消去する
		 * 
		 * @param position
		 *            消去する履歴の位置
		 */
		public void remove(final int position) {
			// Only marks the position and redraws; getView does the actual removal.
			this.deletePosition = position;
			this.notifyDataSetChanged();
		}
	}

}
