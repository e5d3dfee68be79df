package com.bradezo.framework_library;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Measures the display and keeps the last measurement for callers without a WindowManager.
 */
public class DisplayUtils
{
	private static DisplayMetrics cachedMetrics;

	public static DisplayMetrics getMetrics(WindowManager windowManager)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		cachedMetrics = metrics;
		return metrics;
	}

	/** The metrics of the last getMetrics call, or null before the first one. */
	public static DisplayMetrics getCachedMetrics()
	{
		return cachedMetrics;
	}
}
