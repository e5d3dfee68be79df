/*
 * Drives the help walkthrough with Robolectric, one showcase step at a time. Before each test,
 * openHelp reaches MainHelp through Start's help button id, keeps its ShowcaseView and lets the
 * looper settle. Each tap on the showcase's own button is followed by two seconds of fake time, so
 * the step's changes are in place before they are checked. assertShows checks three things for
 * each step: the text, read by reflection; the showcase centre against the target view's centre;
 * and the toolbar's scroll against the step's button count.
 */
package com.bradezo.coloring_library;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help walkthrough that Start's help button opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest extends ScreenDriver
{
	/** Each step's target and text, in the walkthrough's order, and the toolbar scroll it needs in buttons. */
	static final int[][] STEPS = {
			{R.id.color1, R.string.color_button_desc, 0},
			{R.id.transpar, R.string.transparency_button_desc, 0},
			{R.id.rainbow, R.string.rainbow_button_desc, 6},
			{R.id.mode, R.string.mode_button_desc, 6},
			{R.id.eraser, R.string.erase_button_desc, 6},
			{R.id.images, R.string.images_button_desc, 6},
			{R.id.undo, R.string.undo_button_desc, 10},
			{R.id.magic, R.string.magic_button_desc, 10},
			{R.id.share, R.string.share_button_desc, 10},
			{R.id.save, R.string.save_button_desc, 10},
			{R.id.puzzle, R.string.general_desc, 10}};

	/**
	 * Set again before every test by openHelp; tutorial is the ShowcaseView that this help screen
	 * holds.
	 */
	MainHelp help;
	ShowcaseView tutorial;

	@Before
	public void openHelp()
	{
		help = openFromStart(R.id.help, MainHelp.class);
		tutorial = help.tutorial;
		// The first showcase must be up and laid out before a test reads its text.
		settle();
	}

	void settle()
	{
		// Advances the main looper's fake clock by two seconds and runs every task posted or
		// delayed within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	void next()
	{
		// The next button inside the ShowcaseView, found by the library's own id rather than this
		// app's.
		tutorial.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
		settle();
	}

	String text() throws Exception
	{
		// Reads the drawn text through the library's private textDrawer field and then its
		// textString field. If either field is absent, getDeclaredField throws
		// NoSuchFieldException and the test fails.
		Field drawerField = ShowcaseView.class.getDeclaredField("textDrawer");
		drawerField.setAccessible(true);
		Object drawer = drawerField.get(tutorial);
		Field textField = drawer.getClass().getDeclaredField("textString");
		textField.setAccessible(true);
		return textField.get(drawer).toString();
	}

	void assertShows(int[] step) throws Exception
	{
		// The second column of the step holds the string id of the text the step must show.
		assertEquals(help.getString(step[1]), text());
		View target = help.findViewById(step[0]);
		int[] at = new int[2];
		// getLocationInWindow fills the target's top-left corner. The showcase must sit at its
		// centre: a 96-px-wide button at x 200 gives showcaseX 248, and integer division rounds
		// odd sizes down.
		target.getLocationInWindow(at);
		assertEquals(at[0] + target.getWidth() / 2, tutorial.getShowcaseX());
		assertEquals(at[1] + target.getHeight() / 2, tutorial.getShowcaseY());
		HorizontalScrollView toolbar = help.findViewById(R.id.horizontalScrollView1);
		// The toolbar's layout height serves as one button's width, so the expected scroll is the
		// third column times that size.
		int button = toolbar.getLayoutParams().height;
		// The expected scroll is capped at the largest possible scroll, content width minus
		// visible width. For example, 10 buttons of 100 px ask for 1000, but with 1400 px of
		// content in a 720 px toolbar the expected scroll is 680.
		assertEquals(Math.min(step[2] * button, toolbar.getChildAt(0).getWidth() - toolbar.getWidth()), toolbar.getScrollX());
	}

	@Test
	public void walkthroughShowsTheGeneralTextThenElevenStepsInOrderAndBackCloses() throws Exception
	{
		// Before any tap, the showcase is already up with the general text.
		assertTrue(tutorial.isShowing());
		assertEquals(help.getString(R.string.general_desc), text());
		for (int[] step : STEPS)
		{
			next();
			assertShows(step);
		}
		// Back after the last step must finish the help screen.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
	}

	@Test
	public void afterTheEleventhStepTheNextTapStartsOverAtTheFirst() throws Exception
	{
		// Twelve taps: eleven steps, then one more that wraps around, so the first step shows
		// again.
		for (int i = 0; i < STEPS.length + 1; i++) next();
		assertShows(STEPS[0]);
		next();
		assertShows(STEPS[1]);
	}
}
