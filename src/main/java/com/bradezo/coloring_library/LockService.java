package com.bradezo.coloring_library;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.bradezo.framework_library.ScreenReceiver;

/**
 * Listens for the screen turning on and off for as long as it runs, so the music can pause with
 * the screen off.
 */
public class LockService extends Service
{
	private ScreenReceiver screenReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}
}
