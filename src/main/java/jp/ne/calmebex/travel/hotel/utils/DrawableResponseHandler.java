/*
 * Turns an HTTP response body into a Drawable, optionally shrunk to fit a maximum width and
 * height. With the default constructor both limits are -1: the body is streamed through
 * ResponseHandlerBase into handleStream and decoded at full size. Otherwise the whole body is read
 * into bytes and decoded once for its dimensions only. It is then decoded again with an integer
 * sample size and passed to DrawableTools.adjust, which produces the exact fitting size.
 */
package jp.ne.calmebex.travel.hotel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class DrawableResponseHandler extends ResponseHandlerBase<Drawable> {

    /**
     * A negative limit leaves that side free.
     */
    private final int maxWidth;
    private final int maxHeight;

    public DrawableResponseHandler() {
        this.maxWidth = -1;
        this.maxHeight = -1;
    }

    public DrawableResponseHandler(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    protected Drawable handleEntity(HttpEntity entity) throws IOException {
        Drawable drawable;
        // The unscaled path is taken only when both limits are negative; one positive limit takes
        // the scaled path.
        if (this.maxWidth < 0 && this.maxHeight < 0) {
            drawable = super.handleEntity(entity);
        } else {
            // The body is read fully into memory because it is decoded twice.
            drawable = getScaledDrawable(EntityUtils.toByteArray(entity),
                                         this.maxWidth, this.maxHeight);
        }
        return drawable;
    }

    @Override
    protected Drawable handleStream(HttpEntity entity, InputStream stream)
            throws IOException {
        return getDrawable(getBitmap(stream, 1));
    }

    private Bitmap getBitmap(InputStream stream, int inSampleSize) {
        Options options = new Options();
        // Lets the system reclaim the pixel memory on older Android versions; inSampleSize 1
        // decodes at full size.
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeStream(stream, null, options);
    }

    private Drawable getDrawable(Bitmap bitmap) {
        // The target density is set to the bitmap's own density, so the drawable is not rescaled
        // for the screen.
        Drawable drawable = new BitmapDrawable(bitmap);
        ((BitmapDrawable) drawable).setTargetDensity(bitmap.getDensity());
        return drawable;
    }

    private Drawable getScaledDrawable(byte[] byteArray, int w, int h) {
        // get options
        Options options = new Options();
        // This pass fills only outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null,
                                   options);
        // calc inSampleSize
        int widthRatio = 1, heightRatio = 1;
        // Integer division: a width of 1000 with a limit of 300 gives 3. Sides already within
        // their limit keep ratio 1.
        if (w > 0 && options.outWidth > w) {
            widthRatio = options.outWidth / w;
        }
        if (h > 0 && options.outHeight > h) {
            heightRatio = options.outHeight / h;
        }
        int inSampleSize;
        // With one side unlimited, the other side's ratio is used. With both limits, the smaller
        // ratio is used so neither side drops below its limit before the exact resize. Example:
        // 1000x600 into 300x300 gives ratios 3 and 2; sampling by 2 gives 500x300, which adjust
        // turns into 300x180.
        if (w < 0) {
            inSampleSize = heightRatio;
        } else if (h < 0) {
            inSampleSize = widthRatio;
        } else {
            inSampleSize = Math.min(widthRatio, heightRatio);
        }
        // get drawable
        Bitmap bitmap =
                getBitmap(new ByteArrayInputStream(byteArray), inSampleSize);
        // The default adjust recycles the decoded bitmap whenever it creates a scaled one.
        bitmap = DrawableTools.adjust(bitmap, w, h);
        return getDrawable(bitmap);
    }
}
