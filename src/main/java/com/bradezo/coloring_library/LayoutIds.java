package com.bradezo.coloring_library;

/** The layout resources that the screens use. */
public class LayoutIds
{
	public static final int brush_size = R.layout.brush_size;
	public static final int help_layout = R.layout.help_layout;
	public static final int main = R.layout.main;
	public static final int open = R.layout.open;
	public static final int transparency = R.layout.transparency;
}
