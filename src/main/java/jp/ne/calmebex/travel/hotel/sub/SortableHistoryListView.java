/*
 * Provides a ListView of Favorite rows that the user can reorder by dragging. The owner calls
 * dragStart with a row position, which snapshots that row into a floating ImageView inside the
 * RelativeLayout given to setDragViewBase and turns drag mode on. While drag mode is on,
 * onTouchEvent moves the snapshot with the finger, scrolls near the edges and tells the adapter
 * which row is the target. On release, it moves the favorite there and saves the list through
 * writetHistoryList on the adapter's getCallClass(). setAdapter accepts only
 * HistorySortableListViewRowAdapter, the type that all these calls use.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.model.Favorite;

public class SortableHistoryListView extends ListView {
	private static final String TAG = SortableHistoryListView.class.getSimpleName();
	/**
	 * Half-transparent black drawn behind the floating snapshot.
	 */
	private static final int MOVING_ITEM_BG_COLOR = Color.argb(128, 0, 0, 0);
	/**
	 * Pixels scrolled per move event in the outer and inner edge zones.
	 */
	private static final int SCROLL_SPEED_FAST = 25;
	private static final int SCROLL_SPEED_SLOW = 8;
	private static final int MOVING_TEXT_COLOR = Color.WHITE;

	/**
	 * Positions an adapter keeps during a drag: the hover position is the row being dragged, and
	 * the selected position is the row under the finger.
	 */
	public interface SortableHistoryAdapter {
		public boolean setHoverPosition(int hoverPosition);

		public int getHoverPosition();

		public void resetHoverPosition();

		public boolean setSelectedPosition(int selectedPosition);

		public void resetSelectedPosition();

		public int getSelectedPosition();

	}

	private HistorySortableListViewRowAdapter adapter;

	/**
	 * While true, touch events take the drag path instead of plain ListView handling. It is set by
	 * dragStart and cleared on release.
	 */
	private boolean dragMode = false;

	private Bitmap mDragBitmap = null;

	/**
	 * The snapshot and the view showing it; both are null outside a drag.
	 */
	private ImageView mDragView = null;

	private RelativeLayout dragViewBase = null;

	/**
	 * Reused params whose topMargin places the snapshot inside dragViewBase.
	 */
	private RelativeLayout.LayoutParams dragViewBaseParams = null;

	public SortableHistoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SortableHistoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Maps an adapter position to an on-screen child. Rows not currently laid out give null.
	 */
	private View getChildByIndex(int index) {
		return getChildAt(index - getFirstVisiblePosition());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		View startView = null;
		int y = (int) e.getY();
		boolean result = false;
		if (dragMode == false) {
			result = super.onTouchEvent(e);
		} else {
			int action = e.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				result = super.onTouchEvent(e);
				break;
			case MotionEvent.ACTION_MOVE:
				int height = getHeight();
				int slowZone = height / 4;
				int fastZone = height / 9;
				int middle = height / 2;
				int amount = 0;

				// Auto-scroll starts only after the finger has been down 500 ms. With a height of
				// 900, the zones are 225 and 100: y = 50 scrolls by -25, y = 150 by -8, y = 800 by
				// 8 and y = 850 by 25.
				if (e.getEventTime() - e.getDownTime() >= 500) {
					if (y < slowZone) {
						if (y < fastZone) {
							amount = -SCROLL_SPEED_FAST;
						} else {
							amount = -SCROLL_SPEED_SLOW;
						}
					} else if (y > height - slowZone) {
						if (y > height - fastZone) {
							amount = SCROLL_SPEED_FAST;
						} else {
							amount = SCROLL_SPEED_SLOW;
						}
					}
				}

				if (amount != 0) {
					// The row at the vertical middle anchors the scroll. If the middle falls
					// between rows, a point 64 px plus the divider lower is tried. Shifting the
					// anchor's top by -amount moves the content up when amount is positive.
					int pos = pointToPosition(0, middle);

					if (pos == AdapterView.INVALID_POSITION) {
						pos = pointToPosition(0, middle + getDividerHeight() + 64);
					}

					startView = getChildByIndex(pos);
					if (startView != null) {
						int top = startView.getTop();
						setSelectionFromTop(pos, top - amount);
					}
				}
				if (mDragView != null) {
					if (mDragView.getHeight() < 0) {
						mDragView.setVisibility(View.INVISIBLE);
					} else {
						mDragView.setVisibility(View.VISIBLE);
						mDragView.setBackgroundColor(MOVING_ITEM_BG_COLOR);
					}

					// Centers the snapshot on the finger, offset by the list's top in its parent,
					// and clamps it between 0 and getHeight() minus its height. With top 100,
					// height 800, a snapshot 80 high and y = 50, the margin is 110.
					if (getHeight() <= getTop() + y - mDragView.getHeight() / 2 + mDragView.getHeight()) {
						dragViewBaseParams.topMargin = getHeight() - mDragView.getHeight();

					} else if (getTop() + y - mDragView.getHeight() / 2 < 0) {
						dragViewBaseParams.topMargin = 0;
					} else {
						dragViewBaseParams.topMargin = getTop() + y - mDragView.getHeight() / 2;
					}

					dragViewBase.updateViewLayout(mDragView, dragViewBaseParams);

					int selectedIndex = pointToIndex(0, (int) e.getY());
					boolean changed = adapter.setSelectedPosition(selectedIndex);

					// The dummy row moves only when the target changes. Outside the rows it goes
					// first when the finger is at or above the list's top, otherwise last.
					if (changed) {
						if (selectedIndex >= 0) {
							adapter.insertDummyRow(selectedIndex);
						} else {
							if (y <= 0) {
								adapter.insertDummyRow(0);
							} else {
								adapter.insertDummyRow(adapter.getCount() - 1);
							}
						}
					}
					result = true;
				} else {
					result = super.onTouchEvent(e);
				}
				break;
			case MotionEvent.ACTION_UP:
				adapter.resetRows();
				int selectedIndex = pointToIndex(0, (int) e.getY());

				// A release outside the rows lands on the first row when at or above the top,
				// otherwise on the last visible one.
				if (selectedIndex < 0) {
					if (y <= 0) {
						selectedIndex = pointToIndex(0, 1);
					} else {
						selectedIndex = pointToIndex(0, getHeight() - 1);
					}
				}

				int hoverIndex = adapter.getHoverPosition();
				// Removing and then inserting puts the favorite at the target index of the new
				// list. Hover 1 to target 4 shifts the rows that were at 2 to 4 up by one.
				if (hoverIndex != selectedIndex && hoverIndex >= 0 && selectedIndex >= 0) {
					Favorite favorite = adapter.getItem(adapter.getHoverPosition());
					adapter.remove(favorite);
					adapter.insert(favorite, selectedIndex);

				}

				if (mDragView != null) {
					dragViewBase.removeView(mDragView);
					mDragView = null;
					mDragBitmap = null;
				}

				// Positions are cleared and the list is saved after every release, even when the
				// order is unchanged.
				adapter.resetHoverPosition();
				adapter.resetSelectedPosition();
				adapter.getCallClass().writetHistoryList();
				dragMode = false;
				result = true;

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (dragMode) {
					// A cancel is replayed as an ACTION_UP at (-1, -1) with no hover row, so the
					// same cleanup and save run and the dragged row goes back to its place.
					adapter.resetHoverPosition();
					MotionEvent ce = MotionEvent.obtain(e);
					ce.setAction(MotionEvent.ACTION_UP);
					ce.setLocation(-1, -1);
					onTouchEvent(ce);
				} else {
					adapter.resetHoverPosition();
					adapter.resetSelectedPosition();
					adapter.resetRows();
				}
				result = true;
				break;
			default:
				// Other actions are logged and given to ListView.
				AppLog.error(TAG, "Unknown event action="+ action);
				result = super.onTouchEvent(e);
				break;
			}
		}
		return result;
	}

	private int pointToIndex(int x, int y) {
		// Returns -1 for an empty adapter. Off a row but inside the list, the index is estimated
		// from the first visible row's height: y = 250, height 100 and first visible 3 give 5,
		// capped at the last index.
		int position = -1;
		if (adapter.getCount() <= 0) {
			return position;
		}

		position = pointToPosition(x, y);

		if (position < 0) {
			// The point is in the list's own coordinates, so it is tested against its own bounds.
			Rect frame = new Rect(0, 0, getWidth(), getHeight());
			if (frame.contains(x, y)) {
				View listItem = getChildByIndex(getFirstVisiblePosition());
				position = y / listItem.getHeight() + getFirstVisiblePosition();
				position = Math.min(position, adapter.getCount() - 1);
			} else {
				position = -1;
			}
		}
		return position;
	}

	@Override
	public void setAdapter(ListAdapter adapter){
		// The typed reference is needed for the drag calls, so any other adapter is rejected
		// before ListView sees it.
		if(!(adapter instanceof HistorySortableListViewRowAdapter)){
			throw new RuntimeException("AdapterはSortableを実装する必要があります");
		}
		this.adapter = (HistorySortableListViewRowAdapter) adapter;
		super.setAdapter(adapter);
	}

	protected void setDivider(){
		// Inflates another layout only to copy its list's divider drawable and height onto this
		// list.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.sub_area_search, null);
		ListView tmpListView = (ListView) layout.findViewById(R.id.listView);
		this.setDivider(tmpListView.getDivider());
		this.setDividerHeight(tmpListView.getDividerHeight());
	}
	/**
	 * Must be set before dragStart; the snapshot is added to this layout and moved inside it.
	 */
	public void setDragViewBase(RelativeLayout v) {

		dragViewBase = v;
	}

	/**
	 * The position must be on screen, since its laid-out child is drawn. The texts are made white
	 * only while drawing the bitmap, so the snapshot shows white text and the row in the list
	 * keeps its colors. The negative topMargin keeps the snapshot above the layout until the first
	 * move places it.
	 */
	public void dragStart(int position, int y) {
		adapter.setHoverPosition(position);
		View relativeLayout = getChildByIndex(adapter.getHoverPosition());
		TextView favoriteHotelNameTextView = (TextView) relativeLayout.findViewById(R.id.favorite_hotelname_text);
		TextView favoriteHotelAddressTextView = (TextView) relativeLayout.findViewById(R.id.favorite_hoteladdress_text);
		final int nameOldLetterColor = favoriteHotelNameTextView.getCurrentTextColor();
		final int addressOldLetterColor = favoriteHotelAddressTextView.getCurrentTextColor();

		favoriteHotelNameTextView.setTextColor(MOVING_TEXT_COLOR);
		favoriteHotelAddressTextView.setTextColor(MOVING_TEXT_COLOR);

		mDragBitmap = Bitmap.createBitmap(relativeLayout.getWidth(), relativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(mDragBitmap);
		relativeLayout.draw(canvas);

		favoriteHotelNameTextView.setTextColor(nameOldLetterColor);
		favoriteHotelAddressTextView.setTextColor(addressOldLetterColor);

		if (dragViewBaseParams == null) {
			dragViewBaseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		dragViewBaseParams.topMargin = -relativeLayout.getHeight();

		ImageView v = new ImageView(getContext());
		v.setBackgroundColor(MOVING_ITEM_BG_COLOR);
		v.setImageBitmap(mDragBitmap);

		// Only one snapshot is kept; a snapshot left from an earlier drag is removed first.
		if (mDragView != null) {
			dragViewBase.removeView(mDragView);
		}
		dragViewBase.addView(v, dragViewBaseParams);
		mDragView = v;
		dragMode = true;
	}


}
