/*
 * Exercises the picture-coloring screen opened from Start. The state lives in static fields of
 * Main, PuzzleView and AppSettings, so openMain reads them again before each test. Taps, drags and
 * pinches go to the PuzzleView. Results are read as pixels of the bitmap it fills: white for
 * unpainted, opaque black for outline, and blue, red or cyan for chosen colours.
 * PuzzleView.actions gives the count of recorded fills and strokes, which undo replays. Also
 * covers the colour picker dialog, the shader tile chooser and the picture chooser, both of which
 * are choose_book.
 */
package com.bradezo.coloring_library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture coloring: Main and PuzzleView opened from Start's Coloring button, and choose_book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest extends ScreenDriver
{
	/**
	 * Fully opaque ARGB ints, compared directly against getPixel results.
	 */
	static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
	Main main;
	PuzzleView view;
	/**
	 * The centre of the picture in bitmap coordinates. In the first picture this point lies inside
	 * an outline, which the opening test confirms.
	 */
	int centerX, centerY;

	@Before
	public void openMain()
	{
		main = openFromStart(R.id.ColoringPage, Main.class);
		view = Main.puzzleView;
		centerX = PuzzleView.width / 2;
		centerY = PuzzleView.height / 2;
	}

	int pixel(int x, int y)
	{
		// Reads the bitmap, not the screen, so zoom and pan do not change these coordinates.
		return PuzzleView.fillBitmap.getPixel(x, y);
	}

	/** The first outline pixel met going right from x along row y. */
	int outlineRightOf(int x, int y)
	{
		while (pixel(x, y) != BLACK) x++;
		// The loop has no bound of its own. On a row with no outline to the right of x, x runs to
		// the bitmap width, where getPixel throws IllegalArgumentException.
		return x;
	}

	void clickMode(int times)
	{
		for (int i = 0; i < times; i++) main.modeButton.performClick();
	}

	@Test
	public void opensOnFirstPictureAsBlackOutlineAboveToolbarAndBanner()
	{
		// The drawing view must fill the display height minus the toolbar and the banner, and
		// adResult must equal the banner's height.
		DisplayMetrics display = main.getResources().getDisplayMetrics();
		ViewGroup banner = main.findViewById(R.id.ad_view_container);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertEquals(banner.getHeight(), Main.adResult);
		int toolbar = main.findViewById(R.id.horizontalScrollView1).getHeight();
		assertEquals(display.heightPixels - toolbar - Main.adResult, view.getHeight());
		assertEquals(view.getHeight(), PuzzleView.height);

		// The centre and the corner start white, with an outline between them, so a fill at the
		// centre stays bounded.
		assertEquals(WHITE, pixel(centerX, centerY));
		assertEquals(WHITE, pixel(1, 1));
		assertTrue(outlineRightOf(centerX, centerY) < PuzzleView.width);
	}

	@Test
	public void fillFloodsTheTappedAreaWithTheSelectedColourAndNeverTheOutline()
	{
		Button[] palette = {Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6};
		letTimePass();
		// Clicks the slots from last to first, so each click must set currentColorIndex to its own
		// index, 5 down to 0, rather than keep an earlier value.
		for (int slot = 5; slot >= 0; slot--)
		{
			palette[slot].performClick();
			assertEquals(slot, Main.currentColorIndex);
		}
		letTimePass();
		// The third slot, which the fills below must paint as Color.BLUE.
		Main.colorButton3.performClick();

		int edge = outlineRightOf(centerX, centerY);
		// A tap on an outline pixel records no action and leaves the pixel black.
		tap(view, edge, centerY);
		assertEquals(0, PuzzleView.actions.size());
		assertEquals(BLACK, pixel(edge, centerY));

		// The fill reaches the pixel just left of the outline, keeps the outline black and leaves
		// the separate outer area white.
		tap(view, centerX, centerY);
		assertEquals(Color.BLUE, pixel(centerX, centerY));
		assertEquals(Color.BLUE, pixel(edge - 1, centerY));
		assertEquals(BLACK, pixel(edge, centerY));
		assertEquals(WHITE, pixel(1, 1));

		// The eraser's fill does not start on an outline pixel either.
		main.findViewById(R.id.eraser).performClick();
		// The action count stays at 1, the earlier fill, so the eraser's tap added nothing.
		tap(view, edge, centerY);
		assertEquals(1, PuzzleView.actions.size());
		assertEquals(BLACK, pixel(edge, centerY));
		assertEquals(Color.BLUE, pixel(edge - 1, centerY));
	}

	@Test
	public void modeButtonCyclesFillAndStrokeWidthsAndADragDrawsThatWidth()
	{
		// Widths for brushMode 2, 3 and 4. The fourth click wraps back to mode 1, whose width is
		// not checked.
		int[] widths = {5, 20, 40};
		Drawable icon = main.modeButton.getBackground();
		for (int i = 0; i < 4; i++)
		{
			clickMode(1);
			assertEquals(i < 3 ? i + 2 : 1, Main.brushMode);
			if (i < 3) assertEquals(widths[i], AppSettings.strokeWidth);
			// Every click must install a different background drawable.
			assertNotSame(icon, main.modeButton.getBackground());
			icon = main.modeButton.getBackground();
		}
		// From mode 1, three clicks reach mode 4 with width 40. The line centred on centreY covers
		// about 20 px on each side, so 15 below is red and 25 below is still white.
		clickMode(3);
		drag(view, centerX - 60, centerY, centerX + 60, centerY);
		assertEquals(Color.RED, pixel(centerX, centerY + 15));
		assertEquals(WHITE, pixel(centerX, centerY + 25));
		assertEquals(1, PuzzleView.actions.size());
	}

	@Test
	public void colourPickerOkChangesTheSlotAndCancelChangesNothing()
	{
		letTimePass();
		// The second click on the already selected slot is what brings up the picker read next.
		Main.colorButton2.performClick();
		Main.colorButton2.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		slideHue(picker);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's callbacks run before the palette and the paint are read.
		shadowOf(Looper.getMainLooper()).idle();
		// OK stores the slid hue in palette[1], which must differ from green, and the stroke paint
		// takes that colour.
		assertNotEquals(Color.GREEN, Main.palette[1]);
		assertEquals(Main.palette[1], PuzzleView.strokePaint.getColor());

		// A long click also opens the picker. Cancel must leave the fourth slot at cyan.
		Main.colorButton4.performLongClick();
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		slideHue(picker);
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.CYAN, Main.palette[3]);
	}

	/** Drags the picker's hue bar to half its height (cyan). */
	static void slideHue(Dialog picker)
	{
		// Idling first lets the dialog lay out, so the hue view has a measured height to aim at.
		shadowOf(Looper.getMainLooper()).idle();
		View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 5 px in, at half height, with one shared time stamp.
		hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, hue.getMeasuredHeight() / 2f, 0));
		hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, hue.getMeasuredHeight() / 2f, 0));
	}

	@Test
	public void rainSelectsTheShaderBrushAndItsChooserSetsTheTile()
	{
		letTimePass();
		Main.rainButton.performClick();
		// Rain sets mode 4 with width 40. A stroke then shows the first tile's top-left colour.
		assertEquals(4, Main.brushMode);
		assertEquals(40, AppSettings.strokeWidth);
		drag(view, centerX - 60, centerY - 40, centerX + 60, centerY - 40);
		assertEquals(tileColour(Main.shaderIds.get(0)), pixel(centerX, centerY - 40));

		Main.rainButton.performLongClick();
		// The long click starts choose_book with one grid item per shader id. Picking position 1
		// closes it, and the next stroke shows the second tile.
		choose_book chooser = started(main, choose_book.class);
		GridView grid = chooser.findViewById(R.id.gridview);
		assertEquals(Main.shaderIds.size(), grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		assertTrue(chooser.isFinishing());
		drag(view, centerX - 60, centerY + 40, centerX + 60, centerY + 40);
		assertEquals(tileColour(Main.shaderIds.get(1)), pixel(centerX, centerY + 40));
	}

	int tileColour(int id)
	{
		// Decodes the tile resource and takes its top-left pixel as the colour expected under a
		// stroke.
		return android.graphics.BitmapFactory.decodeResource(main.getResources(), id).getPixel(0, 0);
	}

	@Test
	public void imagesButtonOpensThePicturesAndAPickLoadsIt()
	{
		// raw/p2 is a rectangle whose left side stands at a sixth of the width, outside p1's circle.
		int side = PuzzleView.width / 6;
		// Before the pick, this column is white in the first picture.
		assertEquals(WHITE, pixel(side, centerY));
		choose_book chooser = open(main, main.findViewById(R.id.images), choose_book.class);
		GridView grid = chooser.findViewById(R.id.gridview);
		assertEquals(Main.pictureDrawableIds.size(), grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		// Position 1 sets currentState to 1. The new outline must then lie within 5 px to the
		// right of side - 5.
		assertEquals(1, Main.currentState);
		assertEquals(BLACK, pixel(outlineRightOf(side - 5, centerY), centerY));
		assertTrue(outlineRightOf(side - 5, centerY) <= side + 5);
	}

	@Test
	public void eraserPaintsWhiteUndoReplaysTheRestAndMagicFillsEveryArea()
	{
		// First fills the centre red, then draws a red line along row 10 in the stroke mode.
		tap(view, centerX, centerY);
		clickMode(3);
		drag(view, 10, 10, 100, 10);
		assertEquals(Color.RED, pixel(50, 10));

		// The eraser drag whitens the centre. After one more mode click, a tap in the outer area
		// erase-fills it, which whitens the line on row 10 as well.
		main.findViewById(R.id.eraser).performClick();
		drag(view, centerX - 60, centerY, centerX + 60, centerY);
		assertEquals(WHITE, pixel(centerX, centerY));
		clickMode(1);
		tap(view, 5, PuzzleView.height - 5);
		assertEquals(WHITE, pixel(50, 10));

		// Each undo drops the newest action and replays the rest. The first brings the line back,
		// the second the centre fill that the eraser drag had covered.
		view.undo();
		assertEquals(Color.RED, pixel(50, 10));
		view.undo();
		assertEquals(Color.RED, pixel(centerX, centerY));

		letTimePass();
		// Magic gives the inside and the outside distinct, non-white colours. One undo click
		// returns both points to white.
		main.findViewById(R.id.magic).performClick();
		int inside = pixel(centerX, centerY), outside = pixel(1, 1);
		assertTrue(inside != WHITE && outside != WHITE && inside != outside);
		main.findViewById(R.id.undo).performClick();
		assertEquals(WHITE, pixel(centerX, centerY));
		assertEquals(WHITE, pixel(1, 1));
	}

	@Test
	public void pinchZoomsAndATapFillsThePictureUnderTheFinger()
	{
		// Pinches from fingers 60 and 90 px off centre to 150 and 180. The scale must rise above
		// 1.5 without passing the 5 cap.
		pinch(60, 90, 150, 180);
		assertTrue(view.scaleX > 1.5f && view.scaleX <= 5f);
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		frame(view);

		// Unzoomed, this point lies outside the circle; zoomed about the centre, it is inside.
		tap(view, 20, centerY);
		assertEquals(WHITE, pixel(20, centerY));
		assertEquals(Color.RED, pixel(centerX, centerY));
		Bitmap screen = frame(view);
		assertEquals(Color.RED, screen.getPixel(20, centerY));

		// Two more wide pinches must stop at the upper bound 5.
		pinch(20, 30, 160, 185);
		pinch(20, 30, 160, 185);
		assertEquals(5f, view.scaleX, 0.01f);
	}

	@Test
	public void floodFillStopsAtTheOutlineAndReachesThePictureEdgesAndFirstAndLastRows()
	{
		int w = PuzzleView.width, h = PuzzleView.height;
		// outlineMask is indexed y * w + x. This builds a one-pixel wall at column 10 on every row
		// and whitens all pixels.
		java.util.Arrays.fill(PuzzleView.outlineMask, (byte) 0);
		for (int y = 0; y < h; y++) PuzzleView.outlineMask[y * w + 10] = 1;
		java.util.Arrays.fill(PuzzleView.pixels, WHITE);

		// A fill from the bottom-right corner must cover everything right of the wall, including
		// the first and last rows, and leave the wall and column 9 white.
		view.floodFill(w - 1, h - 1, Color.RED);
		int[] p = PuzzleView.pixels;
		assertEquals(Color.RED, p[11]);
		assertEquals(Color.RED, p[w - 1]);
		assertEquals(Color.RED, p[(h - 1) * w + 11]);
		assertEquals(WHITE, p[(h / 2) * w + 10]);
		assertEquals(WHITE, p[(h / 2) * w + 9]);

		// A fill from (0, 0) covers the left strip down to the last row. The wall stays white and
		// the right side stays red.
		view.floodFill(0, 0, Color.BLUE);
		assertEquals(Color.BLUE, p[9]);
		assertEquals(Color.BLUE, p[(h - 1) * w]);
		assertEquals(Color.BLUE, p[(h - 1) * w + 9]);
		assertEquals(WHITE, p[(h - 1) * w + 10]);
		assertEquals(Color.RED, p[(h - 1) * w + 11]);
	}

	@Test
	public void undoReplaysConsecutiveMagicActionsAndTheFillAfterThem()
	{
		letTimePass();
		main.findViewById(R.id.magic).performClick();
		int inside = pixel(centerX, centerY), outside = pixel(1, 1);
		int magicActions = PuzzleView.actions.size();
		// A single magic click records at least two actions.
		assertTrue(magicActions >= 2);

		tap(view, centerX, centerY);
		clickMode(3);
		drag(view, 5, 5, 100, 5);
		// The fill and the stroke add exactly two more.
		assertEquals(magicActions + 2, PuzzleView.actions.size());

		// The first undo removes only the line, giving back the outside colour on row 5. The
		// second removes the fill and restores both magic colours, so every magic action is
		// replayed.
		view.undo();
		assertEquals(outside, pixel(50, 5));
		assertEquals(Color.RED, pixel(centerX, centerY));
		view.undo();
		assertEquals(inside, pixel(centerX, centerY));
		assertEquals(outside, pixel(1, 1));
	}

	/** Two fingers about the view's centre move from (±dx0, ±dy0) to (±dx1, ±dy1). */
	void pinch(float dx0, float dy0, float dx1, float dy1)
	{
		// All events share one down time, and each step's event time is 20 ms later.
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// Steps run from 0 to 11. Step 0 sends ACTION_DOWN for pointer 0, then POINTER_DOWN for
		// index 1. Steps 1 to 10 move linearly with f = step / 10; for example dx0 60 and dx1 150
		// give dx 105 at step 5. Step 11 keeps f at 1 and sends POINTER_UP for index 1, then
		// ACTION_UP.
		int steps = 10;
		for (int step = 0; step <= steps + 1; step++)
		{
			float f = Math.min(step, steps) / (float) steps;
			float dx = dx0 + (dx1 - dx0) * f, dy = dy0 + (dy1 - dy0) * f;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++)
			{
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = centerX + (i == 0 ? -dx : dx);
				coords[i].y = centerY + (i == 0 ? -dy : dy);
			}
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step > steps ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (step == 0) view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			if (step > steps) view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}
}
