/*
 * Shows a zoomable map image with a hidden color-coded companion bitmap that turns taps into area
 * colors. prefLoadImage or areaLoadImage picks a visible drawable and its color map by code from
 * the static tables. On a press, onTouch reads the color-map pixel under the finger. It builds a
 * translucent highlight of every pixel of that color and shows it on an overlay stacked over the
 * map. On release it clears the overlay and passes the color to the MapMoveListener. reflash
 * builds the same kind of highlight for a color given as hex text, and the base map and overlay
 * are kept at one scale so the highlight lines up.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.R;

public class AreaMapView extends MapViewBase {
    /**
     * Visible map drawables keyed by the code passed to prefLoadImage, nine keys from r02 through
     * r10; every key must also be in prefMapColorResIds, since both tables are read for one call.
     */
    private static final Map<String, Integer> PrefMapResIds;
    /**
     * Clickable color-map drawables for the same keys as PrefMapResIds; the ARGB value of a pixel
     * in these images is what onTouch hands to setToArea.
     */
    private static final Map<String, Integer> prefMapColorResIds;
    /**
     * Visible map drawables keyed by the two-digit code passed to areaLoadImage, 01 through 47;
     * areaMapColorResIds pairs each of those keys with its color map.
     */
    private static final Map<String, Integer> areaMapResIds;
    private static final Map<String, Integer> areaMapColorResIds;

    /**
     * Base map layer; its ZoomImageView receives the touches and supplies the scale used to turn
     * touch points into color-map pixels.
     */
    private ZoomControledImageView mapZoomControl = null;
    /**
     * Overlay layer added after the base map, so it draws on top; it shows highlight while a press
     * is held and is INVISIBLE otherwise.
     */
    private ZoomControledImageView changeZoomControl = null;
    /**
     * Decoded color map for the current image; it is null until a load method runs and again after
     * onLowMemory, and onTouch ignores presses while it is null.
     */
    private Bitmap clickableMap = null;

    /**
     * Color picked by the last press, carried from ACTION_DOWN to ACTION_UP; 0 means no area,
     * because a fully transparent pixel reads as 0.
     */
    private int color = 0;
    /**
     * Mutable bitmap built by mapViewLoadImage and shown on changeZoomControl; recycled and nulled
     * by clearImage and onLowMemory.
     */
    private Bitmap highlight = null;

    static {
        {
            // Each block fills a local HashMap and wraps it unmodifiable, so the four tables are
            // built once when the class loads and cannot be changed through the fields.
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("r02", Integer.valueOf(R.drawable.map_02));
            map.put("r03", Integer.valueOf(R.drawable.map_03));
            map.put("r04", Integer.valueOf(R.drawable.map_04));
            map.put("r05", Integer.valueOf(R.drawable.map_05));
            map.put("r06", Integer.valueOf(R.drawable.map_06));
            map.put("r07", Integer.valueOf(R.drawable.map_07));
            map.put("r08", Integer.valueOf(R.drawable.map_08));
            map.put("r09", Integer.valueOf(R.drawable.map_09));
            map.put("r10", Integer.valueOf(R.drawable.map_10));
            PrefMapResIds = Collections.unmodifiableMap(map);
        }

        {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("r02", Integer.valueOf(R.drawable.map_02_color));
            map.put("r03", Integer.valueOf(R.drawable.map_03_color));
            map.put("r04", Integer.valueOf(R.drawable.map_04_color));
            map.put("r05", Integer.valueOf(R.drawable.map_05_color));
            map.put("r06", Integer.valueOf(R.drawable.map_06_color));
            map.put("r07", Integer.valueOf(R.drawable.map_07_color));
            map.put("r08", Integer.valueOf(R.drawable.map_08_color));
            map.put("r09", Integer.valueOf(R.drawable.map_09_color));
            map.put("r10", Integer.valueOf(R.drawable.map_10_color));
            prefMapColorResIds = Collections.unmodifiableMap(map);
        }

        {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("01", Integer.valueOf(R.drawable.map_0101));
            map.put("02", Integer.valueOf(R.drawable.map_0202));
            map.put("03", Integer.valueOf(R.drawable.map_0203));
            map.put("04", Integer.valueOf(R.drawable.map_0204));
            map.put("05", Integer.valueOf(R.drawable.map_0205));
            map.put("06", Integer.valueOf(R.drawable.map_0206));
            map.put("07", Integer.valueOf(R.drawable.map_0207));
            map.put("08", Integer.valueOf(R.drawable.map_0308));
            map.put("09", Integer.valueOf(R.drawable.map_0309));
            map.put("10", Integer.valueOf(R.drawable.map_0310));
            map.put("11", Integer.valueOf(R.drawable.map_0311));
            map.put("12", Integer.valueOf(R.drawable.map_0312));
            map.put("13", Integer.valueOf(R.drawable.map_0313));
            map.put("14", Integer.valueOf(R.drawable.map_0314));
            map.put("15", Integer.valueOf(R.drawable.map_0415));
            map.put("16", Integer.valueOf(R.drawable.map_0516));
            map.put("17", Integer.valueOf(R.drawable.map_0517));
            map.put("18", Integer.valueOf(R.drawable.map_0518));
            map.put("19", Integer.valueOf(R.drawable.map_0419));
            map.put("20", Integer.valueOf(R.drawable.map_0420));
            map.put("21", Integer.valueOf(R.drawable.map_0621));
            map.put("22", Integer.valueOf(R.drawable.map_0622));
            map.put("23", Integer.valueOf(R.drawable.map_0623));
            map.put("24", Integer.valueOf(R.drawable.map_0624));
            map.put("25", Integer.valueOf(R.drawable.map_0725));
            map.put("26", Integer.valueOf(R.drawable.map_0726));
            map.put("27", Integer.valueOf(R.drawable.map_0727));
            map.put("28", Integer.valueOf(R.drawable.map_0728));
            map.put("29", Integer.valueOf(R.drawable.map_0729));
            map.put("30", Integer.valueOf(R.drawable.map_0730));
            map.put("31", Integer.valueOf(R.drawable.map_0831));
            map.put("32", Integer.valueOf(R.drawable.map_0832));
            map.put("33", Integer.valueOf(R.drawable.map_0833));
            map.put("34", Integer.valueOf(R.drawable.map_0834));
            map.put("35", Integer.valueOf(R.drawable.map_0835));
            map.put("36", Integer.valueOf(R.drawable.map_0936));
            map.put("37", Integer.valueOf(R.drawable.map_0937));
            map.put("38", Integer.valueOf(R.drawable.map_0938));
            map.put("39", Integer.valueOf(R.drawable.map_0939));
            map.put("40", Integer.valueOf(R.drawable.map_1040));
            map.put("41", Integer.valueOf(R.drawable.map_1041));
            map.put("42", Integer.valueOf(R.drawable.map_1042));
            map.put("43", Integer.valueOf(R.drawable.map_1043));
            map.put("44", Integer.valueOf(R.drawable.map_1044));
            map.put("45", Integer.valueOf(R.drawable.map_1045));
            map.put("46", Integer.valueOf(R.drawable.map_1046));
            map.put("47", Integer.valueOf(R.drawable.map_1147));
            areaMapResIds = Collections.unmodifiableMap(map);
        }

        {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("01", Integer.valueOf(R.drawable.map_0101_color));
            map.put("02", Integer.valueOf(R.drawable.map_0202_color));
            map.put("03", Integer.valueOf(R.drawable.map_0203_color));
            map.put("04", Integer.valueOf(R.drawable.map_0204_color));
            map.put("05", Integer.valueOf(R.drawable.map_0205_color));
            map.put("06", Integer.valueOf(R.drawable.map_0206_color));
            map.put("07", Integer.valueOf(R.drawable.map_0207_color));
            map.put("08", Integer.valueOf(R.drawable.map_0308_color));
            map.put("09", Integer.valueOf(R.drawable.map_0309_color));
            map.put("10", Integer.valueOf(R.drawable.map_0310_color));
            map.put("11", Integer.valueOf(R.drawable.map_0311_color));
            map.put("12", Integer.valueOf(R.drawable.map_0312_color));
            map.put("13", Integer.valueOf(R.drawable.map_0313_color));
            map.put("14", Integer.valueOf(R.drawable.map_0314_color));
            map.put("15", Integer.valueOf(R.drawable.map_0415_color));
            map.put("16", Integer.valueOf(R.drawable.map_0516_color));
            map.put("17", Integer.valueOf(R.drawable.map_0517_color));
            map.put("18", Integer.valueOf(R.drawable.map_0518_color));
            map.put("19", Integer.valueOf(R.drawable.map_0419_color));
            map.put("20", Integer.valueOf(R.drawable.map_0420_color));
            map.put("21", Integer.valueOf(R.drawable.map_0621_color));
            map.put("22", Integer.valueOf(R.drawable.map_0622_color));
            map.put("23", Integer.valueOf(R.drawable.map_0623_color));
            map.put("24", Integer.valueOf(R.drawable.map_0624_color));
            map.put("25", Integer.valueOf(R.drawable.map_0725_color));
            map.put("26", Integer.valueOf(R.drawable.map_0726_color));
            map.put("27", Integer.valueOf(R.drawable.map_0727_color));
            map.put("28", Integer.valueOf(R.drawable.map_0728_color));
            map.put("29", Integer.valueOf(R.drawable.map_0729_color));
            map.put("30", Integer.valueOf(R.drawable.map_0730_color));
            map.put("31", Integer.valueOf(R.drawable.map_0831_color));
            map.put("32", Integer.valueOf(R.drawable.map_0832_color));
            map.put("33", Integer.valueOf(R.drawable.map_0833_color));
            map.put("34", Integer.valueOf(R.drawable.map_0834_color));
            map.put("35", Integer.valueOf(R.drawable.map_0835_color));
            map.put("36", Integer.valueOf(R.drawable.map_0936_color));
            map.put("37", Integer.valueOf(R.drawable.map_0937_color));
            map.put("38", Integer.valueOf(R.drawable.map_0938_color));
            map.put("39", Integer.valueOf(R.drawable.map_0939_color));
            map.put("40", Integer.valueOf(R.drawable.map_1040_color));
            map.put("41", Integer.valueOf(R.drawable.map_1041_color));
            map.put("42", Integer.valueOf(R.drawable.map_1042_color));
            map.put("43", Integer.valueOf(R.drawable.map_1043_color));
            map.put("44", Integer.valueOf(R.drawable.map_1044_color));
            map.put("45", Integer.valueOf(R.drawable.map_1045_color));
            map.put("46", Integer.valueOf(R.drawable.map_1046_color));
            map.put("47", Integer.valueOf(R.drawable.map_1147_color));
            areaMapColorResIds = Collections.unmodifiableMap(map);
        }

    }

    public AreaMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Base and overlay get identical wrap-content, top-center layout params, so the overlay
        // sits exactly over the base map; only the base image gets this view as its touch
        // listener.
        mapZoomControl = new ZoomControledImageView(context, R.layout.zoommap);
        addView(mapZoomControl, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        mapZoomControl.getChildView().setOnTouchListener(this);
        // タップ箇所の強調表示用
        changeZoomControl = new ZoomControledImageView(context, R.layout.zoommap);
        // An INVISIBLE view is neither drawn nor handed touches, so presses reach the base image
        // underneath.
        changeZoomControl.setVisibility(View.INVISIBLE);

        addView(changeZoomControl, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    @Override
    public void onLowMemory() {
        // Drops both displayed images and recycles both bitmaps; presses are then ignored, and a
        // load method must run again before reflash, which copies clickableMap.
        mapZoomControl.image.setImageResource(0);
        changeZoomControl.image.setImageResource(0);
        if (clickableMap != null) {
            clickableMap.recycle();
            clickableMap = null;
        }
        if (highlight != null) {
            highlight.recycle();
            highlight = null;
        }
    }

    @Override
    public void setDefaultScale() {
        // Both layers get the same factor so the highlight stays over the same map pixels.
        mapZoomControl.setScale(1.0f);
        changeZoomControl.setScale(1.0f);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 押し戻し
        if (event.getAction() == MotionEvent.ACTION_UP && clickableMap != null) {
            // Only a press that hit a non-transparent pixel is reported, and color is reset so a
            // later release without a hit does nothing.
            if (color != 0) {
                clearImage();
                // The overlay is hidden and its bitmap recycled before the listener is told, so
                // setToArea starts with no highlight shown.
                moveListener.setToArea(color);
                color = 0;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && clickableMap != null) {
            float x, y;
            // VP2IP divides by the current scale; at scale 2.0 a touch at x=300 reads color-map
            // column 150, and the int cast below truncates fractions.
            x = mapZoomControl.getChildView().VP2IP(event.getX());
            y = mapZoomControl.getChildView().VP2IP(event.getY());
            try {
                // getPixel throws IllegalArgumentException for a point outside the bitmap, and the
                // empty catch drops such presses.
                color = clickableMap.getPixel((int)x, (int)y);
                if (color != 0) {
                    // false selects the grey highlight; reflash passes true for the orange one.
                    mapViewLoadImage(color, false);
                    changeZoomControl.setImageBitMap(highlight);
                    changeZoomControl.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
        // Consuming every event keeps the following ACTION_UP coming to this listener.
        return true;
    }

    /**
     * Swaps the visible map and its color map together; an unknown code makes get return null, and
     * unboxing it into the int parameter throws NullPointerException before clickableMap changes.
     */
    public void prefLoadImage(String regionCode) {
        mapZoomControl.setImageResource(PrefMapResIds.get(regionCode));
        clickableMap = BitmapFactory.decodeResource(
                getContext().getResources(), prefMapColorResIds.get(regionCode));
    }

    /**
     * Same steps as prefLoadImage, keyed by the two-digit codes 01 to 47.
     */
    public void areaLoadImage(String prefCode) {
        mapZoomControl.setImageResource(areaMapResIds.get(prefCode));
        clickableMap = BitmapFactory.decodeResource(
                getContext().getResources(), areaMapColorResIds.get(prefCode));
    }

    /**
     * Hides and detaches the overlay before recycling highlight, and can safely be called again when
     * highlight is already null.
     */
    public void clearImage() {
        changeZoomControl.setVisibility(View.INVISIBLE);
        changeZoomControl.image.setImageResource(0);
        if (highlight != null) {
            highlight.recycle();
            highlight = null;
        }
    }

    /**
     * Shows the orange highlight for a color given as hex digits without '#'; Color.parseColor
     * takes six or eight digits, so "FF8000" becomes 0xFFFF8000, other text throws
     * IllegalArgumentException, and null leaves the overlay as it is. clickableMap must already be
     * loaded.
     */
    public void reflash(String color) {
        if (color != null) {
            mapViewLoadImage(Color.parseColor("#" + color), true);
            changeZoomControl.setImageBitMap(highlight);
            changeZoomControl.setVisibility(View.VISIBLE);
        }
    }

    // 指定色の領域だけを半透明色で塗った画像を highlight に作る
    private void mapViewLoadImage(int color, boolean onFlag) {
            // Copied with isMutable true because setPixels throws on an immutable bitmap;
            // clickableMap itself is left unchanged.
            highlight = clickableMap.copy(clickableMap.getConfig(), true);
            int width = highlight.getWidth();
            int height = highlight.getHeight();
            // One int per pixel: a 1000x800 map needs 800,000 ints, about 3.2 MB.
            int[] pixels = new int[width * height];

            highlight.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Exact ARGB match; pixel (x=10, y=2) in a 400-wide image sits at index
                    // 2*400+10=810, and any pixel of a different value becomes fully transparent.
                    if (pixels[ y * width + x ] != color) {
                        pixels[ y * width + x ] = 0;
                    }else {
                        if (onFlag) {
                            // Alpha 128 of 255 gives about half opacity, so the map below shows
                            // through.
                            pixels[ y * width + x ] = Color.argb(128, 0xff, 0x80, 0x00);
                        } else {
                            pixels[ y * width + x ] = Color.argb(128, 0x66, 0x66, 0x66);
                        }
                    }
                }
            }
            // Clears to transparent, then setPixels writes the whole buffer back.
            highlight.eraseColor(Color.argb(0, 0, 0, 0));
            highlight.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
