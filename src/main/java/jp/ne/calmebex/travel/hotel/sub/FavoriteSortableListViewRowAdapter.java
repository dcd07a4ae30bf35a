/*
 * Shows favorites as rows with a hotel name, address, image or progress spinner and a sort handle,
 * and runs the row animations through a mode field. changeEditMode moves MODE_LIST to
 * MODE_START_EDIT, or MODE_EDIT to MODE_END_EDIT. getView then animates each handle in or out, and
 * the animation end listener sets MODE_EDIT or MODE_LIST and calls callClass.startLoading.
 * removeAnim keeps the current mode in oldMode, switches to MODE_DELETE and moves the hover
 * position to the row to delete. getView gives that row a delete animation; when it ends, the
 * row's favorite is removed and saved and the kept mode is restored. While a row is dragged,
 * insertDummyRow swaps the hovered item for an empty Favorite placeholder, and resetRows puts it
 * back using rowBackUp.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
 * お気に入りクリップのリストビューアダプタ
 */
public class FavoriteSortableListViewRowAdapter extends ArrayAdapter<Favorite>
        implements SortableListView.SortableAdapter {

	/**
	 * Only MODE_LIST and MODE_EDIT are resting states; the start, end and delete modes last until
	 * an animation end listener in getView sets the next mode.
	 */
	protected static enum Mode {
		MODE_LIST			// リスト表示モード
		,MODE_EDIT			// お気に入りクリップ並び替えモード
		,MODE_START_EDIT	// お気に入りクリップ並び替え開始アニメーションモード
		,MODE_END_EDIT		// お気に入りクリップ並び替え終了アニメーションモード
		,MODE_DELETE		// アニメーションモード（削除時）
	};
	/** モード */
	private Mode mode = Mode.MODE_LIST;
	/** モードの一時退避用 */
	private Mode oldMode = null;

	/** ビューインフレータ */
	private LayoutInflater inflater = null;
	/** 現在表示しているホバー中の行のposition */
	private int hoverPosition;
	/** 現在選択されている行のposition */
	private int selectedPosition;
	/** お気に入り登録の取消時に、登録位置を退避しておくためのクラス */
	private class RowBackUp {
		// 退避したお気に入りアイテム
		public Favorite item = null;
		// 退避した位置
		public int position = -1;
	}
	/** お気に入り登録の取消用オブジェクト */
	private RowBackUp rowBackUp = new RowBackUp();
	/** コール元のクラス */
	private FavoriteFragment callClass;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param list お気に入りリスト
	 * @param callClass コール元のクラス
	 */
	public FavoriteSortableListViewRowAdapter(Context context,
			List<Favorite> list, FavoriteFragment callClass) {
		super(context, R.layout.favorite_row, list);

		setNotifyOnChange(false);		// 再作成を指示されるまで更新しない
		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);	// ビューインフレータ
		this.callClass = callClass;		// コール元クラス(お気に入りクリップフラグメントクラス
		// ホバー位置を未選択状態にする
		resetHoverPosition();
		// 選択位置を未選択状態にする
		resetSelectedPosition();
	}

	/**
	 * お気に入りクリップの並び替えモードの開始／終了を切り替えます。
	 * @return 切り替え後のモード
	 */
	public Mode changeEditMode() {
		// In any other mode, such as during an animation, the call changes nothing and returns the
		// current transition mode.
		if (Mode.MODE_LIST.equals(mode)) {
			startEditMode();
		} else if (Mode.MODE_EDIT.equals(mode)) {
			endEditMode();
		}
		return mode;
	}

	/**
	 * 並び替えモードのゲッターです。
	 * @return 並び替えモード
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 * 並び替えモードのセッターです。
	 * @param mode モード
	 */
	public void setMode(Mode mode) {
		// A redraw is asked for only when the mode really changes; the field is assigned right
		// after, before the list lays out again, so getView sees the new mode.
		if (this.mode != mode) {
			notifyDataSetChanged();
		}
		this.mode = mode;
	}
	/**
	 * 並び変えモードを開始します。
	 */
	public void startEditMode() {
		setMode(Mode.MODE_START_EDIT);
	}
	/**
	 * 並び変えモードを終了します。
	 */
	public void endEditMode() {
		setMode(Mode.MODE_END_EDIT);
	}

	/**
	 * Gives null instead of throwing for an index outside 0..getCount()-1, e.g. -1 or getCount().
	 */
	public String getHotelAddress(int position) {
		String hotelAddress = null;

		if (position >= 0 && getCount() > position) {
			Favorite favorite = getItem(position);
			hotelAddress = favorite.getHotelAddress();
		}

		return hotelAddress;
	}

	/**
	 * Same bounds rule as getHotelAddress: null for any position outside the current rows.
	 */
	public String getHotelName(int position) {
		String hotelName = null;

		if (position >= 0 && getCount() > position) {
			Favorite favorite = getItem(position);
			hotelName = favorite.getHotelName();
		}

		return hotelName;
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#getHoverPosition()
	 */
	public int getHoverPosition() {
		return hoverPosition;
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#getSelectedPosition()
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#setHoverPosition(int)
	 */
	public boolean setHoverPosition(int position) {
		// Redraws and returns true only on a real change; setting the same position again returns
		// false and does not redraw.
		boolean moved = false;
		if (position != hoverPosition) {
			hoverPosition = position;
			notifyDataSetChanged();
			moved = true;
		}

		return moved;
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#setSelectedPosition(int)
	 */
	public boolean setSelectedPosition(int position) {
		boolean selected = false;
		if (position != selectedPosition) {
			selectedPosition = position;
			notifyDataSetChanged();
			selected = true;
		}

		return selected;
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#resetHoverPosition()
	 */
	public void resetHoverPosition() {
		// Integer.MIN_VALUE never equals a row index, so no row matches the hover test in
		// getView's delete branch.
		setHoverPosition(Integer.MIN_VALUE);
	}

	/* (非 Javadoc)
	 * @see SortableListView.SortableAdapter#resetSelectedPosition()
	 */
	public void resetSelectedPosition() {
		setSelectedPosition(Integer.MIN_VALUE);
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = null;
		ViewHolder holder = null;

		// 再使用できない場合
		if (convertView == null) {
			// ローカル変数のビューに新しいビューを生成
			row = inflater.inflate(R.layout.favorite_row, null);

			// 保持情報を生成
			holder = new ViewHolder();
			// Only the name view is cached in the holder; the address, progress bar, image and
			// sort handle are looked up on every call.
			holder.txtString = (TextView)row.findViewById(R.id.favorite_hotelname_text);
			row.setTag(holder);
		} else {
			// 再使用可能ならば再使用
			row = convertView;
			// 本来はここでホルダの更新をするべきよ
			holder = (ViewHolder)row.getTag();
		}

		// 並び替え用イメージ
		View sortImage = row.findViewById(R.id.favorite_sort_image);
		// お気に入り情報
		final Favorite favorite = getItem(position);

		// MODE_LISTモードの場合
		if (Mode.MODE_LIST.equals(mode)) {
			sortImage.setVisibility(View.INVISIBLE);
		} else // MODE_START_EDITモードの場合
		if (Mode.MODE_START_EDIT.equals(mode)) {
			// 並び替え用イメージを表示(アニメーション付き)
			sortImage.setVisibility(View.VISIBLE);
			// 読み込むアニメーションリソースを指定
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_edit_in);
			// AnimationListenerを設定
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				// Every visible row starts its own animation, so this runs once per row: only the
				// first call changes the mode and redraws, but each one calls startLoading.
				@Override
				public void onAnimationEnd(Animation animation) {
					// アニメーション終了後、編集モードに設定変更
					setMode(Mode.MODE_EDIT);
					callClass.startLoading();
				}
			});
			// アニメーションスタート
			sortImage.startAnimation(animation);
		} else // MODE_END_EDITモードの場合
		if (Mode.MODE_END_EDIT.equals(mode)) {
			// 並び替え用イメージを表示(アニメーション付き)
			sortImage.setVisibility(View.VISIBLE);
			// 読み込むアニメーションリソースを指定
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_edit_out);
			// AnimationListenerを設定
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				// As with the start animation, each visible row's handle reaches this, returning
				// the list to MODE_LIST on the first call.
				@Override
				public void onAnimationEnd(Animation animation) {
					// アニメーション終了後、通常モードに戻す。
					setMode(Mode.MODE_LIST);
					callClass.startLoading();
				}
			});
			// アニメーションスタート
			sortImage.startAnimation(animation);
		} else // MODE_EDITモードの場合
		if (Mode.MODE_EDIT.equals(mode)) {
			// ダミーデータの場合
			if (isDummyFavorite(favorite)) {
				// The placeholder row inserted during a drag shows no handle, so it cannot be
				// dragged itself.
				sortImage.setVisibility(View.INVISIBLE);
			} else {
				sortImage.setVisibility(View.VISIBLE);
			}
			sortImage = row.findViewById(R.id.favorite_sort_image);
			// A new listener is set each time the row is bound, capturing this call's position, so
			// a recycled view drags the row it now shows.
			sortImage.setOnTouchListener(new SortImageViewOnTouchListener(position, parent));
		} else // MODE_DELETEモードの場合
		if (Mode.MODE_DELETE.equals(mode)
				&& position == getHoverPosition()) {
			// 削除用アニメーション
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_delete);
			// AnimationListenerを設定
			animation.setAnimationListener(new AnimationListener() {

		        @Override
		        public void onAnimationStart(Animation animation) {
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }

		        // Only the row at the hover position gets this delete animation; all work on the
		        // data waits until it has finished.
		        @Override
		        public void onAnimationEnd(Animation animation) {
					// 削除したことをトーストで通知
					View toastLayout = LayoutInflater.from(getContext()).inflate(R.layout.toast, null);
					TextView text = (TextView) toastLayout.findViewById(R.id.toast_text);
					// The row's own favorite is named and removed: a later delete may have moved the
					// hover position meanwhile.
					text.setText(favorite.getHotelName() + "\n" + "をお気に入りから削除しました。");
					Toast toast = new Toast(getContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(toastLayout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
		        	// getPosition finds where the favorite sits now; remove(int) then saves the
		        	// list through writetFavoriteList and redraws.
		        	remove(getPosition(favorite));
		        	// Restores the mode kept by removeAnim, e.g. MODE_EDIT when a row was deleted
		        	// while sorting; with none kept it falls back to MODE_LIST.
		        	if (oldMode != null) {
		        		setMode(oldMode);
		        		oldMode = null;
		        	} else {
		        		setMode(Mode.MODE_LIST);
		        	}
					callClass.startLoading();
		        }
			});
			// アニメーションの開始
			row.setAnimation(animation);
		}

		// お気に入り情報をビューに設定
    	holder.txtString.setText(favorite.getHotelName());		// ホテル名
    	((TextView)row.findViewById(R.id.favorite_hoteladdress_text)).setText(favorite.getHotelAddress());

    	ProgressBar progress = (ProgressBar)row.findViewWithTag("progress");
		// ホテル画像を設定
    	ImageView hotelImage = (ImageView)row.findViewWithTag("image");
    	// Until the favorite has an image, the progress bar is shown in the image's place.
    	if (favorite.getHotelImage() == null) {
    		progress.setVisibility(View.VISIBLE);
    		hotelImage.setVisibility(View.INVISIBLE);
    	} else {
    		progress.setVisibility(View.INVISIBLE);
    		hotelImage.setVisibility(View.VISIBLE);
    	}
    	hotelImage.setImageDrawable(favorite.getHotelImage());
		// ビューを返却
		return row;
	}

	/**
	 * 行をドラッグ中にダミーの行を挿入します。
	 * @param hoverPos ホバーポジション
	 */
	public void insertDummyRow(int hoverPos) {
		// 以前のダミーを削除
		resetRows();
		// お気に入りのオブジェクトを退避
		rowBackUp.position = getHoverPosition();
		// Backs up the dragged item and its index so resetRows can put it back. remove(Favorite)
		// does not save, so the stored list keeps the item while it is dragged.
		rowBackUp.item = getItem(getHoverPosition());
		// getHoverPosition must be a valid row index here, because getItem reads from it; the
		// placeholder then goes to hoverPos, the row being dragged over.
		remove(rowBackUp.item);
		// ダミーを挿入
		Favorite dummyFavorite = new Favorite();
		// hoverPos may range from 0 to getCount() after the removal; the placeholder marks where
		// the dragged item would drop.
		insert(dummyFavorite, hoverPos);
		notifyDataSetChanged();
	}

	/**
	 * アイテムを取り出します。
	 * @param idx インデックス値
	 */
	public void removeAnim(int idx) {
		// Out-of-range indexes are ignored: with 3 rows, removeAnim(3) and removeAnim(-1) do
		// nothing.
		if (idx >= 0 &&	getCount() > idx) {
			// 以前のモードを退避(削除中の再度の削除では退避済みのモードを残す)
			if (!Mode.MODE_DELETE.equals(mode)) {
				oldMode = mode;
			}
			// 選択されたアイテムを削除
			// セレクタで選択された行にフォーカスを移動しないと、
			// アニメーションが行われないので、
			// 強制的にhoverPositionを変更
			setMode(Mode.MODE_DELETE);
			// Setting the hover after MODE_DELETE is what chooses the row getView animates; the
			// row is not removed until that animation ends.
			setHoverPosition(idx);
		}
	}

	/**
	 * Removes the favorite at idx and saves the whole remaining list through the fragment; an
	 * out-of-range index or a null item neither removes nor saves.
	 */
	public void remove(int idx) {
		if (idx >= 0 &&	getCount() > idx) {
			Favorite favorite = getItem(idx);
			if (favorite != null) {
				// 選択されたアイテムを削除
				remove(favorite);
				// お気に入りクリップ一覧のデータを更新
				callClass.writetFavoriteList();
				// 再描写
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * ダミーのお気に入りを削除して、本来のお気に入りの位置に挿入します。
	 */
	public void resetRows() {
		// Drops placeholder rows first, so the backed-up item goes back to its own index in a list
		// without the placeholder.
		for (int i = 0; i < getCount(); i++) {
			Favorite favorite = getItem(i);
			if (isDummyFavorite(favorite)) {
				remove(favorite);
			}
		}
		// The backup is cleared after reinsertion, so a second call does not insert the same item
		// twice.
		if (rowBackUp.item != null) {
			insert(rowBackUp.item, rowBackUp.position);
			rowBackUp.item = null;
		}
	}
	/**
	 * 本来のお気に入りページに遷移前に呼び出される
	 * @return 現在の並び順のお気に入りリスト
	 */
	public List<Favorite> getItems() {
		// Copies the rows in their displayed order into a new list sized to the current count.
		int count = getCount();
		List<Favorite> items = new ArrayList<Favorite>(count);
		for (int i = 0; i < count; i++) {
			items.add(getItem(i));
		}

		return items;
	}

	/**
	 * 引数が「並び替え中」のダミーアイテムか否かを判定します。
	 * @param favorite お気に入りオブジェクト
	 * @return true:ダミーアイテム, false:ダミーアイテムではない
	 */
	private boolean isDummyFavorite(Favorite favorite) {
		// A row counts as a placeholder only when its hotel number, name and address are all null.
		return (favorite.getHotelNo() == null
				&& favorite.getHotelName() == null
				&& favorite.getHotelAddress() == null);
	}
	/**
	 * コールするもとのクラスを返す
	 * @return コール元のフラグメントクラス
	 */
	public FavoriteFragment getCallClass() {
		return callClass;
	}

	/**
	 * 行のビューを保持するクラスです。
	 *
	 */
	private class ViewHolder {
		/** ホテル名称 */
		TextView txtString;
	}

	/**
	 * 並び替え用リスナです。
	 */
	public class SortImageViewOnTouchListener implements OnTouchListener {
		/** 行のposition **/
		int position;
		/**
		 * The list view passed to getView; onTouch casts it to SortableListView to start the drag.
		 */
		View parent = null;

		/**
		 * コンストラクタ
		 * @param parent 親
		 * @param position 行のポジション
		 */
		public SortImageViewOnTouchListener(int position, View parent) {
			this.parent = parent;
			this.position = position;
		}

		/* (非 Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// EDITモードの時のみ有効とする。
            if (Mode.MODE_EDIT.equals(mode)) {
            	((SortableListView)parent).dragStart(position, (int)motionEvent.getY());
            }
            // The touch is not consumed, so the views below still receive it.
            return false;
		}
	};
}
