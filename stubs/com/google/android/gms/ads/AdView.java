/*
 * Stand-in for the AdMob SDK's banner view, which no registry here serves. It is a plain view of
 * the standard banner's size (320 x 50 dp) that loads and shows no ad and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View
{
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	/** Fetches no ad: the view stays a plain grey banner. */
	public void loadAd()
	{
		android.util.Log.d("AdView", "stand-in loads no ad for " + adUnitId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(dp(320), dp(50));
	}

	private int dp(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
