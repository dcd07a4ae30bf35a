/*
 * Shows the whole-country map for the current orientation and turns taps into region codes.
 * loadImage picks the portrait or landscape drawable and decodes a color map at quarter
 * resolution. On a press, onTouch reads its pixel, looks the color up among HotelAPI's regions,
 * sets the listener's tap flag and shows a grey highlight on an overlay. On release it clears the
 * overlay and calls moveToPref with the region code. Both layers fill the view and share one scale
 * so the highlight lines up.
 */
package jp.ne.calmebex.travel.hotel.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;

public class JapanMapView extends MapViewBase {
    private ZoomControledImageView japanMap = null;
    private ZoomControledImageView changeZoomControl = null;
    /**
     * Region code found by the last press, carried to ACTION_UP; null when the press matched no
     * region.
     */
    private String regCode = null;
    private Bitmap highlight = null;
    private Bitmap clickableMap = null;
    /**
     * Orientation seen by the last loadImage, -1 before it; mapViewLoadImage uses the landscape
     * resource for any value other than portrait.
     */
    private int iOrientation = -1;

    public JapanMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        japanMap = new ZoomControledImageView(context, R.layout.zoommap);
        addView(japanMap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        japanMap.getChildView().setOnTouchListener(this);
        // タップ箇所の強調表示用
        changeZoomControl = new ZoomControledImageView(context, R.layout.zoommap);
        changeZoomControl.setVisibility(View.INVISIBLE);

        addView(changeZoomControl, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 押し戻し
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Release is not gated by the tap flag; it reports only when the press found a region,
            // then resets regCode.
            if (regCode != null) {
                clearImage();
                moveListener.moveToPref(regCode);
                regCode = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && !moveListener.isTapCheck()) {
            // Reached only while the listener's tap flag is clear; onTouch sets it after a hit, so
            // later presses are ignored until it is cleared. isTapCheck is called outside the try,
            // so setMapMoveListener must run before the first touch.
            float x, y;
            x = japanMap.getChildView().VP2IP(event.getX());
            y = japanMap.getChildView().VP2IP(event.getY());
            // At scale 0.8 a touch at x=800 becomes 1000 and reads column 250 of the quarter-size
            // map; a point outside it, or clickableMap still null before loadImage, throws and the
            // empty catch drops the press.
            try {
                // clickableMap は 1/4 に縮小して読み込んでいる
                int color = clickableMap.getPixel((int)x / 4, (int)y / 4);
                // toHexString keeps the alpha byte and drops leading zeros: 0xFFFF8000 gives
                // FFFF8000 while 0x00FF8000 gives FF8000, and a region matches only if getColor
                // returns exactly that uppercase text.
                String strColor = Integer.toHexString(color).toUpperCase();
                HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
                List<RegionInfo> regionsInfo = hotelAPI.getRegions();
                // The first region whose color matches wins; regions with a null color are
                // skipped.
                for (RegionInfo region : regionsInfo) {
                    String regColor = region.getColor();
                    if (regColor != null) {
                        if (strColor.equals(regColor)) {
                            regCode = region.getCode();
                            break;
                        }
                    }
                }
                if (regCode != null) {
                    // Set before the highlight is built so further presses are ignored from here
                    // on.
                    moveListener.setTapCheck(true);
                    mapViewLoadImage(color);
                    changeZoomControl.setImageBitMap(highlight);
                    changeZoomControl.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public void setDefaultScale() {
        // Both layers use the same 0.8 factor so the overlay matches the base map.
        japanMap.setScale(0.8f);
        changeZoomControl.setScale(0.8f);
    }

    @Override
    public void onLowMemory() {
        // Frees both images and bitmaps; presses then find clickableMap null and are dropped until
        // loadImage runs again.
        japanMap.image.setImageResource(0);
        changeZoomControl.image.setImageResource(0);
        if (highlight != null) {
            highlight.recycle();
            highlight = null;
        }
        if (clickableMap != null) {
            clickableMap.recycle();
            clickableMap = null;
        }
    }

    public void loadImage() {
        Configuration config = getResources().getConfiguration();
        iOrientation = config.orientation;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Decodes at a quarter of width and height, a sixteenth of the pixels; onTouch divides
        // coordinates by 4 to match, so the two values must change together.
        options.inSampleSize = 4;

        if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            japanMap.setImageResource(R.drawable.top_map_tate);
            clickableMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.top_bg_tate_color, options);
        }else {
            japanMap.setImageResource(R.drawable.top_map_yoko);
            clickableMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.top_bg_yoko_color, options);
        }
    }

    public void clearImage() {
        changeZoomControl.setVisibility(View.INVISIBLE);
        changeZoomControl.image.setImageResource(0);
        if (highlight != null) {
            highlight.recycle();
            highlight = null;
        }
    }

    // 指定色の領域だけを半透明色で塗った画像を highlight に作る
    private void mapViewLoadImage(int color) {
            Bitmap changeMap = null;
            if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Decodes a separate full-resolution resource on each hit; pixels match only where
                // it holds exactly the ARGB value read from clickableMap.
                changeMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.top_bg_tate_map_color2);
            } else {
                changeMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.top_bg_yoko_color2);
            }

            // Mutable copy so setPixels can write into it; the decoded source is recycled right
            // after.
            highlight = changeMap.copy(changeMap.getConfig(), true);
            if (changeMap != null) {
                changeMap.recycle();
            }

            int width = highlight.getWidth();
            int height = highlight.getHeight();
            int[] pixels = new int[width * height];

            highlight.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (pixels[ y * width + x ] != color) {
                        pixels[ y * width + x ] = 0;
                    }else {
                        // Half-opaque grey over the matched pixels; all others stay transparent.
                        pixels[ y * width + x ] = Color.argb(128, 0x66, 0x66, 0x66);
                    }
                }
            }
            highlight.eraseColor(Color.argb(0, 0, 0, 0));
            highlight.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
