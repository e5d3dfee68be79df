package com.bradezo.framework_library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes resources no larger than needed, so big images do not exhaust memory.
 */
public class BitmapUtils
{
	/**
	 * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps
	 * both sides at least reqWidth x reqHeight. For example, 512 x 512 asked at 100 x 100 decodes
	 * at sample size 4, giving 128 x 128.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int sampleSize = 1;
		while ((options.outHeight / (sampleSize * 2)) >= reqHeight && (options.outWidth / (sampleSize * 2)) >= reqWidth)
			sampleSize *= 2;

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
