/*
 * Covers background music and what stops or restarts it. Each test builds BackgroundSoundService
 * directly and registers its binder, so Start's bind reaches that same instance, whose MediaPlayer
 * is checked for playing and looping. Tests launch Start, run the service's start command, then
 * change foreground state, the sound switch, the call state or the screen broadcasts, or send
 * commands through Start.sendToService. They idle the main looper after each change so posted work
 * runs. The static flags screenOn and exitRequested are reset before each test, and the service is
 * destroyed after it.
 */
package com.bradezo.coloring_library;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.bradezo.framework_library.AppState;
import com.bradezo.framework_library.ScreenReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music, the sound switch, calls, screen-off and the exit dialog, from the launcher's Start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest extends ScreenDriver
{
	Application app;
	ServiceController<BackgroundSoundService> service;
	MediaPlayer player;

	@Before
	public void startMusicService()
	{
		// Every data source reports a 1000 ms duration and no preparation delay, so the shadow
		// player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ScreenReceiver.screenOn = true;
		AppState.exitRequested = false;
		app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BackgroundSoundService.class).setAction("BackgroundSoundService");
		service = Robolectric.buildService(BackgroundSoundService.class, intent).create();
		player = service.get().player;
		// Robolectric hands this binder to any bindService call for the service's component, so
		// Start binds to the instance built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundSoundService.class), service.get().onBind(intent));
	}

	@After
	public void stopMusicService()
	{
		service.destroy();
	}

	ActivityController<Start> launchStart()
	{
		// setup runs create, start and resume, and idling runs the posted bind callbacks.
		ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	/** Waits up to two seconds for the service's 500 ms check, run on the main thread, to bring the player to state. */
	static void await(BooleanSupplier state)
	{
		// At most 40 rounds of a real 50 ms sleep and a looper idle, about two seconds in all. The
		// final assert fails the test if the state never comes.
		for (int i = 0; i < 40 && !state.getAsBoolean(); i++)
		{
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(state.getAsBoolean());
	}

	void send(String command)
	{
		Start.sendToService(command);
		shadowOf(Looper.getMainLooper()).idle();
	}

	int musicIcon(Start start)
	{
		// Compares pixel (32, 32) of the button's bitmap with the same pixel of the on and off
		// icon resources. The background must be a BitmapDrawable, or the cast throws.
		return ((BitmapDrawable) start.findViewById(R.id.music).getBackground()).getBitmap().getPixel(32, 32);
	}

	int iconColour(int id)
	{
		return android.graphics.BitmapFactory.decodeResource(app.getResources(), id).getPixel(32, 32);
	}

	@Test
	public void startRunsTheServicesAndMusicPlaysOnlyWhileTheAppIsInFront()
	{
		ActivityController<Start> start = launchStart();
		// Start starts LockService first and the music service second, in that order on the queue
		// of started services.
		assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent music = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundSoundService.class.getName(), music.getComponent().getClassName());
		assertTrue(Start.serviceBound);

		// Delivers Start's own service intent, so the player starts playing and looping.
		service.withIntent(music).startCommand(0, 1);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Leaving the foreground makes canPlay false, and the periodic check then pauses the
		// player.
		start.pause().stop();
		assertFalse(SoundState.canPlay());
		await(() -> !player.isPlaying());
		start.start().resume();
		await(() -> player.isPlaying());
	}

	@Test
	public void musicButtonSwitchesTheIconAndThePlayerAndTheChoiceSurvivesARestart()
	{
		ActivityController<Start> controller = launchStart();
		Start start = controller.get();
		service.startCommand(0, 1);
		View button = start.findViewById(R.id.music);
		// Each click flips soundOn, the player and the icon, and idling lets the change reach the
		// service.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppSettings.soundOn);
		assertFalse(player.isPlaying());
		assertEquals(iconColour(AppSettings.musicOffIcon), musicIcon(start));
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertEquals(iconColour(AppSettings.musicOnIcon), musicIcon(start));

		// A third click turns sound off again. soundOn is forced back to true after Start is
		// destroyed, and a new Start still reads off, so the choice is kept beyond the static
		// field.
		button.performClick();
		controller.pause().stop().destroy();
		AppSettings.soundOn = true;
		Start again = launchStart().get();
		assertFalse(AppSettings.soundOn);
		assertEquals(iconColour(AppSettings.musicOffIcon), musicIcon(again));
	}

	@Test
	public void callsPauseTheMusicAndIdleResumesItOnlyWhenSoundIsOnAndTheAppInFront()
	{
		ActivityController<Start> start = launchStart();
		service.startCommand(0, 1);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		// Ringing and off-hook each pause the player, and idle resumes it.
		for (int call : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK})
		{
			shadowOf(telephony).setCallState(call);
			assertFalse(player.isPlaying());
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertTrue(player.isPlaying());
		}

		// Idle must not resume the player while sound is off, nor while Start is paused and
		// stopped.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppSettings.soundOn = false;
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
		AppSettings.soundOn = true;
		start.pause().stop();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
	}

	@Test
	public void withTheScreenOffAMessagePausesTheMusicBeforeItActs()
	{
		launchStart();
		service.startCommand(0, 1);
		// LockService is created before the screen-off broadcast, and screenOn must read false
		// afterwards.
		Robolectric.buildService(LockService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScreenReceiver.screenOn);
		// With the screen off, "on" still leaves the player playing, while "status" pauses it.
		send("on");
		assertTrue(player.isPlaying());
		send("status");
		assertFalse(player.isPlaying());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// With the screen back on, "status" after "on" keeps playing, and after "off" the player
		// stays paused.
		send("on");
		send("status");
		assertTrue(player.isPlaying());
		send("off");
		send("status");
		assertFalse(player.isPlaying());
	}

	@Test
	public void aMessageBeforeTheServiceIsBoundIsDropped()
	{
		service.startCommand(0, 1);
		// With serviceBound cleared, sendToService drops "off" and the music keeps playing.
		Start.serviceBound = false;
		Start.sendToService("off");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
	}

	@Test
	public void backAsksToExitYesFinishesAndNoStays()
	{
		// No first, then Yes, each on a fresh Start.
		for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE})
		{
			Start start = launchStart().get();
			// Both the down and the up of Back are sent before the dialog is read.
			start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Only Yes finishes Start and sets exitRequested.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, start.isFinishing());
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, AppState.exitRequested);
		}
	}
}
