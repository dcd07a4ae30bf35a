package jp.ne.calmebex.travel.hotel.act3;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.model.PictureInfo;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.ReviewImageDrawableResponseHandler;

/**
 *
 * 概要：口コミ画像表示画面
 *
 */
public class ReviewImageActivity extends Activity implements HTTPRequestor.Listener {
	/**
	 * request unload image
	 */
	private static final int C_GET_MAX = 2;

	/**
	 * intent extra key of the picture info list
	 */
	public static final String EXTRA_KEY_REVIEW_INFO = ReviewImageActivity.class
			.getName();

	private static final String LOG_PREFIX = ReviewImageActivity.class
			.getSimpleName();

	/**
	 * view animator
	 */
	private ViewAnimator viewAnimator = null;

	/**
	 * view width
	 */
	private int viewWidth = 0;

	/**
	 * view height
	 */
	private int viewHeight = 0;

	/**
	 * Space kept free for the menu: taken from the image frame's height in portrait and from its
	 * width in landscape.
	 */
	private int menuHeight = 0;
	private int menuWidth = 0;

	/**
	 * image data item list
	 */
	private List<ImageItem> itemList = new ArrayList<ImageItem>();

	/**
	 * animation image list
	 */
	private List<Integer> imageList = new ArrayList<Integer>();

	/**
	 * request image
	 */
	private HTTPRequestor requestor = new HTTPRequestor(this);

	/**
	 * ResponseHandler
	 */
	private ReviewImageDrawableResponseHandler drawableResponseHandler = null;

	/**
	 * Listener
	 */
	private GestureListener gestureListener = null;

	/**
	 * Animation Settings.
	 */
	private Animation slideFromLeft = null; // 左スライドイン(戻る)
	private Animation slideFromRight = null; // 右スライドイン(進む)
	private Animation slideToLeft = null; // 左スライドアウト(進む)
	private Animation slideToRight = null; // 右スライドアウト(戻る)

	/**
	 * image loading flag
	 */
	private boolean isImageLoading = false;

	/**
	 * current display view page(start 1.2....)
	 */
	private int curDispPage = 1;

	/**
	 * Index positioned in the display view.(start 0.1....)
	 */
	private int curViewIndex = 0;

	/**
	 * Index of the image being loaded.
	 */
	private int _itemIndex = -1;

	/**
	 * index When image loading has been completed.
	 */
	private int _reflashIndex = -1;

	/**
	 * flag for retrieving next image or previous image
	 */
	private boolean isGetNext = true;

	/**
	 * is change image
	 */
	private boolean isAnimation = false;

	/**
	 * Margin on all four sides of each page image, in pixels.
	 */
	private int marginSize = 0;

	/**
	 * AnimationListener
	 */
	private Animation.AnimationListener animListener = new Animation.AnimationListener() {

		/**
		 * Callback method to be invoked when the animation first starts.
		 *
		 * @param animation
		 *            current animation
		 */
		@Override
		public void onAnimationStart(Animation animation) {
			// スライドアニメメーションが停止しないと、スクロースできないようにしている。
			isAnimation = true;
		}

		/**
		 * Callback method to be invoked when the animation times one of one
		 * iteration.
		 *
		 * @param animation
		 *            current animation
		 */
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Callback method to be invoked when the animation completes (the
		 * animation has ended and the animation is not set to repeat.
		 *
		 * @param animation
		 *            current animation
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			// Flings are ignored from the start of an outgoing slide until it ends.
			isAnimation = false;
		}
	};

	/**
	 * when activity start, this method is called.
	 *
	 * @param bundle
	 *            The data back to stored
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.act3_review_image);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		final float tmpDensity = dm.density;
		// 50 dp in pixels; at density 1.5 this is 75.
		marginSize = (int) (50 * tmpDensity);

		slideFromLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_left_img);
		slideFromRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_right_img);
		slideToLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_to_left_img);
		// Only the two outgoing animations carry the listener, so isAnimation spans the outgoing
		// slide.
		slideToLeft.setAnimationListener(animListener);
		slideToRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_to_right_img);
		slideToRight.setAnimationListener(animListener);

		gestureListener = new GestureListener();

		// setup gesture listener
		viewAnimator = (ViewAnimator) findViewById(R.id.photo_gallery);
		viewAnimator.setOnTouchListener(new View.OnTouchListener() {
			private GestureDetector gesture = new GestureDetector(
					gestureListener);

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// update view animation event
				return gesture.onTouchEvent(e);
			}
		});

		Display display = this.getWindowManager().getDefaultDisplay();
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();

		// The handler is built for the current display size and is rebuilt when that size changes.
		drawableResponseHandler = new ReviewImageDrawableResponseHandler(
				viewWidth, viewHeight);

		// get picture info from intent
		Object object = LocalExtraBroker
				.get(getIntent(), EXTRA_KEY_REVIEW_INFO);
		if (object instanceof List) {
			List<?> list = (List<?>) object;

			PictureInfo detail = null;
			// Each URL becomes its own page, carrying its PictureInfo's caption and provider; a
			// PictureInfo with no URLs adds no page.
			for (Object obj : list) {
				detail = (PictureInfo) obj;

				// set image url and text
				if (detail.getImageUrls().size() != 0) {
					for (String imageUrl : detail.getImageUrls()) {
						ImageItem item = new ImageItem();
						item.url = imageUrl;
						item.caption = detail.getCaption();
						item.provider = detail.getProvider();

						itemList.add(item);
					}
				}
			}
		}

		// create dummy data each View.
		for (int index = 0; index < (C_GET_MAX * 3); index++) {
			// One slot per animator child (C_GET_MAX*3 = 6). A slot holds the item index whose
			// image is loaded into that child, or -1 while it is not loaded.
			imageList.add(-1);
		}

		// create initialize View(Display if visible, Another View create only)
		setAnimatorViewGroup(curDispPage, true);

		// get menu size
		final DisplayMetrics METRICS = new DisplayMetrics();
		// ディスプレイサイズ取得
		getWindowManager().getDefaultDisplay().getMetrics(METRICS);
		// setting popup menu
		menuHeight = (int) (50 * METRICS.density);
		menuWidth = (int) (70 * METRICS.density);
	}

	/**
	 * add view group to view animator
	 *
	 * @param startIndex
	 *            add view position(index)
	 * @param isNext
	 *            add next views flag
	 */
	private void setAnimatorViewGroup(int startIndex, boolean isNext) {
		// Forward mode appends pages for items startIndex-1, startIndex, and so on. Backward mode
		// inserts items startIndex-1, startIndex-2, and so on at the front. Any surplus beyond 6
		// children is then trimmed from the far end.
		int index = 0;
		boolean addFlag = false;

		for (index = 0; index < (C_GET_MAX * 3); index++) {
			// Stop once there are no more items than children, once 8 children (C_GET_MAX*4)
			// exist, or once startIndex is past the last item.
			if ((itemList.size() <= viewAnimator.getChildCount())
					|| itemList.size() < viewAnimator
							.getChildCount() || (C_GET_MAX * 4) <= viewAnimator
							.getChildCount() || startIndex > itemList.size()) {
				break;
			}

			if (isNext) {
				if ((startIndex - 1 + index) < itemList.size()) {
					viewAnimator.addView(getView(startIndex - 1 + index, null, null));
				}
				addFlag=true;
			} else {
				// Each front insert moves the shown child one place right, so curViewIndex follows
				// it; inserts stop once it passes C_GET_MAX.
				if(curViewIndex>C_GET_MAX){
					break;
				}
				viewAnimator.addView(getView(startIndex - 1 - index, null, null),
						0);
				curViewIndex++;
				addFlag=true;
			}
		}

		// create nextList or prevList
		if (addFlag) {
			// A request in flight names a slot that moves now, so it is dropped; the caller's
			// startLoading requests again.
			requestor.cancel();
			isImageLoading = false;
			// Shift the slot list so that slots keep lining up with children after the trim below.
			if (isNext) {
				imageList = createNextList();
			} else {
				imageList = createPrevList();
			}
		}

		// not initialize view, delete top and bottom view
		if ((C_GET_MAX * 3) < viewAnimator.getChildCount()) {
			// Example: on reaching page 5, children hold items 0..7. The first two are removed,
			// leaving items 2..7, and curViewIndex goes from 4 to 2, still showing item 4.
			int deleteIndex = 0;

			for (index = 0; index < C_GET_MAX; index++) {
				if (!isNext) {
					deleteIndex = viewAnimator.getChildCount() - 1;
				}
				viewAnimator.removeViewAt(deleteIndex);
				if (isNext) {
					curViewIndex--;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Display display = this.getWindowManager().getDefaultDisplay();

		// if change same size, nop
		if ((viewWidth == display.getWidth())
				&& (viewHeight == display.getHeight())) {
			// The screen size is unchanged, so the existing image sizes still fit.
			return;
		}

		// stop image loading
		requestor.cancel();
		// The cancelled request is dropped; startLoading below re-requests the first unloaded
		// slot.
		isImageLoading = false;

		// cancel animation
		isAnimation = false;

		viewWidth = display.getWidth();
		viewHeight = display.getHeight();

		// reload image responseHandler
		drawableResponseHandler = new ReviewImageDrawableResponseHandler(
				viewWidth, viewHeight);

		// for all reload view, correct image size and set to imageView
		for (int index = 0; index < viewAnimator.getChildCount(); index++) {
			View parentView = viewAnimator.getChildAt(index);
			// Every page layout must contain a view tagged "image".
			ImageView child = (ImageView) parentView.findViewWithTag("image");
			setResizeImageView(parentView, child, child.getDrawable());
		}

		// request image
		startLoading(isImageLoading);
	}

	/**
	 * on resume screen
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();

		isImageLoading = false;
		isAnimation = false;

		// Only one request is tracked, through _itemIndex and _reflashIndex, so a second one must
		// not start while one is active.
		if (!requestor.isActive()) {
			startLoading(isImageLoading);
		}
	}

	/**
	 * on stop screen
	 *
	 */
	@Override
	protected void onStop() {
		// Cancelling here drops any pending result; onResume restarts from the first unloaded
		// slot.
		super.onStop();

		// stop request
		requestor.cancel();
		isAnimation = false;

		// loading flag 0
		isImageLoading = false;
	}

	@Override
	public void onSucceed(HTTPRequestor requestor, URI uri, Object result) {
		// The item is dropped and later items shift down by one, so the next scan requests the
		// following item at the same index.
		if (result == null) {
			// not fetch image. delete image
			AppLog.error("Unresolved error", ":result not image(", uri, ")");
			itemList.remove(_itemIndex);
			isImageLoading = false;
			startLoading(false);
		} else {
			// The slot is recorded before the next scan, which derives the next item index from
			// this slot's value.
			Drawable drawable = (Drawable) result;
			// load completion event
			imageList.set(_reflashIndex, _itemIndex);
			reflashImage(_reflashIndex, _itemIndex, drawable);
			isImageLoading = false;
			startLoading(isImageLoading);
		}
	}

	@Override
	public void onFailed(HTTPRequestor requestor, URI uri, Throwable t) {
		AppLog.error("Unresolved error", " ", uri, t);
		CommonAlert.toastThrowable(this, t);

		// load error delete image
		itemList.remove(_itemIndex);
		isImageLoading = false;
		// As with a null result, removing the item makes the retry pick up the following item.
		startLoading(false);
	}

	/**
	 * image data item
	 */
	private class ImageItem {
		/** image URL */
		private String url = null;
		/** caption */
		private String caption = null;
		/** provider */
		private String provider = null;

	}

	/**
	 * synthesis the next image list.
	 *
	 * @return next image list.
	 */
	private List<Integer> createNextList() {
		// Shift left by C_GET_MAX: [0,1,2,3,4,5] becomes [2,3,4,5,-1,-1].
		List<Integer> nextList = new ArrayList<Integer>();
		for (int index = 0; index < (C_GET_MAX * 3); index++) {
			if ((index + C_GET_MAX) < imageList.size()) {
				nextList.add(imageList.get(index + C_GET_MAX));
			} else {
				nextList.add(-1);
			}
		}

		return nextList;
	}

	/**
	 * synthesis the previous image list.
	 *
	 * @return previous image list.
	 */
	private List<Integer> createPrevList() {
		// Shift right by C_GET_MAX: [2,3,4,5,6,7] becomes [-1,-1,2,3,4,5].
		List<Integer> prevList = new ArrayList<Integer>();
		for (int index = 0; index < imageList.size(); index++) {
			if (index < C_GET_MAX) {
				prevList.add(-1);
			} else {
				prevList.add(imageList.get(index - C_GET_MAX));
			}
		}

		return prevList;
	}

	/**
	 * get view
	 *
	 * @param index
	 *            select index
	 * @param file
	 *            display image
	 * @param v
	 *            reflash or create view
	 * @return setting view
	 */
	private View getView(int index, Drawable file, View v) {
		// With v given, that view is refilled instead of a new page being inflated.
		View view = (v == null) ? getLayoutInflater().inflate(
				R.layout.act3_review_image_page, null) : v;

		// get display view data
		ProgressBar progress = (ProgressBar) view.findViewWithTag("progress");
		ImageView image = (ImageView) view.findViewWithTag("image");
		TextView owner = (TextView) view.findViewWithTag("owner");
		TextView provider = (TextView) view.findViewWithTag("provider");

		// set current display view data
		ImageItem item = itemList.get(index);

		// set text
		if (item.caption == null || item.caption.length() == 0) {
			owner.setText("");
		} else {
			owner.setText(item.caption);
		}

		if (null == item.provider || 0 == item.provider.length())
		{
			provider.setText("");
		} else {
			provider.setText(item.provider);
		}

		// some file is not completed to load
		if ((file == null) && (image.getDrawable() == null)) {
			// not loading, display progress.
			progress.setVisibility(View.VISIBLE);
			// not load image. hidden owner and provider view
			view.findViewById(R.id.bottom_text).setVisibility(View.INVISIBLE);


		} else {
			// image load completion. progress hidden,create Drawable
			progress.setVisibility(View.INVISIBLE);
			// Either a new image was passed in or one is already set; a set image is resized again
			// for the current frame.
			image.setVisibility(View.VISIBLE);
			view.findViewById(R.id.bottom_text).setVisibility(View.VISIBLE);

			// set after image to viewAnimator
			if (file == null){
				setResizeImageView(view, image, image.getDrawable());
			} else {
				setResizeImageView(view, image, file);
			}
		}

		return view;
	}

	/**
	 * load complete. set image
	 *
	 * @param indexBefore
	 *            image list index
	 * @param indexAfter
	 *            item index
	 * @param file
	 *            display image
	 */
	private void reflashImage(int indexBefore, int indexAfter, Drawable file) {
		// load complete. add Drawable to View
		View view = viewAnimator.getChildAt(indexBefore);
		// indexBefore is both the child index and the slot index; indexAfter is the item index.
		getView(indexAfter, file, view);
	}

	/**
	 * image loading.
	 *
	 * @param isImageLoading
	 *            image loading flag
	 */
	private void startLoading(boolean isImageLoading) {

		// The parameter shadows the field of the same name; callers pass either that field or
		// false.
		if (isImageLoading) {
			// returns when is image loading
			return;
		}

		int loadCount = -1;
		int optionIndexBefore = -1;

		// previous image load count values.
		int prevCount = -1;
		// Forward: find the first unloaded slot; its item is one past the previous slot's item.
		// [2,3,-1,...] requests item 4 into slot 2; if slot 0 is empty, item 0 is requested.
		if (isGetNext) {
			for (int index = 0; index < imageList.size(); index++) {
				// not loaded slot found
				if (imageList.get(index) == -1) {
					optionIndexBefore = index;
					loadCount = prevCount + 1;
					break;
				}

				// set value, for next loop
				prevCount = imageList.get(index);
			}

		} else {
			// Backward: find the last unloaded slot before a loaded one; its item is one before the
			// next slot's item. [-1,-1,2,...] requests item 1 into slot 1.
			for (int index = imageList.size() - 1; index >= 0; index--) {
				// not loaded slot found (unloaded slots after the last loaded one are passed over)
				if (imageList.get(index) == -1 && prevCount != -1) {
					optionIndexBefore = index;
					loadCount = prevCount - 1;
					break;
				}
				// set value, for next loop
				prevCount = imageList.get(index);
			}
		}

		// If no slot is empty, or the derived index is outside itemList, nothing is requested.
		if ((loadCount < 0) || (loadCount >= itemList.size())) {
			// loadCount = -1 : no display not loading data view exists
			return;
		} else {
			_itemIndex = loadCount;
			_reflashIndex = optionIndexBefore;

			// get load data
			ImageItem item = itemList.get(loadCount);
			AppLog.debug(LOG_PREFIX, " request:", item.url);
			// The result arrives in onSucceed or onFailed, which chain the next request; until
			// then the flag holds further requests off.
			this.isImageLoading = true;
			requestor.get(item.url, drawableResponseHandler);
		}
	}

	/**
	 * image load to correct size.
	 *
	 * @param pView
	 *            parent view(correct view size)
	 * @param v
	 *            contents view
	 * @param file
	 *            display image
	 */
	private void setResizeImageView(View pView, View v, Drawable file) {

		if (file == null) {
			// no Drawable, stop flow
			return;
		}

		((ImageView) v).setImageDrawable(file);

		// image height
		double pictHeight = 0;
		// image width
		double pictWidth = 0;
		// contents height
		double frameHeight = 0;
		// contents width
		double frameWidth = 0;
		// correct height
		double photoHeight = 0;
		// correct width
		double photoWidth = 0;

		// These heights are 0 until the views have been laid out.
		int headerHeight = findViewById(R.id.image_header).getHeight();

		int textHeight = pView.findViewById(R.id.owner_text).getHeight();
		int providerHeight = pView.findViewById(R.id.provider_text).getHeight();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦
			frameWidth = viewWidth;
			headerHeight += (textHeight + providerHeight + menuHeight);
		} else {
			// 横
			frameWidth = viewWidth - menuWidth;
			headerHeight += (textHeight + providerHeight);
		}
		// Example: in portrait with a 1280 px display and a header that nets 200 px, the frame is
		// 1080 px high.
		frameHeight = viewHeight - headerHeight;

		// image height
		pictHeight = file.getIntrinsicHeight();
		// image width
		pictWidth = file.getIntrinsicWidth();
		// get change ratio. contents/image
		double changeRatioWidth = frameWidth / pictWidth;
		double changeRatioHeight = frameHeight / pictHeight;

		FrameLayout.LayoutParams lp;
		// The smaller ratio wins so the whole image fits: a 640x480 image in a 480x700 frame gives
		// ratios 0.75 and about 1.46, so the height becomes 360 and the width fills.
		if((changeRatioWidth>1)&&(changeRatioHeight>1)){
			if (changeRatioWidth < changeRatioHeight) {
				photoHeight = pictHeight * changeRatioWidth;
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)photoHeight);
			} else {
				photoWidth = pictWidth * changeRatioHeight;
				lp = new FrameLayout.LayoutParams((int)photoWidth, FrameLayout.LayoutParams.FILL_PARENT);
			}
		}else{
			if(changeRatioWidth < changeRatioHeight){
				photoHeight = pictHeight * changeRatioWidth;
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)photoHeight);
			}else{
				photoWidth = pictWidth * changeRatioHeight;
				lp = new FrameLayout.LayoutParams((int)photoWidth, FrameLayout.LayoutParams.FILL_PARENT);
			}
		}

		lp.gravity = Gravity.CENTER;
		// Margins are applied on top of the computed size, on all four sides.
		lp.setMargins(marginSize, marginSize, marginSize, marginSize);

		// set image Size
		v.setLayoutParams(lp);
	}

	/**
	 * manage gesture listener
	 *
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (isAnimation) {
				// intercept click event for running animation
				return false;
			}

			System.out.println("curViewIndex = " + curViewIndex);

			// A positive X velocity means a swipe to the right, which goes back one page.
			if (velocityX > 0) {
				if (curDispPage > 1) {
					// A page turn is refused while both the current page and the target page are
					// still unloaded.
					if((imageList.get(curViewIndex)==-1)&&(imageList.get(curViewIndex-1)==-1)){
						//未ロード状態の時も捲れなくする。
						return false;
					}
					// left to right
					curViewIndex--;
					viewAnimator.setInAnimation(slideFromLeft);
					viewAnimator.setOutAnimation(slideToRight);
					viewAnimator.setDisplayedChild(curViewIndex);
					curDispPage--;
					// On reaching page 4, 6, 8 and so on going back, the two earlier pages are
					// prepended. From page 4, items 1 and 0 are added at the front.
					if ((curDispPage % 2 == 0) && (curDispPage > 2)) {
						isGetNext = false;
						setAnimatorViewGroup(curDispPage - C_GET_MAX, isGetNext);
					}
					startLoading(isImageLoading);
				}
			} else {
				// Pages are 1-based; page n shows item n-1.
				if (curDispPage < itemList.size()) {
					if((imageList.get(curViewIndex)==-1)&&(imageList.get(curViewIndex+1)==-1)){
						//未ロード状態の時も捲れなくする。
						return false;
					}
					// right to left
					curViewIndex++;
					viewAnimator.setInAnimation(slideFromRight);
					viewAnimator.setOutAnimation(slideToLeft);
					viewAnimator.setDisplayedChild(curViewIndex);
					curDispPage++;
					// On reaching page 5, 7 and so on going forward, the two later pages are
					// appended. From page 5, items 6 and 7 are added.
					if ((curDispPage % 2 == 1) && (curDispPage > 4)) {
						isGetNext = true;
						setAnimatorViewGroup(curDispPage + C_GET_MAX, isGetNext);
					}
					startLoading(isImageLoading);
				}
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}
}
