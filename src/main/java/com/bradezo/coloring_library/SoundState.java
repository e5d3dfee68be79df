package com.bradezo.coloring_library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bradezo.framework_library.AppState;

/**
 * Counts the app's started activities, so the music plays only while the app is in front.
 */
public class SoundState implements Application.ActivityLifecycleCallbacks
{
	private int startedActivities = 0;

	/** True while at least one of the app's activities is started. */
	public static boolean canPlay()
	{
		return AppState.foreground;
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		startedActivities++;
		AppState.foreground = true;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (startedActivities > 0) startedActivities--;
		AppState.foreground = startedActivities > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

	@Override
	public void onActivityResumed(Activity activity) { }

	@Override
	public void onActivityPaused(Activity activity) { }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@Override
	public void onActivityDestroyed(Activity activity) { }
}
