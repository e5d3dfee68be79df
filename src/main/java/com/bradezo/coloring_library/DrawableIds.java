package com.bradezo.coloring_library;

/** The drawable resources that the screens use. */
public class DrawableIds
{
	public static final int color_big = R.drawable.color_big;
	public static final int color_fill = R.drawable.color_fill;
	public static final int color_small = R.drawable.color_small;
	public static final int empty = R.drawable.empty;
	public static final int eraser = R.drawable.eraser;
	public static final int images = R.drawable.images;
	public static final int magic = R.drawable.magic;
	public static final int pencil1 = R.drawable.pencil1;
	public static final int pencil2 = R.drawable.pencil2;
	public static final int pencil3 = R.drawable.pencil3;
	public static final int save = R.drawable.save;
	public static final int shader_big = R.drawable.shader_big;
	public static final int shader_small = R.drawable.shader_small;
	public static final int share = R.drawable.share;
	public static final int transparent = R.drawable.transparent;
	public static final int undo = R.drawable.undo;
	public static final int white = R.drawable.white;
}
