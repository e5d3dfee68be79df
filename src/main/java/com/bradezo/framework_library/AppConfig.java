package com.bradezo.framework_library;

/**
 * Fixed facts about the app.
 */
public class AppConfig
{
	/** The application id; the FileProvider's authority is this plus ".provider". */
	public static final String packageName = "bradezo.coloring.christmas";
}
