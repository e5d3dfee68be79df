package com.bradezo.coloring_library;

import android.graphics.Paint;

/**
 * Gives a paint the stroke settings that the drawing views share: dithered, round-ended strokes
 * of the current width and alpha.
 */
public class PaintConfig
{
	public PaintConfig(Paint paint)
	{
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(AppSettings.strokeWidth);
		paint.setAlpha(AppSettings.alpha);
	}
}
