/*
 * Tests of the blank drawing screen, run under Robolectric with native graphics through
 * ScreenDriver's helpers (openFromStart, drag, tap, touch, started, letTimePass). Before each
 * test, BlankMain is opened from Start's Blank button. The tests then press its buttons and send
 * touches to BlankView, and check the result by reading pixels from the static
 * BlankView.canvasBitmap. The expected colours come from Color constants or from the top-left
 * pixel of a pattern or shader resource.
 */
package com.bradezo.coloring_library;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blank drawing: BlankMain and BlankView opened from Start's Blank button, and choose_blank. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlankTest extends ScreenDriver
{
	/**
	 * Opaque white as an ARGB int, the colour of an untouched page; getPixel results are compared
	 * against it directly.
	 */
	static final int WHITE = 0xFFFFFFFF;
	BlankMain blank;
	BlankView view;

	@Before
	public void openBlank()
	{
		blank = openFromStart(R.id.Blank, BlankMain.class);
		// The view is read from BlankMain's static field only after opening, because the screen
		// sets that field itself.
		view = BlankMain.blankView;
	}

	int pixel(int x, int y)
	{
		// Coordinates are in the view's backing bitmap, so they match the x and y passed to drag,
		// tap and touch.
		return BlankView.canvasBitmap.getPixel(x, y);
	}

	int tileColour(int id)
	{
		// The tests take the top-left pixel of a resource as the colour that the resource's stamp
		// or shader tile leaves on the page.
		return BitmapFactory.decodeResource(blank.getResources(), id).getPixel(0, 0);
	}

	void click(int id)
	{
		blank.findViewById(id).performClick();
	}

	@Test
	public void opensOnAWhitePageAboveToolbarAndBanner()
	{
		DisplayMetrics display = blank.getResources().getDisplayMetrics();
		ViewGroup banner = blank.findViewById(R.id.ad_view_container);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertEquals(banner.getHeight(), BlankMain.adStatus);
		int toolbar = blank.findViewById(R.id.horizontalScrollView1).getHeight();
		// The view gets the display height less the toolbar and the banner, so adStatus must hold
		// the banner's height in pixels.
		assertEquals(display.heightPixels - toolbar - BlankMain.adStatus, view.getHeight());
		assertEquals(view.getHeight(), BlankView.height);
		for (int[] p : new int[][]{{0, 0}, {BlankView.width / 2, BlankView.height / 2}, {BlankView.width - 1, BlankView.height - 1}})
			assertEquals(WHITE, pixel(p[0], p[1]));
	}

	@Test
	public void aDragDrawsInTheSelectedSlotAndThePickerOkChangesTheSlot()
	{
		Button[] palette = {BlankMain.colorButton1, BlankMain.colorButton2, BlankMain.colorButton3, BlankMain.colorButton4, BlankMain.colorButton5, BlankMain.colorButton6};
		letTimePass();
		// Slots are clicked from 5 down to 0, so the loop ends with slot 0 selected and each click
		// is checked to set colorIndex.
		for (int slot = 5; slot >= 0; slot--)
		{
			palette[slot].performClick();
			assertEquals(slot, BlankMain.colorIndex);
		}
		letTimePass();
		BlankMain.colorButton3.performClick();
		drag(view, 20, 50, 200, 50);
		assertEquals(Color.BLUE, pixel(100, 50));
		// The stroke is AppSettings' default 5 px wide, so a point 10 px off the line stays white.
		assertEquals(WHITE, pixel(100, 60));

		// Clicking the slot that is already selected opens the colour picker instead of only
		// selecting it.
		BlankMain.colorButton3.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		MainTest.slideHue(picker);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(Color.BLUE, BlankMain.colorPalette[2]);
		drag(view, 20, 100, 200, 100);
		// After OK, the slot's new colour is stored in colorPalette[2] and is also the colour that
		// the next stroke paints.
		assertEquals(BlankMain.colorPalette[2], pixel(100, 100));

		BlankMain.colorButton5.performLongClick();
		// A long click on another slot must open a different dialog from the picker already shown.
		assertNotSame(picker, ShadowDialog.getLatestDialog());
	}

	@Test
	public void modeButtonCyclesStrokeWidthsAndStampSizes()
	{
		// Each click of the mode button moves to the next pair of stroke width and stamp width,
		// from 5/64 to 20/128, then 40/256, then back to 5/64.
		int[] widths = {20, 40, 5}, sizes = {128, 256, 64};
		Drawable icon = blank.findViewById(R.id.mode).getBackground();
		for (int i = 0; i < 3; i++)
		{
			click(R.id.mode);
			assertEquals(widths[i], AppSettings.strokeWidth);
			assertEquals(sizes[i], BlankMain.brushBitmap.getWidth());
			assertNotSame(icon, blank.findViewById(R.id.mode).getBackground());
			icon = blank.findViewById(R.id.mode).getBackground();
		}
		click(R.id.mode);
		drag(view, 20, 100, 200, 100);
		// A fifth click gives width 20, a half-width of 10, so y 109 is inside the red stroke and
		// y 111 is outside it.
		assertEquals(Color.RED, pixel(100, 109));
		assertEquals(WHITE, pixel(100, 111));
	}

	@Test
	public void patternButtonStampsAndItsChooserSetsThePattern()
	{
		letTimePass();
		click(R.id.pattern);
		tap(view, 40, 40);
		int first = tileColour(BlankMain.patternIds.get(0));
		// A 64 px stamp centred on x 40 reaches x 71 but not x 73.
		assertEquals(first, pixel(40 + 31, 40));
		assertEquals(WHITE, pixel(40 + 33, 40));
		drag(view, 40, 150, 200, 150);
		// A drag in pattern mode also stamps along the path, so the tile colour appears 31 px
		// below the line.
		assertEquals(first, pixel(120, 150 + 31));

		click(R.id.pattern);
		choose_blank chooser = started(blank, choose_blank.class);
		GridView grid = chooser.findViewById(R.id.gridview);
		assertEquals(BlankMain.patternIds.size(), grid.getAdapter().getCount());
		// Item position 2 selects pattern index 2, and the next tap stamps that pattern.
		grid.performItemClick(null, 2, 2);
		tap(view, 250, 300);
		assertEquals(tileColour(BlankMain.patternIds.get(2)), pixel(250, 300));
	}

	@Test
	public void rainPaintsTheShaderTileAndItsChooserSetsTheTile()
	{
		letTimePass();
		click(R.id.rain);
		drag(view, 20, 50, 200, 50);
		assertEquals(tileColour(BlankMain.shaderIds.get(0)), pixel(100, 50));

		// A long click on rain opens the same chooser, but it lists shaderIds because the fill
		// mode is now shader.
		blank.findViewById(R.id.rain).performLongClick();
		choose_blank chooser = started(blank, choose_blank.class);
		GridView grid = chooser.findViewById(R.id.gridview);
		assertEquals(BlankMain.shaderIds.size(), grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		drag(view, 20, 100, 200, 100);
		assertEquals(tileColour(BlankMain.shaderIds.get(2)), pixel(100, 100));
	}

	@Test
	public void eraserUndoMagicAndNewPage()
	{
		drag(view, 20, 50, 200, 50);
		click(R.id.eraser);
		// The eraser stroke crosses the red line at x 100, whitening that spot while x 50 stays
		// red; undo removes only the eraser stroke.
		drag(view, 100, 20, 100, 80);
		assertEquals(WHITE, pixel(100, 50));
		assertEquals(Color.RED, pixel(50, 50));
		click(R.id.undo);
		assertEquals(Color.RED, pixel(100, 50));

		letTimePass();
		click(R.id.magic);
		int coloured = 0;
		for (int y = 0; y < BlankView.height; y += 10)
			for (int x = 0; x < BlankView.width; x += 10)
				if (pixel(x, y) != WHITE) coloured++;
		// Sampling every 10 px reads about width*height/100 points, so more than half of the
		// samples must be coloured.
		assertTrue(coloured > BlankView.width * BlankView.height / 100 / 2);

		Bitmap drawing = BlankView.canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
		click(R.id.blank);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No on the new-page dialog leaves the bitmap unchanged; Yes whitens every sampled pixel.
		assertTrue(drawing.sameAs(BlankView.canvasBitmap));
		click(R.id.blank);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int y = 0; y < BlankView.height; y += 10)
			for (int x = 0; x < BlankView.width; x += 10)
				assertEquals(WHITE, pixel(x, y));
	}

	@Test
	public void undoReplaysStampsAtTheSizeOfTheirBrushLevel()
	{
		letTimePass();
		click(R.id.pattern);
		tap(view, 40, 40);
		click(R.id.mode);
		tap(view, 250, 70);
		click(R.id.mode);
		click(R.id.eraser);
		drag(view, 0, 200, 319, 200);
		click(R.id.pattern);
		tap(view, 160, 250);
		click(R.id.eraser);
		drag(view, 0, 300, 319, 300);

		click(R.id.undo);
		int tile = tileColour(BlankMain.patternIds.get(0));
		assertEquals(tile, pixel(40 + 31, 40));
		assertEquals(WHITE, pixel(40 + 33, 40));
		// The second stamp was made at 128 px, so its edge is 64 from the centre; the third, at
		// 256 px, reaches 128 from x 160.
		assertEquals(tile, pixel(250 - 63, 70));
		assertEquals(WHITE, pixel(250 - 66, 70));
		assertEquals(tile, pixel(160 - 127, 300));
		assertEquals(WHITE, pixel(160 - 130, 300));
		// The 256 px stamp at y 250 covers y 200 again after the first eraser stroke, so undo must
		// replay each stamp at its own size.
		assertEquals(tile, pixel(160, 200));
	}

	@Test
	public void movesUnderFourPixelsAreDroppedAndARepeatedStampPointStampsOnce()
	{
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 103, 103);
		touch(view, MotionEvent.ACTION_UP, 103, 103);
		// A move of 3 px on each axis is under the 4 px threshold, so nothing is drawn; a 4 px
		// move is drawn.
		assertEquals(WHITE, pixel(104, 100));
		touch(view, MotionEvent.ACTION_DOWN, 100, 150);
		touch(view, MotionEvent.ACTION_MOVE, 104, 150);
		touch(view, MotionEvent.ACTION_UP, 104, 150);
		assertEquals(Color.RED, pixel(104, 150));

		letTimePass();
		click(R.id.pattern);
		int before = BlankView.history.size();
		touch(view, MotionEvent.ACTION_DOWN, 60, 60);
		touch(view, MotionEvent.ACTION_MOVE, 60, 60);
		touch(view, MotionEvent.ACTION_MOVE, 90, 60);
		touch(view, MotionEvent.ACTION_MOVE, 90, 60);
		touch(view, MotionEvent.ACTION_UP, 90, 60);
		// The repeated point (60,60) and the repeated point (90,60) each add one entry, so history
		// grows by exactly two.
		assertEquals(before + 2, BlankView.history.size());
	}
}
