package com.bradezo.framework_library;

/**
 * App-wide state flags shared by the screens and the sound service.
 */
public class AppState
{
	/** Set by the exit dialog's Yes on the start screen. */
	public static boolean exitRequested = false;
	/** True while at least one of the app's activities is started. */
	public static boolean foreground = false;
}
