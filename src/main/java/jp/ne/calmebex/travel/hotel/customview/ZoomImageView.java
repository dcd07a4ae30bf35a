/*
 * An ImageView whose measured size is its normal fit-center size times a scale factor, with
 * helpers converting touch coordinates between scaled and unscaled units.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    private float scale = 1.0f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured 400x300 at scale 0.8 becomes 320x240; the int cast truncates.
        setMeasuredDimension(
                (int)(getMeasuredWidth()*scale),
                (int)(getMeasuredHeight()*scale));
    }

    public void setScale(float scale) {
        this.scale = scale;
        // requestLayout makes onMeasure run again with the new factor.
        requestLayout();
    }

    public float getScale() {
        return scale;
    }

    /* device pixel → logical pixel */
    public float VP2IP(float devicePoint) {
        return devicePoint/scale;
    }

    /* logical pixel → device pixel */
    public float IP2VP(float logicalPoint) {
        return logicalPoint*scale;
    }
}
