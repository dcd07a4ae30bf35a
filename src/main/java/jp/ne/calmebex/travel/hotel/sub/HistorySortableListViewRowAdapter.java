/*
 * Adapts a list of Favorite entries to history rows whose look is driven by a mode field that
 * getView reads on each redraw. Edit starts and ends through transient modes: getView plays the
 * handle animation on each row, and its end sets EDIT or LIST and calls callClass.startLoading().
 * In EDIT, touching a row's sort handle asks the parent SortableHistoryListView to start a drag,
 * and insertDummyRow and resetRows swap the dragged item with an empty placeholder and back. A
 * delete goes through removeAnim, which saves the mode and marks the row; getView animates it, and
 * the animation end removes the item, saves the history and restores the mode.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.model.Favorite;

/**
 * 履歴用表示フォーマッタ.
 */
public class HistorySortableListViewRowAdapter extends ArrayAdapter<Favorite>
                                                 implements SortableHistoryListView.SortableHistoryAdapter {

	/**
	 * MODE_START_EDIT and MODE_END_EDIT last only while the handle animation runs; its end
	 * listener replaces them with MODE_EDIT or MODE_LIST.
	 */
	protected enum Mode {
		MODE_LIST, MODE_EDIT, MODE_START_EDIT, MODE_END_EDIT, MODE_DELETE
	}

	private Mode mode = Mode.MODE_LIST;
	/**
	 * Mode to return to once a delete animation ends; null means MODE_LIST.
	 */
	private Mode oldMode = null;

	private LayoutInflater inflater = null;
	/**
	 * Row being dragged over or marked for deletion; Integer.MIN_VALUE means none, since it
	 * matches no row index.
	 */
	private int hoverPosition;
	private int selectedPosition;

	/**
	 * Holds the item lifted out during a drag and its former index, so resetRows can put it back.
	 */
	private RowBackUp rowBackUp = new RowBackUp();

	private HistoryFragment callClass = null;

	private class ViewHolder {
		TextView txtString;
	}

	private class RowBackUp {
		public Favorite item = null;
		public int position = -1;
	}

	public HistorySortableListViewRowAdapter(final Context context,
			final List<Favorite> objects,
			final HistoryFragment callClass) {
		super(context, R.layout.favorite_row, objects);

		// insert and remove no longer redraw on their own, so each changing method calls
		// notifyDataSetChanged itself.
		this.setNotifyOnChange(false);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.callClass = callClass;

		resetHoverPosition();
		resetSelectedPosition();
	}

	/**
	 * Toggles only from LIST or EDIT; during a transition or a delete the current mode is returned
	 * unchanged.
	 */
	public Mode changeEditMode() {
		if (Mode.MODE_LIST.equals(mode)) {
			startEditMode();
		} else if (Mode.MODE_EDIT.equals(mode)) {
			endEditMode();
		}
		return mode;
	}
	public Mode getMode() {
		return this.mode;
	}
	public void setMode(Mode mode) {
		// Redraws only on a real change, which is what keeps several rows' animation ends from
		// redrawing more than once.
		if (this.mode != mode) {
			this.notifyDataSetChanged();
		}
		this.mode = mode;
	}
	public void startEditMode() {
		setMode(Mode.MODE_START_EDIT);
	}
	public void endEditMode() {
		setMode(Mode.MODE_END_EDIT);
	}

	/**
	 * Returns null for an index outside 0..getCount()-1.
	 */
	public String getHotelAddress(final int idx) {
		String ret = null;
		if ((idx >= 0) &&
			(getCount() > idx)) {
			Favorite f = getItem(idx);
			ret = f.getHotelAddress();
		}
		return ret;
	}
	public String getHotelName(final int idx) {
		String ret = null;
		if ((idx >= 0) &&
			(getCount() > idx)) {
			Favorite f = getItem(idx);
			ret = f.getHotelName();
		}
		return ret;
	}
	public int getHoverPosition() {
		return hoverPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void resetHoverPosition() {
		setHoverPosition(Integer.MIN_VALUE);
	}

	public void resetSelectedPosition() {
		setSelectedPosition(Integer.MIN_VALUE);
	}

	/**
	 * Returns true and redraws only when the position actually changes, so repeated calls with the
	 * same row cost nothing.
	 */
	public boolean setHoverPosition(final int position) {
		boolean ret = false;
		if (position != hoverPosition) {
			hoverPosition = position;
			notifyDataSetChanged();
			ret = true;
		}
		return ret;
	}

	public boolean setSelectedPosition(final int position) {
		boolean ret = false;
		if (position != selectedPosition) {
			selectedPosition = position;
			notifyDataSetChanged();
			ret = true;
		}
		return ret;
	}

	/**
	 * Bound to one row's sort handle and carries that row's position and the list view that will
	 * run the drag.
	 */
	public class SortImageViewOnTouchListener implements View.OnTouchListener {

		View parent = null;
		int position;

		public SortImageViewOnTouchListener(final int position, final View parent) {
			this.parent = parent;
			this.position = position;
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Outside EDIT the touch is ignored, so handles shown during a transition animation
			// cannot start a drag.
			if (Mode.MODE_EDIT.equals(mode)) {
				((SortableHistoryListView)parent).dragStart(position, (int)event.getY());
			}
			// Returning false leaves the touch unconsumed for other handling.
			return false;
		}
	}

	@Override
	// 要素の数だけ呼び出されるようだ
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// A recycled row keeps its ViewHolder in the tag, so the name view is looked up only when
		// the row is first inflated.
		if (v == null) {
			v = inflater.inflate(R.layout.favorite_row, null);
			holder = new ViewHolder();
			holder.txtString = (TextView) v.findViewById(R.id.favorite_hotelname_text);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		View sortImageView = v.findViewById(R.id.favorite_sort_image);
		final Favorite item = getItem(position);

		if (Mode.MODE_LIST.equals(mode)) {
			sortImageView.setVisibility(View.INVISIBLE);
		} else if (Mode.MODE_START_EDIT.equals(mode)) {
			// Every bound row starts this animation and each end calls startLoading, but only the
			// first end changes the mode, since setMode ignores a repeat.
			sortImageView.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_edit_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					setMode(Mode.MODE_EDIT);
					callClass.startLoading();
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
				}

			});
			sortImageView.startAnimation(anim);
		} else if (Mode.MODE_END_EDIT.equals(mode)) {
			sortImageView.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_edit_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					setMode(Mode.MODE_LIST);
					callClass.startLoading();
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
				}

			});
			sortImageView.startAnimation(anim);
		} else if (Mode.MODE_EDIT.equals(mode)) {
			// The placeholder row shown during a drag gets no visible handle.
			if (isDummyFavorite(item)) {
				sortImageView.setVisibility(View.INVISIBLE);
			} else {
				sortImageView.setVisibility(View.VISIBLE);
			}
			sortImageView = v.findViewById(R.id.favorite_sort_image);
			// A new listener on each bind, because a recycled view would otherwise start the drag
			// from the row it showed before.
			sortImageView.setOnTouchListener(new SortImageViewOnTouchListener(position, parent));
		} else if (Mode.MODE_DELETE.equals(mode)) {
			// Only the row marked by removeAnim animates; other rows draw normally.
			if (position == getHoverPosition()) {
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_delete);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(final Animation animation) {
						// Toast表示
						LayoutInflater inflater = LayoutInflater.from(getContext());
						View toastLayout = inflater.inflate(R.layout.toast, null);
						TextView txt = (TextView) toastLayout.findViewById(R.id.toast_text);
						// The row's own item is named and removed: a later delete may have moved
						// the hover position meanwhile.
						txt.setText(item.getHotelName()
				                    + "\nを閲覧履歴から削除しました。");

						// Toast表示クラスのインスタンスを生成
						Toast toast = new Toast(getContext());
						// 表示時間
						toast.setDuration(Toast.LENGTH_SHORT);
						// Toastに表示する画面を登録
						toast.setView(toastLayout);
						// 表示位置を調整
						toast.setGravity(Gravity.CENTER, 0, 0);
						// Toast表示
						toast.show();

						// ListView削除
						remove(getPosition(item));
						// Returns to the mode saved by removeAnim, for example EDIT when a row was
						// deleted while editing.
						if (oldMode != null) {
							setMode(oldMode);
							oldMode = null;
						} else {
							setMode(Mode.MODE_LIST);
						}
						callClass.startLoading();
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationStart(final Animation animation) {
					}

				});
				v.setAnimation(anim);
			}
		}

		holder.txtString.setText(item.getHotelName());
		TextView hoteladdress;
		hoteladdress = (TextView) v.findViewById(R.id.favorite_hoteladdress_text);
		hoteladdress.setText(item.getHotelAddress());

		// 画像表示
		ProgressBar progress = (ProgressBar) v.findViewWithTag("progress");
		ImageView image = (ImageView) v.findViewWithTag("image");
		// The spinner stands in until the item has an image; once set, the image replaces it.
		if (item.getHotelImage() == null) {
			progress.setVisibility(View.VISIBLE);
			image.setVisibility(View.INVISIBLE);
		} else {
			progress.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
		image.setImageDrawable(item.getHotelImage());

		return v;
	}

	/**
	 * Example: rows A,B,C with hover 0 and position 2: A is backed up at 0, the list becomes B,C
	 * and then B,C,dummy. resetRows runs first so an earlier placeholder and backup are undone
	 * before a new one is made.
	 */
	public void insertDummyRow(final int position) {
		resetRows();
		rowBackUp.position = getHoverPosition();
		// Needs a valid hover position, because getItem is called with it directly.
		rowBackUp.item = getItem(getHoverPosition());

		// remove(Favorite) does not save, so the stored history keeps the moved item while it is
		// dragged; the redraw follows the insert.
		remove(rowBackUp.item);

		// isDummyFavorite recognises this row by its null hotel number, name and address.
		Favorite dummyRow = new Favorite();

		insert(dummyRow, position);
		notifyDataSetChanged();
	}

	/**
	 * Only starts the delete; the row is removed when its animation ends in getView.
	 */
	public void removeAnim(final int idx) {
		if ((idx >= 0) &&
			(getCount() > idx)) {
			// Saves the current mode so it can be restored after the delete animation; a delete
			// requested while another runs keeps the mode saved first. An out-of-range index does
			// nothing.
			if (!Mode.MODE_DELETE.equals(this.mode)) {
				oldMode = this.mode;
			}
			setMode(Mode.MODE_DELETE);
			setHoverPosition(idx);
		}
	}

	/**
	 * Unlike remove(Favorite), this deletes by index, saves the history list and redraws; an
	 * out-of-range index or null item does nothing.
	 */
	public void remove(final int idx) {
		if ((idx >= 0) &&
			(getCount() > idx)) {
			Favorite item = getItem(idx);
			if (item != null) {
				remove(item);
				// 履歴リストを保存
				callClass.writetHistoryList();
				// 表示再設定
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Undoes insertDummyRow: drops placeholder rows, then reinserts the backed-up item at its
	 * saved index and clears the backup.
	 */
	public void resetRows() {
		for (int i = 0; i < getCount(); i++) {
			Favorite item = getItem(i);
			if (isDummyFavorite(item)) {
				remove(item);
			}
		}
		// A null item marks the backup as empty; the stale position is then ignored.
		if (rowBackUp.item != null) {
			insert(rowBackUp.item, rowBackUp.position);
			rowBackUp.item = null;
		}
	}

	/**
	 * アイテム一覧取得
	 */
	public List<Favorite> getItems() {
		// Copies the rows into a new list in display order, including any placeholder present
		// during a drag.
		int num = getCount();
		List<Favorite> l = new ArrayList<Favorite>(num);
		for (int i = 0; i < num; i++) {
			l.add(getItem(i));
		}
		return l;
	}

	/**
	 * ダミー行確認
	 */
	private boolean isDummyFavorite(final Favorite item) {
		// A row is a placeholder only when number, name and address are all null.
		return (item.getHotelNo() == null) &&
			   (item.getHotelName() == null) &&
			   (item.getHotelAddress() == null);
	}

	/**
	 * @return callClass
	 */
	public HistoryFragment getCallClass() {
		return callClass;
	}
}
