/*
 * Scrolls its first child in both directions by drag and fling, keeping the position within the
 * child's measured size. onMeasure measures the child without limits to get childWidth and
 * childHeight, and onLayout records this view's own width and height and then reapplies the
 * current scroll. The position is tracked in mScrollX and mScrollY. Every move except
 * scrollToForce goes through scrollTo, which clamps the position and centres a child smaller than
 * the view. Once a gesture passes the touch slop it is taken from the children and moves by finger
 * deltas; on release a Scroller fling starts, and computeScroll applies its positions on each
 * frame.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * スクロールはこのクラスでのみ実施するLayout。
 *
 * スクロールするViewはこのクラスの子要素となる（GridView等）
 */
public class AnyScrollView extends FrameLayout {
	private float lastMotionX = 0f;
	private float lastMotionY = 0f;

	public AnyScrollView(Context context) {
		super(context);
		this.scroller = new Scroller(context);
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public AnyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.scroller = new Scroller(context);
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	Scroller scroller = null;
	int mScrollX = 0;
	int mScrollY = 0;

	/**
	 * childWidth, childHeight, width and height stay -1 until the first measure and layout pass.
	 */
	public int childWidth = -1;

	public int childHeight = -1;

	public int width = -1;

	public int height = -1;

	private boolean mIsBeingDragged = false;

	private int touchSlop;

	/**
	 * Starts a 1000 ms Scroller run from the tracked position; scrollBy then jumps to the target,
	 * and later computeScroll calls apply the Scroller's interpolated positions.
	 */
	public final void smoothScrollBy(int dx, int dy) {

		getScrollX();

		scroller.startScroll(mScrollX, mScrollY, dx, dy, 1000);
		invalidate();

		scrollBy(dx, dy);
	}

	/**
	 * Turns an absolute target into a delta from the tracked position.
	 */
	public final void smoothScrollTo(int x, int y) {
		smoothScrollBy(x - mScrollX, y - mScrollY);
	}

	@Override
	public void scrollBy(int x, int y) {
		mScrollX += x;
		mScrollY += y;
		scrollTo(mScrollX, mScrollY);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Clamps first to zero, then to the far edge, and the centring below overrides both when
		// the child is smaller than the view.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > childWidth - width) {
			x = childWidth - width;
		}
		if (y > childHeight - height) {
			y = childHeight - height;
		}
		// 縮小時の考慮追加
		if (childWidth < width) {
			// Example: a childWidth of 200 in a width of 300 gives x = -50, which shifts the child
			// right by 50 so that it sits centred.
			x = (childWidth - width)/2;
		}
		if (childHeight < height) {
			y = (childHeight - height)/2;
		}

		mScrollX = x;
		mScrollY = y;
		super.scrollTo(x, y);
	}

	/**
	 * Sets the position exactly as given, with no clamping or centring.
	 */
	public void scrollToForce(int x, int y) {
		mScrollX = x;
		mScrollY = y;
		super.scrollTo(x, y);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the scroll or fling has finished, which ends this
		// loop.
		if (scroller != null && scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();

			mScrollX = x;
			mScrollY = y;

			scrollTo(mScrollX, mScrollY);

			// Requests another frame so that computeScroll runs again until the Scroller finishes.
			postInvalidate(); // だいじ
		}
	}

	protected View getChild() {
		return getChildAt(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View view = getChild();
		if (view != null) {
			// UNSPECIFIED with size 0 lets the child take its full desired size, which becomes the
			// scrollable extent.
			view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			childWidth = view.getMeasuredWidth();
			childHeight = view.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		width = right - left;
		height = bottom - top;
		super.onLayout(changed, left, top, right, bottom);
		// Reapplies the position so it is clamped against the new size.
		scrollTo(mScrollX, mScrollY);
	}

	protected boolean canScroll() {
		// Scrolling is possible only when the child is larger than the view in at least one
		// direction.
		return childWidth > width || childHeight > height;
	}

	private VelocityTracker velocityTracker;

	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		/*
		 * Shortcut the most recurring case: the user is in the dragging state
		 * and he is moving his finger. We want to intercept this motion.
		 */
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			if (mIsBeingDragged) {
				return true;
			}
		}

		// 一画面に収まるViewならスクロールしない。
		if (!this.canScroll()) {
			// Clears any drag left over from before the content fitted the view.
			this.mIsBeingDragged = false;
			return false;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// Always onTouchEvent ACTION_DOWN first
			final int xDiff = (int) Math.abs(x - lastMotionX);
			final int yDiff = (int) Math.abs(y - lastMotionY);
			// Example: with a touch slop of 8 px, a 10 px horizontal move starts a drag, and from
			// then on the gesture is taken from the children.
			if (yDiff > touchSlop || xDiff > touchSlop) {
				mIsBeingDragged = true;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			lastMotionX = x;
			lastMotionY = y;

			// A touch that lands during a running fling is claimed at once.
			mIsBeingDragged = !scroller.isFinished();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release the drag
			mIsBeingDragged = false;
			break;
		}

		return this.mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Down events that touch a screen edge are not handled.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			return false;
		}

		// 一画面に収まるViewならスクロールしない。
		if (!this.canScroll()) {
			return false;
		}

		// The tracker is created on first use and recycled on ACTION_UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			/*
			 * If being flinged and user touches, stop the fling. isFinished
			 * will be false if being flinged.
			 */
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			// Remember where the motion event started
			lastMotionX = x;
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is the previous position minus the current one, so moving the finger left
			// gives a positive value and scrolls toward the right of the child.
			int deltaX = (int) (lastMotionX - x);
			int deltaY = (int) (lastMotionY - y);
			lastMotionX = x;
			lastMotionY = y;

			// 移動量が正しいかのチェック
			{
				int scrollByX = 0;
				int scrollByY = 0;

				// A backward move is applied only when the offset is above zero, and scrollTo's
				// clamp stops it at zero.
				if (deltaX < 0) {
					if (this.mScrollX > 0) {
						scrollByX = Math.min(deltaX, this.mScrollX);
					}
				} else {
					int rightEdge = this.width;
					int availableToX = this.childWidth - this.mScrollX - rightEdge;
					if (availableToX > 0) {
						// Example: childWidth 1000, width 400 and mScrollX 550 leave 50 px
						// available, so a delta of 80 is cut to 50.
						scrollByX = Math.min(availableToX, deltaX);
					}
				}

				if (deltaY < 0) {
					if (this.mScrollY > 0) {
						scrollByY = Math.min(deltaY, this.mScrollY);
					}
				} else {
					// 下方向に
					int bottomEdge = this.height;
					int availableToY = this.childHeight - this.mScrollY - bottomEdge;
					if (availableToY > 0) {
						scrollByY = Math.min(availableToY, deltaY);
					}
				}
				scrollBy(scrollByX, scrollByY);
			}
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker tracker = velocityTracker;

			// Velocity is measured in pixels per second.
			tracker.computeCurrentVelocity(1000);

			int intialVelocityX = (int) tracker.getXVelocity();
			int intialVelocityY = (int) tracker.getYVelocity();

			getScrollX();

			// Velocities are negated because content scrolls opposite to the finger; the fling
			// bounds match scrollTo's clamp range.
			scroller.fling(mScrollX, mScrollY, -intialVelocityX, -intialVelocityY, 0, childWidth - width, 0, childHeight
					- height);
			invalidate();

			// Recycling here means the next gesture obtains a fresh tracker.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		// Every event is consumed while the content is scrollable.
		return true;
	}

	/**
	 * Stops a fling or smooth scroll at its current position.
	 */
	public void abortScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

}
