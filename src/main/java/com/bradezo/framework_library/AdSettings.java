package com.bradezo.framework_library;

/**
 * Ad settings of this app.
 */
public class AdSettings
{
	/** The banner's ad unit; an empty one cannot be set up. */
	public static String bannerUnit = "banner";
}
