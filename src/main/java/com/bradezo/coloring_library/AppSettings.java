package com.bradezo.coloring_library;

import android.content.SharedPreferences;

/**
 * Settings shared by every screen of the app.
 */
public class AppSettings
{
	/** What the choosers pick and how the blank page paints: plain colour, picture, shader or pattern. */
	public enum FillMode {none, pictures, shader, pattern}

	public static FillMode fillMode = FillMode.none;

	/** Set by the Application before any screen opens. */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;

	public static boolean soundOn = true;
	/** Stroke width in pixels and stroke alpha, applied by both drawing views every frame. */
	public static int strokeWidth = 5;
	public static int alpha = 255;

	public static int coloringBg = R.drawable.coloring_bg;
	public static int blankBg = R.drawable.blank_bg;
	public static int musicOnIcon = R.drawable.music_on;
	public static int musicOffIcon = R.drawable.music_off;
	public static int helpIcon = R.drawable.help;
	public static int patternIcon = R.drawable.pattern;
	public static int backgroundMusic = R.raw.music;
}
