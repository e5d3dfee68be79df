/*
 * Tests save, share, leaving with Back, the storage permission and ads in both games. Pictures
 * land in ColoringImages under the external storage directory. Tests delete them first, so file
 * counts start from zero. press lets time pass, clicks a view and idles. answer clicks a button on
 * the latest AlertDialog and idles. InterstitialAd.timesShown and AdSettings.bannerUnit are
 * static, so ad counts are taken relative to their value at the start of a test.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.bradezo.framework_library.AdSettings;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save, share, leaving with Back, the storage permission and the ads, in both games. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareAdsTest extends ScreenDriver
{
	static File folder()
	{
		return new File(Environment.getExternalStorageDirectory(), "ColoringImages");
	}

	static File[] saved()
	{
		File[] files = folder().listFiles();
		// listFiles returns null when the folder is missing, so this gives an empty array instead.
		return files == null ? new File[0] : files;
	}

	static void press(Activity screen, int id)
	{
		letTimePass();
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one new file, named ColorPage and a time in milliseconds, handed to the media scanner. */
	static Bitmap onlySavedPicture(long before)
	{
		File[] files = saved();
		// There must be exactly one file, named ColorPage, digits, .png, and passed to the media
		// scanner.
		assertEquals(1, files.length);
		String name = files[0].getName();
		assertTrue(name.matches("ColorPage\\d+\\.png"));
		// replaceAll strips non-digits, so "ColorPage12345.png" becomes 12345, which must not be
		// earlier than the test's start time.
		assertTrue(Long.parseLong(name.replaceAll("\\D", "")) >= before);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
		try (java.io.FileInputStream in = new java.io.FileInputStream(files[0]))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (java.io.IOException e)
		{
			// A file that cannot be read fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	@Test
	public void saveWritesThePageAsAPngWithTheSavedToastInBothGames()
	{
		long before = System.currentTimeMillis();
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		// A tap fills the centre red. The saved picture must match the view's size and keep the
		// corner white.
		tap(Main.puzzleView, PuzzleView.width / 2, PuzzleView.height / 2);
		press(main, R.id.save);
		assertEquals(main.getString(R.string.img_saved), ShadowToast.getTextOfLatestToast());
		Bitmap picture = onlySavedPicture(before);
		assertEquals(PuzzleView.width, picture.getWidth());
		assertEquals(PuzzleView.height, picture.getHeight());
		assertEquals(Color.RED, picture.getPixel(PuzzleView.width / 2, PuzzleView.height / 2));
		assertEquals(Color.WHITE, picture.getPixel(1, 1));

		// Deleting the file means the next check again finds exactly one file.
		saved()[0].delete();
		BlankMain blank = openFromStart(R.id.Blank, BlankMain.class);
		drag(BlankMain.blankView, 20, 50, 200, 50);
		press(blank, R.id.save);
		picture = onlySavedPicture(before);
		assertEquals(BlankView.height, picture.getHeight());
		assertEquals(Color.RED, picture.getPixel(100, 50));
	}

	/** Also the share button's user actions: the FileProvider keeps its first storage root for the process. */
	@Test
	public void shareSavesQuietlyAndSendsTheFileThroughTheFileProviderAndEveryThirdShowsAnInterstitial()
	{
		// Each game presses share three times.
		for (Activity game : new Activity[]{openFromStart(R.id.ColoringPage, Main.class), openFromStart(R.id.Blank, BlankMain.class)})
		{
			int shown = InterstitialAd.timesShown;
			for (int i = 0; i < 3; i++)
			{
				// Clearing files makes saved()[0] the file from this press, and resetting toasts
				// lets the test show that share makes no toast.
				for (File file : saved()) file.delete();
				ShadowToast.reset();
				press(game, R.id.share);
			}
			// Three shares add exactly one interstitial.
			assertEquals(shown + 1, InterstitialAd.timesShown);
			assertNull(ShadowToast.getLatestToast());
			File file = saved()[0];
			// The started activity must be a chooser wrapping an ACTION_SEND of a PNG whose stream
			// URI ends with the saved file's name.
			Intent chooser = shadowOf(game).peekNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("image/png", send.getType());
			Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("bradezo.coloring.christmas.provider", stream.getAuthority());
			assertTrue(stream.getPath().endsWith("/" + file.getName()));
		}
	}

	@Test
	public void aSaveThatCannotWriteSaysSoAndShareSendsNothing() throws java.io.IOException
	{
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		// A file stands where the folder goes, so nothing can be written.
		folder().getParentFile().mkdirs();
		// createNewFile returns true only when nothing stood at that path, so this also requires a
		// clean start.
		assertTrue(folder().createNewFile());
		// Clearing earlier starts means a null below proves share started nothing.
		shadowOf(main).clearNextStartedActivities();
		press(main, R.id.share);
		assertEquals(main.getString(R.string.img_not_saved), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// Removes the blocking file for the tests that follow.
		folder().delete();
	}

	@Test
	public void backAsksYesSavesAndLeavesNoLeavesWithoutSaving()
	{
		for (Class<? extends Activity> screen : java.util.Arrays.asList(Main.class, BlankMain.class))
		{
			for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE})
			{
				for (File file : saved()) file.delete();
				ShadowToast.reset();
				Activity game = openFromStart(screen == Main.class ? R.id.ColoringPage : R.id.Blank, screen);
				game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				// Back opens a question instead of leaving, and either answer then finishes the
				// game.
				assertFalse(game.isFinishing());
				answer(button);
				assertTrue(game.isFinishing());
				boolean yes = button == AlertDialog.BUTTON_POSITIVE;
				// Yes writes one file and shows the saved toast. No writes none and shows no
				// toast.
				assertEquals(yes ? 1 : 0, saved().length);
				assertEquals(yes ? game.getString(R.string.img_saved) : null, ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void deniedStorageShowsThePermissionDialogWhoseOkAsksAgainAndAGrantSavesAgain()
	{
		Main main = openFromStart(R.id.ColoringPage, Main.class);
		BlankMain blank = openFromStart(R.id.Blank, BlankMain.class);
		for (Activity game : new Activity[]{main, blank})
		{
			String[] permission = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// Feeds a denial into the game's result callback, with request code 200.
			game.onRequestPermissionsResult(200, permission, new int[]{PackageManager.PERMISSION_DENIED});
			for (int id : new int[]{R.id.save, R.id.share})
			{
				// Keeps the last request, so the test can see that OK makes a new one.
				ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
				press(game, id);
				assertEquals(0, saved().length);
				// Save shows request_write_permission2 and share shows request_write_permission.
				assertEquals(game.getString(id == R.id.save ? R.string.request_write_permission2 : R.string.request_write_permission),
						shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
				answer(AlertDialog.BUTTON_POSITIVE);
				assertNotSame(asked, shadowOf(game).getLastRequestedPermission());
				assertEquals(200, shadowOf(game).getLastRequestedPermission().requestCode);
			}
			// After a grant, save writes one file again.
			game.onRequestPermissionsResult(200, permission, new int[]{PackageManager.PERMISSION_GRANTED});
			press(game, R.id.save);
			assertEquals(1, saved().length);
			saved()[0].delete();
		}
	}

	@Test
	public void bannerFailureClosesTheGameAndEveryThirdImagesOrNewPageShowsAnInterstitial()
	{
		// With bannerUnit cleared, each game must be finishing as soon as it opens. The value is
		// set back before the ad counts are checked.
		AdSettings.bannerUnit = "";
		assertTrue(openFromStart(R.id.ColoringPage, Main.class).isFinishing());
		assertTrue(openFromStart(R.id.Blank, BlankMain.class).isFinishing());
		AdSettings.bannerUnit = "banner";

		Main main = openFromStart(R.id.ColoringPage, Main.class);
		int shown = InterstitialAd.timesShown;
		// Three picks from the images chooser add one interstitial.
		for (int i = 0; i < 3; i++)
		{
			press(main, R.id.images);
			GridView grid = started(main, choose_book.class).findViewById(R.id.gridview);
			grid.performItemClick(null, 0, 0);
		}
		assertEquals(shown + 1, InterstitialAd.timesShown);
		BlankMain blank = openFromStart(R.id.Blank, BlankMain.class);
		for (int i = 0; i < 3; i++)
		{
			// Each press of the blank button is answered Yes. Three of them bring the count to two
			// over its start.
			press(blank, R.id.blank);
			answer(AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(shown + 2, InterstitialAd.timesShown);
	}
}
