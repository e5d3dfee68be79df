package com.bradezo.coloring_library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradezo.framework_library.AdSettings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the screens as a user and the host do: opens them through the buttons that open them,
 * touches views, lets time pass and draws frames. Also puts back the app-wide settings that a
 * test may have changed, since they outlive an activity.
 */
abstract class ScreenDriver
{
	@Before
	public void resetAppSettings()
	{
		AppSettings.alpha = 255;
		AppSettings.strokeWidth = 5;
		AppSettings.soundOn = true;
		AdSettings.bannerUnit = "banner";
		Main.palette = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW};
		Main.storageGranted = true;
		Main.shaderMode = false;
		BlankMain.colorPalette = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW};
		BlankMain.storageGranted = true;
		BlankMain.shaderMode = false;
		BlankMain.patternIndex = 0;
	}

	/** Opens Start as the launcher does and taps one of its buttons. */
	static <T extends Activity> T openFromStart(int buttonId, Class<T> screen)
	{
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		return open(start, start.findViewById(buttonId), screen);
	}

	/** Clicks the view (after the click debounce) and starts the activity it asked for. */
	static <T extends Activity> T open(Activity from, View button, Class<T> screen)
	{
		letTimePass();
		button.performClick();
		return started(from, screen);
	}

	/** Starts the activity that from asked for last, as the host would. */
	static <T extends Activity> T started(Activity from, Class<T> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Moves the clock past the screens' 1000 ms click debounce and the 300 ms double-tap gap. */
	static void letTimePass()
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
		try { Thread.sleep(310); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** One frame of the view, as the host draws it. */
	static Bitmap frame(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** A finger drag in 10 px steps, with a frame drawn after each move. */
	static void drag(View view, float x0, float y0, float x1, float y1)
	{
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		int steps = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0) / 10);
		for (int i = 1; i <= steps; i++)
		{
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
			frame(view);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}
}
