/*
 * Tests the transparency and brush-size screens opened from the toolbars of Main and BlankMain.
 * turn sets a NumberPicker value and calls its listener, as a swipe would. The preview is then
 * drawn with frame, and the next stroke is read from PuzzleView.fillBitmap or
 * BlankView.canvasBitmap. The chosen alpha and width live in AppSettings, so a value chosen in one
 * game is where the other game's picker opens.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The transparency and brush-size screens, opened from both games' toolbars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerScreensTest extends ScreenDriver
{
	/** Turns the picker to index as a user's swipe does: the value, then its listener. */
	static void turn(Activity screen, int index)
	{
		NumberPicker picker = screen.findViewById(R.id.np);
		int old = picker.getValue();
		picker.setValue(index);
		// setValue on its own does not call the change listener, so the test calls it by hand with
		// the old and new index.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
	}

	/** The red of a stroke drawn at alpha over white keeps red and scales green by 1 - alpha. */
	static void assertRedAtAlpha(int alpha, int pixel)
	{
		// Red over white keeps red at 255, and green becomes 255 - alpha. For alpha 105, green is
		// near 150; the tolerance of 2 absorbs rounding in blending.
		assertEquals(255, Color.red(pixel));
		assertEquals(255 - alpha, Color.green(pixel), 2);
	}

	/** The thickness of the line that crosses column x, measured at the row y inside it. */
	static int thickness(Bitmap bitmap, int x, int y)
	{
		// Walks up and down from (x, y) while pixels are not white, stopping at the bitmap's
		// edges. It returns the inclusive run, so rows 20 to 59 give 40.
		int top = y, bottom = y;
		while (top > 0 && bitmap.getPixel(x, top - 1) != Color.WHITE) top--;
		while (bottom < bitmap.getHeight() - 1 && bitmap.getPixel(x, bottom + 1) != Color.WHITE) bottom++;
		return bottom - top + 1;
	}

	@Test
	public void chosenTransparencyPreviewsAndReachesTheNextStrokeInBothGames()
	{
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		TransparencyMain transparency = open(main, Main.transparentButton, TransparencyMain.class);
		NumberPicker picker = transparency.findViewById(R.id.np);
		// The values checked fit alpha = 15 + 10 × index: index 9 gives 105, 4 gives 55, 0 gives
		// 15, and the last index, 24, gives 255.
		assertEquals(24, picker.getValue());
		turn(transparency, 9);
		assertEquals(105, AppSettings.alpha);
		View preview = transparency.findViewById(R.id.puzzle);
		assertRedAtAlpha(105, frame(preview).getPixel(preview.getWidth() / 2, TransparencyView.viewHeight / 2));
		transparency.finish();

		// One mode click leaves fill mode, so the drag draws a stroke at the chosen alpha.
		main.modeButton.performClick();
		drag(Main.puzzleView, 20, 20, 200, 20);
		assertRedAtAlpha(105, PuzzleView.fillBitmap.getPixel(100, 20));

		BlankMain blank = openFromStart(R.id.Blank, BlankMain.class);
		transparency = open(blank, BlankMain.transparentButton, TransparencyMain.class);
		// The second game's picker opens on 9, the index chosen in the first game.
		assertEquals(9, ((NumberPicker) transparency.findViewById(R.id.np)).getValue());
		turn(transparency, 4);
		transparency.finish();
		drag(BlankMain.blankView, 20, 20, 200, 20);
		assertRedAtAlpha(55, BlankView.canvasBitmap.getPixel(100, 20));
	}

	@Test
	public void transparencyPickerShowsFifteenToTwoFiftyFiveAndMapsItsEnds()
	{
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		TransparencyMain transparency = open(main, Main.transparentButton, TransparencyMain.class);
		NumberPicker picker = transparency.findViewById(R.id.np);
		String[] shown = picker.getDisplayedValues();
		// There is one displayed string for each index from 0 to the maximum.
		assertEquals(picker.getMaxValue() + 1, shown.length);
		assertEquals("15", shown[0]);
		assertEquals("255", shown[shown.length - 1]);
		turn(transparency, 0);
		assertEquals(15, AppSettings.alpha);
		turn(transparency, picker.getMaxValue());
		assertEquals(255, AppSettings.alpha);
	}

	@Test
	public void chosenBrushSizePreviewsAndReachesTheNextStrokeInBothGames()
	{
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		// Three mode clicks reach width 40, then the long click opens BrushSizeMain.
		for (int i = 0; i < 3; i++) main.modeButton.performClick();
		main.modeButton.performLongClick();
		BrushSizeMain brushSize = started(main, BrushSizeMain.class);
		NumberPicker picker = brushSize.findViewById(R.id.np);
		assertEquals(5, picker.getMinValue());
		assertEquals(100, picker.getMaxValue());
		// It opens on the width in use, 40 after three mode steps.
		assertEquals(40, picker.getValue());
		View preview = brushSize.findViewById(R.id.puzzle);
		// The measured thickness may be off by 1 from the chosen width.
		assertEquals(40, thickness(frame(preview), preview.getWidth() / 2, BrushSizeView.viewHeight / 2), 1);
		turn(brushSize, 30);
		assertEquals(30, thickness(frame(preview), preview.getWidth() / 2, BrushSizeView.viewHeight / 2), 1);
		brushSize.finish();
		drag(Main.puzzleView, 20, 40, 200, 40);
		assertEquals(30, thickness(PuzzleView.fillBitmap, 100, 40), 1);

		BlankMain blank = openFromStart(R.id.Blank, BlankMain.class);
		// In the blank game, a long click on mode opens the same screen.
		blank.findViewById(R.id.mode).performLongClick();
		brushSize = started(blank, BrushSizeMain.class);
		turn(brushSize, 60);
		brushSize.finish();
		drag(BlankMain.blankView, 20, 60, 200, 60);
		assertEquals(60, thickness(BlankView.canvasBitmap, 100, 60), 1);
	}
}
