package com.bradezo.framework_library;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Puts the banner into a screen and shows an interstitial every third user action.
 */
public class AdHelper
{
	static final int BANNER_HEIGHT_DP = 50;
	static int userActions = 0;
	private static Activity adActivity;

	/**
	 * Sets the screen's layout, puts the caller's banner for adUnit into its container and returns the
	 * banner's height in pixels, or -1 when the layout has no such container or there is no ad
	 * unit.
	 */
	public static int loadBanner(AdView adView, Resources resources, Activity activity, int layoutId, int containerId, String adUnit)
	{
		activity.setContentView(layoutId);
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		if (container == null || adUnit == null || adUnit.isEmpty()) return -1;
		adView.setAdUnitId(adUnit);
		container.addView(adView);
		adView.loadAd();
		adActivity = activity;
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP, resources.getDisplayMetrics());
	}

	/** Counts a user action; every third one shows an interstitial over the last banner's screen. */
	public static void onUserAction()
	{
		userActions++;
		if (userActions % 3 == 0 && adActivity != null)
		{
			InterstitialAd interstitial = new InterstitialAd(adActivity);
			interstitial.setAdUnitId(AdSettings.bannerUnit);
			interstitial.show();
		}
	}
}
