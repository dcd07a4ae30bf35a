/*
 * Holds reusable view listeners; the one here darkens a clickable view's background with a gray
 * multiply filter while it is pressed and clears the filter when the press ends, is cancelled or
 * is outside.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Viewのリスナクラス集。grayoutButtonOnTouchListenerとかここに入れたい単位で
 */
public class ViewListeners {

    /**
     * ボタンが押された時にグレーアウトするOnTouchListener.
     */
    public static class GrayoutButtonOnTouchListener
    implements View.OnTouchListener {
        public boolean onTouch(View v,
                               MotionEvent event) {
            // Views that are not clickable are left untouched.
            if (v.isClickable()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //押下
                        Drawable d = v.getBackground();
                        // The filter is set on the existing background drawable, so the view must
                        // have a background when it is touched.
                        d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        v.setBackgroundDrawable(d);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:
                        //押下終了
                        Drawable du = v.getBackground();
                        du.clearColorFilter();
                        v.setBackgroundDrawable(du);
                        break;
                    default:
                        break;
                }
            }
            // Returning false lets the view's own touch handling run, so its click listener still
            // fires.
            return false;
        }
    };
}
