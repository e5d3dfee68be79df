/*
 * Stand-in for the AdMob SDK's full-screen ad, which no registry here serves. show() displays
 * nothing and uses no network; it only counts how often an ad was asked to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public static int timesShown = 0;
	private String adUnitId;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void show()
	{
		timesShown++;
		android.util.Log.d("InterstitialAd", "stand-in shows no ad for " + adUnitId);
	}
}
