/*
 * Shrinks Drawables and Bitmaps to fit a maximum width and height while keeping the aspect ratio.
 * Both overloads use the same rules: a negative limit on one side leaves that side free, and an
 * image already within its limits is returned as it is. The Drawable version draws into a new
 * bitmap and wraps it. The Bitmap version uses createScaledBitmap and by default recycles the
 * original.
 */
package jp.ne.calmebex.travel.hotel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableTools {

    /**
     * ImageView 用の Drawable を画像サイズ制限にあわせて調整します. 画像がサイズ制限を満たしている場合は調整せずそのままの Drawable を返します.
     *
     * @param drawable 調整する Drawable
     * @param maxWidth 最大の横サイズ (負の値の場合サイズ制限無し)
     * @param maxHeight 最大の縦サイズ (負の値の場合サイズ制限無し)
     * @return 調整された Drawable
     */
    public static Drawable adjust(Drawable drawable, int maxWidth, int maxHeight) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        boolean adjust = true;
        // With one negative limit the first test always fails, so the second test handles the
        // one-limit cases.
        if (width <= maxWidth && height <= maxHeight) {
            adjust = false;
        } else if (maxWidth < 0 && height <= maxHeight ||
                   width <= maxWidth && maxHeight < 0) {
            adjust = false;
        }
        if (adjust) {
            // resize image
            float rate = (float) width / (float) height;
            if (maxWidth < 0) {
                width = (int) (maxHeight * rate);
                height = maxHeight;
            } else if (maxHeight < 0) {
                width = maxWidth;
                height = (int) (maxWidth / rate);
            } else if (width * maxHeight > height * maxWidth) {
                width = maxWidth;
                height = (int) (width / rate);
            } else if (height * maxWidth > width * maxHeight) {
                height = maxHeight;
                width = (int) (height * rate);
            } else {
                width = maxWidth;
                height = maxHeight;
            }
            // trans image
            Bitmap bitmap =
                    Bitmap.createBitmap(width, height,
                                        (drawable.getOpacity() == PixelFormat.OPAQUE)
                                                ? Bitmap.Config.RGB_565
                                                : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(
                    Paint.DITHER_FLAG, 0));
            // The caller's bounds are saved and restored, so the original drawable keeps its own
            // bounds after being drawn at the new size.
            Rect bounds = new Rect();
            bounds.set(drawable.getBounds());
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
            drawable = new BitmapDrawable(bitmap);
            ((BitmapDrawable) drawable).setTargetDensity(bitmap.getDensity());
        }
        return drawable;
    }

    /**
     * Recycles the original bitmap whenever a new one is made.
     */
    public static Bitmap adjust(Bitmap bitmap, int maxWidth, int maxHeight) {
        return adjust(bitmap, maxWidth, maxHeight, true);
    }

    public static Bitmap adjust(Bitmap bitmap, int maxWidth, int maxHeight,
                                boolean recycle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean adjust = true;
        if (width <= maxWidth && height <= maxHeight) {
            adjust = false;
        } else if (maxWidth < 0 && height <= maxHeight ||
                   width <= maxWidth && maxHeight < 0) {
            adjust = false;
        }
        if (adjust) {
            // resize image
            float rate = (float) width / (float) height;
            if (maxWidth < 0) {
                width = (int) (maxHeight * rate);
                height = maxHeight;
            } else if (maxHeight < 0) {
                width = maxWidth;
                height = (int) (maxWidth / rate);
            } else if (width * maxHeight > height * maxWidth) {
                width = maxWidth;
                height = (int) (width / rate);
            } else if (height * maxWidth > width * maxHeight) {
                height = maxHeight;
                width = (int) (height * rate);
            } else {
                width = maxWidth;
                height = maxHeight;
            }
            Bitmap adjustBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can hand back the same object when the size is unchanged, and
            // recycling it then would destroy the result.
            if (recycle && adjustBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = adjustBitmap;
        }
        return bitmap;
    }
}
