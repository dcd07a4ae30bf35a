/*
 * Base for the map views: a FrameLayout that is its own touch listener and holds the
 * MapMoveListener subclasses call, which stays null until setMapMoveListener runs.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class MapViewBase extends FrameLayout
        implements View.OnTouchListener {
    protected MapMoveListener moveListener = null;

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapMoveListener(MapMoveListener listener) {
        moveListener = listener;
    }

    public abstract void onLowMemory();

    public abstract void setDefaultScale();
}
