/*
 * Turns an HTTP response body into a Drawable by decoding its bytes as a bitmap and wrapping it in
 * a BitmapDrawable. Entity handling goes to the superclass only when both limits are negative, as
 * the no-argument constructor sets them. Otherwise the whole body is first read into a byte array
 * and decoded from memory. Stream handling always decodes straight from the stream. The limits
 * only choose between these paths, and every decode uses sample size 1.
 */
package jp.ne.calmebex.travel.hotel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class ReviewImageDrawableResponseHandler extends ResponseHandlerBase<Drawable> {
	private final int maxWidth;
	private final int maxHeight;
	public ReviewImageDrawableResponseHandler() {
		maxWidth = -1;
		maxHeight = -1;
	}
	public ReviewImageDrawableResponseHandler(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
	
	@Override
	protected Drawable handleEntity(HttpEntity entity) throws IOException {
		Drawable d;
		// Both limits must be negative to delegate, so (-1, 200) takes the buffered branch.
		if( maxWidth < 0 && maxHeight < 0 ) {
			d = super.handleEntity( entity);
		}
		else
		{
			byte[] bytes = EntityUtils.toByteArray(entity);
			Bitmap b = getBitmap(new ByteArrayInputStream(bytes), 1);
			d = getDrawable(b);
		}
		
		return d;
	}

	@Override
	protected Drawable handleStream(HttpEntity entity, InputStream stream) throws IOException {
		return getDrawable(getBitmap(stream,1));
	}
	
	private Bitmap getBitmap(InputStream in,int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// A sample size of 1 decodes at full resolution, where 2 would halve each side.
		options.inSampleSize = scale;
		return BitmapFactory.decodeStream(in, null, options);
	}

	private Drawable getDrawable(Bitmap bitmap) {
		BitmapDrawable d = new BitmapDrawable(bitmap);
		// Matching the target density to the bitmap's own keeps the drawable's intrinsic size
		// equal to its pixel size; this needs a non-null bitmap.
		d.setTargetDensity(bitmap.getDensity());
		return d;
	}

}
