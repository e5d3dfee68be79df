/*
 * Checks that the package's launch intent names Start, then builds Start from that intent and,
 * after its pending main-looper work has run, checks that both entry buttons are three quarters of
 * the display width and a quarter of its height.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherOpensStartWithEntryButtonsThreeQuartersWideAndAQuarterHigh() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Start.class.getName(), launch.getComponent().getClassName());

		Activity start = Robolectric.buildActivity(Start.class, launch).setup().get();
		// Runs the tasks queued on the main looper, so the button sizes read below follow any work
		// Start posted during setup.
		shadowOf(Looper.getMainLooper()).idle();

		DisplayMetrics display = context.getResources().getDisplayMetrics();
		for (int id : new int[]{R.id.ColoringPage, R.id.Blank})
		{
			View button = start.findViewById(id);
			// Integer division rounds down, so a 480 px wide display expects 360 px, and 481 px
			// also expects 360 px.
			assertEquals(display.widthPixels * 3 / 4, button.getWidth());
			assertEquals(display.heightPixels / 4, button.getHeight());
		}
	}
}
