/*
 * Lets the user reorder a list of favorites by dragging a row. dragStart draws the pressed row
 * into a bitmap, shows it as an ImageView inside the RelativeLayout given to setDragViewBase, and
 * turns drag mode on. While drag mode is on, onTouchEvent moves that image with the finger,
 * scrolls the list when the finger is near the top or bottom edge, and tells the adapter which row
 * is the current drop target. On release, the dragged item is removed and inserted again at the
 * row under the finger, and the floating image is removed. The adapter then has the list written.
 * setAdapter and setDragViewBase must both be called before dragStart, because it uses the adapter
 * and the base layout.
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

public class SortableListView extends ListView {

    private static final String TAG = SortableListView.class.getSimpleName();
    /**
     * Applied to the row's two text views only while its snapshot is drawn, so only the floating
     * copy shows white text.
     */
    private static final int MOVING_TEXT_COLOR = 0xffffffff;
    /**
     * Black at alpha 128 of 255, placed behind the floating snapshot.
     */
    private static final int MOVING_ITEM_BG_COLOR = Color.argb(128, 0, 0, 0);
    /**
     * Pixels the list is shifted on each move event while the finger is in the outer edge zone
     * (this value) or the inner edge zone (SCROLL_SPEED_SLOW).
     */
    private static final int SCROLL_SPEED_FAST = 25;
    private static final int SCROLL_SPEED_SLOW = 8;

    /**
     * Set only through setAdapter. It holds the hover position (the row being dragged) and the
     * selected position (the drop target).
     */
    private FavoriteSortableListViewRowAdapter adapter;
    /**
     * True from dragStart until the ACTION_UP branch ends; while it is false, every touch goes
     * straight to ListView.
     */
    private boolean dragMode = false;

    /**
     * A non-null mDragView means the floating image is currently added to dragViewBase.
     * dragViewBaseParams is created once in dragStart and reused; its topMargin sets the image's
     * vertical position.
     */
    private Bitmap mDragBitmap = null;
    private ImageView mDragView = null;
    private RelativeLayout dragViewBase = null;
    private RelativeLayout.LayoutParams dragViewBaseParams = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     */
    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle INT
     */
    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * リスト内の要素の取得.
     * @param index INT
     * @return VIEW
     */
    private View getChildByIndex(int index) {
        // getChildAt indexes only the child views on screen, so the adapter position is shifted by
        // the first visible position. For example, position 7 with first visible position 5 gives
        // child 2. A position that is off screen gives null.
        return getChildAt(index - getFirstVisiblePosition());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // true tells the framework the event was consumed here.
        boolean ret = false;

        int y = (int) ev.getY();

        if (!dragMode) {
            // ドラッグモードでない場合
            // スーパークラスのイベントを発生
            ret = super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // ダウン
                    // スーパークラスのイベントを発生
                    ret = super.onTouchEvent(ev);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // 移動
                    int listHeight = getHeight();
                    // With a height of 900: the fast zones are the outer 100 px at the top and
                    // bottom, the slow zones the outer 225 px, and the middle is at 450.
                    int fastZone = listHeight / 9;
                    int slowZone = listHeight / 4;
                    int middle = listHeight / 2;
                    int scrollSpeed = 0;

                    // 長押し後
                    if (ev.getEventTime() - ev.getDownTime() >= 500) {
                        // 表示位置の上
                        if (y < slowZone) {
                            // 一番上
                            if (y < fastZone) {
                                scrollSpeed = -SCROLL_SPEED_FAST;
                            // 二番目
                            } else {
                                scrollSpeed = -SCROLL_SPEED_SLOW;
                            }
                        // 表示位置の下
                        } else if (y > listHeight - slowZone) {
                            // 一番下
                            if (y > listHeight - fastZone) {
                                scrollSpeed = SCROLL_SPEED_FAST;
                            //二番目
                            } else {
                                scrollSpeed = SCROLL_SPEED_SLOW;
                            }
                        }
                    }

                    if (scrollSpeed != 0) {
                        // スクロールの基準を中央とする
                        int pos = pointToPosition(0, middle);
                        if (pos == AdapterView.INVALID_POSITION) {
                            pos =
                                    pointToPosition(0, middle + getDividerHeight() + 64);
                        }
                        View view = getChildByIndex(pos);
                        // 基準となるviewが取得できた場合
                        if (view != null) {
                            int newPos = view.getTop();
                            // スクロール
                            setSelectionFromTop(pos, newPos - scrollSpeed);
                        }
                    }
                    // The image is moved only while it exists; otherwise the move is passed to
                    // ListView as a normal touch.
                    if (mDragView != null) {
                        if (mDragView.getHeight() < 0) {
                            mDragView.setVisibility(View.INVISIBLE);
                        } else {
                            mDragView.setVisibility(View.VISIBLE);
                            mDragView.setBackgroundColor(MOVING_ITEM_BG_COLOR);
                        }

                        // Keeps the image's centre under the finger but inside the list. Example:
                        // list height 800, image height 100, getTop 0, y 780 gives 780 - 50 + 100
                        // = 830, which is at least 800, so topMargin becomes 700 and the image's
                        // bottom sits at the list's bottom.
                        if (
                                getHeight()
                                        <= getTop() + y - mDragView.getHeight() / 2 + mDragView.getHeight()) {
                            /** 下限まで引っ張った時の対応 */
                            dragViewBaseParams.topMargin = getHeight() - mDragView.getHeight();
                        } else if (getTop() + y - mDragView.getHeight() / 2 < 0) {
                            /** 上限まで引っ張った時の対応 */
                            dragViewBaseParams.topMargin = 0;
                        } else {
                            dragViewBaseParams.topMargin
                                    = getTop() + (int) ev.getY() - mDragView.getHeight() / 2;
                        }
                        dragViewBase.updateViewLayout(mDragView, dragViewBaseParams);

                        // The adapter's setSelectedPosition is documented to return true only when
                        // the target changes, so the dummy row is inserted only then. A -1 from
                        // pointToIndex means the finger is outside the list: above it maps to row
                        // 0, below it to the last row.
                        int newPosition = pointToIndex(0, (int) ev.getY());
                        if (adapter.setSelectedPosition(newPosition)) {
                            if (newPosition >= 0) {
                                /** 更新対象 */
                                adapter.insertDummyRow(newPosition);
                            } else {
                                if (y <= 0) {
                                    /* リストの上にカーソルがある場合先頭を更新対象とします */
                                    adapter.insertDummyRow(0);
                                } else {
                                    /* リストの下にカーソルがある場合一番最後を更新対象とします */
                                    adapter.insertDummyRow(adapter.getCount() - 1);
                                }
                            }
                        }
                        // Consuming the move keeps ListView from also scrolling or selecting.
                        ret = true;

                    } else {
                        ret = super.onTouchEvent(ev);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // アップ
                    adapter.resetRows();
                    // When the finger is released outside the list, y = 1 picks the top row and
                    // getHeight() - 1 picks the bottom row.
                    int listPosition = pointToIndex(0, (int) ev.getY());
                    if (listPosition < 0) {
                        if (y <= 0) {
                            /* リストの上にカーソルがある場合先頭を更新対象とします */
                            listPosition = pointToIndex(0, 1);
                        } else {
                            /* リストの下にカーソルがある場合一番最後を更新対象とします */
                            listPosition = pointToIndex(0, getHeight() - 1);
                        }
                    }
                    int hoverPosition = adapter.getHoverPosition();
                    // The item moves only when both positions are valid and differ; a negative
                    // hover position leaves the order as it is.
                    if (hoverPosition != listPosition
                            && hoverPosition >= 0 && listPosition >= 0) {
                        Favorite removed
                            = adapter.getItem(adapter.getHoverPosition());
                        // Remove and then insert uses the index from before the removal. Moving
                        // from 2 to 5: after removal the old item 5 shifts to 4, and the dragged
                        // item is inserted at 5, directly after it.
                        adapter.remove(removed);
                        adapter.insert(removed, listPosition);
                    }
                    // The view is removed and both references are dropped, so the next dragStart
                    // builds a fresh image.
                    if (mDragView != null) {
                        dragViewBase.removeView(mDragView);
                        mDragView = null;
                        mDragBitmap = null;
                    }
                    adapter.resetHoverPosition();
                    adapter.resetSelectedPosition();
                    // Called on every release, whether or not an item moved.
                    adapter.getCallClass().writetFavoriteList();
                    // Touches go back to plain ListView handling until the next dragStart.
                    dragMode = false;
                    ret = true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (dragMode) {
                        // A cancel is replayed as ACTION_UP at (-1, -1) with no hover row, so the
                        // same release path puts the row back, removes the floating view and saves
                        // the list without moving anything.
                        adapter.resetHoverPosition();
                        // obtain gives a separate event, so changing its action and location
                        // leaves the incoming ev unchanged.
                        MotionEvent tmpEvent =
                                MotionEvent.obtain(ev);
                        tmpEvent.setAction(MotionEvent.ACTION_UP);
                        tmpEvent.setLocation(-1, -1);
                        onTouchEvent(tmpEvent);
                    } else {
                        adapter.resetHoverPosition();
                        adapter.resetSelectedPosition();
                        adapter.resetRows();
                    }
                    ret = true;
                    break;
                }
                default: {
                    // Any other action value, such as a second pointer going down, is logged and
                    // passed to ListView.
                    AppLog.error(TAG, "Unknown event action=" + ev.getAction());
                    ret = super.onTouchEvent(ev);
                }
            }
        }
        return ret;
    }

    /**
     * 座標からインデックスへの変換.
     * @param x INT
     * @param y INT
     * @return INT
     */
    private int pointToIndex(int x, int y) {
        // Like pointToPosition, but a point between rows inside the list is mapped using the
        // first visible row's height and capped at the last item. Example: y = 250, 100 px rows,
        // first visible 3 gives 5. Returns -1 for an empty adapter or a point outside.
        int listPosition;
        // With no items there is nothing to measure, so -1 is returned at once.
        if (adapter.getCount() <= 0) {
            listPosition = -1;
        } else {
            listPosition = pointToPosition(x, y);
            if (listPosition < 0) {
                // The point is in the list's own coordinates, so it is tested against its own
                // bounds.
                Rect rect = new Rect(0, 0, getWidth(), getHeight());
                // A point inside the bounds that pointToPosition did not match, such as a divider
                // or the empty space below the last row, is estimated below.
                if (rect.contains(x, y)) {
                    View view = getChildByIndex(getFirstVisiblePosition());
                    // The height comes from the first visible child alone, so every row is treated
                    // as that tall, and the count starts at the first visible position whatever
                    // that row's scroll offset.
                    listPosition = y / view.getHeight() + getFirstVisiblePosition();
                    listPosition = Math.min(listPosition, adapter.getCount() - 1);
                } else {
                    listPosition = -1;
                }
            }
        }
        return listPosition;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type, null included, is refused before ListView sees it, so the drag
        // code can always call the hover, selection and dummy-row methods.
        if (!(adapter instanceof FavoriteSortableListViewRowAdapter)) {
            throw new RuntimeException("AdapterはSortableを実装する必要があります");
        }
        this.adapter = (FavoriteSortableListViewRowAdapter) adapter;
        super.setAdapter(adapter);
    }

    /**
     * Listのdivierの設定.
     */
    protected void setDivider() {
        // The sub_area_search layout is inflated only to read its listView's divider drawable and
        // divider height, which are copied to this list; the inflated views are never attached.
        View group = ((LayoutInflater) this.getContext()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.sub_area_search, null);
        // レイアウトを読み込む
        ListView tmpListView = (ListView) group.findViewById(R.id.listView);

        // 画像をDividerに設定する
        this.setDivider(tmpListView.getDivider());
        this.setDividerHeight(tmpListView.getDividerHeight());
    }

    /**
     * 移動のベースViewの設定.
     * @param layout RelativeLayout
     */
    public void setDragViewBase(RelativeLayout layout) {
        // During a move, topMargin is computed as the list's getTop() plus the finger's y, so
        // margins are in the coordinates of the list's parent.
        this.dragViewBase = layout;
    }

    /**
     * ドラッグの開始処理.
     * @param hoverPosition ドラッグを開始する位置
     * @param y 未使用
     */
    public void dragStart(int hoverPosition, int y) {
        // The hover position is recorded first; the row is then looked up among the visible
        // children, so it must be on screen.
        adapter.setHoverPosition(hoverPosition);
        View child = getChildByIndex(adapter.getHoverPosition());
        TextView hotelName
            = (TextView) child.findViewById(R.id.favorite_hotelname_text);
        TextView hotelAddress
            = (TextView) child.findViewById(R.id.favorite_hoteladdress_text);
        // The original text colors are saved, white is forced while the row draws itself, and the
        // colors are restored afterwards, so the list row itself does not change.
        int nameColor = hotelName.getCurrentTextColor();
        int addressColor = hotelAddress.getCurrentTextColor();
        hotelName.setTextColor(MOVING_TEXT_COLOR);
        hotelAddress.setTextColor(MOVING_TEXT_COLOR);
        // A full-colour bitmap the size of the row receives the row's drawing through the canvas.
        mDragBitmap = Bitmap.createBitmap(
                child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(mDragBitmap);
        child.draw(c);
        hotelName.setTextColor(nameColor);
        hotelAddress.setTextColor(addressColor);
        if (dragViewBaseParams == null) {
            dragViewBaseParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // The image starts one row height above the base's top; the first move event then places
        // it under the finger.
        dragViewBaseParams.topMargin = -child.getHeight();
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(MOVING_ITEM_BG_COLOR);
        imageView.setImageBitmap(mDragBitmap);
        // Any earlier floating image is removed first, so only one is present.
        if (mDragView != null) {
            dragViewBase.removeView(mDragView);
        }
        dragViewBase.addView(imageView, dragViewBaseParams);
        mDragView = imageView;
        dragMode = true;
    }

    /**
     * インタフェース.
     */
    public interface SortableAdapter {
        /**
         * 選択位置の設定.
         * @param position 設定位置
         * @return 既に設定されている場合false、それ以外の場合にtrue
         */
        boolean setSelectedPosition(int position);

        /**
         * 選択位置のリセット.
         */
        void resetSelectedPosition();

        /**
         * 選択位置の取得.
         * @return 取得位置
         */
        int getSelectedPosition();

        /**
         * ホバー位置の設定.
         * @param position 設定位置
         * @return 既に設定されている場合false、それ以外の場合にtrue
         */
        boolean setHoverPosition(int position);

        /**
         * ホバー位置のリセット.
         */
        void resetHoverPosition();

        /**
         * ホバー位置の取得.
         * @return 取得位置
         */
        int getHoverPosition();
    }
}
