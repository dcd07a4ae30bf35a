/*
 * Wraps an inflated layout holding a ZoomImageView, a hidden ZoomControls and an AnyScrollView,
 * and forwards image and scale calls to the ZoomImageView. Each scale or range change re-evaluates
 * which zoom buttons are enabled against scaleMin and scaleMax.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import jp.ne.calmebex.travel.hotel.R;

/**
 * 拡大縮小ボタン付きのイメージ表示コントロール。
 */
public class ZoomControledImageView extends FrameLayout {

    /**
     * Package-private so the map views can reach image directly to clear it in onLowMemory and
     * clearImage.
     */
    ZoomImageView image = null;
    ZoomControls zoomControls = null;
    AnyScrollView scroller = null;

    /**
     * Both default to 1.0, so until setScaleRange runs zoom-in is enabled only below 1.0 and
     * zoom-out only above it.
     */
    float scaleMin = 1.0f;
    float scaleMax = 1.0f;

    public ZoomControledImageView(Context context, int layoutResId) {
        super(context);

        // The layout must contain views with ids image, zoom and scroller of these types, or the
        // casts or the later calls throw.
        LayoutInflater.from(context).inflate(layoutResId, this);
        image = (ZoomImageView)findViewById(R.id.image);
        zoomControls = (ZoomControls)findViewById(R.id.zoom);
        // ZoomControlsは非表示とする。
        zoomControls.setVisibility(View.GONE);
        scroller = (AnyScrollView)findViewById(R.id.scroller);
    }

    public ZoomImageView getChildView() {
        return image;
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    public void setImageBitMap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }


    public void setScale(float scale) {
        image.setScale(scale);
        enableZoonControls();
    }

    public void setScaleRange(float min, float max) {
        scaleMin = min;
        scaleMax = max;
        enableZoonControls();
    }

    private void enableZoonControls() {
        float scale = image.getScale();
        zoomControls.setIsZoomInEnabled(scale < scaleMax);
        zoomControls.setIsZoomOutEnabled(scale > scaleMin);
    }

    /**
     * Scrolling this wrapper is redirected to the inner scroller.
     */
    @Override
    public void scrollTo(int x, int y) {
        scroller.scrollToForce(x, y);
    }
}
