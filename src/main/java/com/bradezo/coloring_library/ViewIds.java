package com.bradezo.coloring_library;

/** The id resources that the screens use. */
public class ViewIds
{
	public static final int Blank = R.id.Blank;
	public static final int ColoringPage = R.id.ColoringPage;
	public static final int TitleText = R.id.TitleText;
	public static final int ad_view_container = R.id.ad_view_container;
	public static final int col1 = R.id.col1;
	public static final int col2 = R.id.col2;
	public static final int col3 = R.id.col3;
	public static final int col4 = R.id.col4;
	public static final int col5 = R.id.col5;
	public static final int col6 = R.id.col6;
	public static final int color1 = R.id.color1;
	public static final int color2 = R.id.color2;
	public static final int color3 = R.id.color3;
	public static final int color4 = R.id.color4;
	public static final int color5 = R.id.color5;
	public static final int color6 = R.id.color6;
	public static final int control_view = R.id.control_view;
	public static final int eraser = R.id.eraser;
	public static final int help = R.id.help;
	public static final int horizontalScrollView1 = R.id.horizontalScrollView1;
	public static final int images = R.id.images;
	public static final int magic = R.id.magic;
	public static final int mode = R.id.mode;
	public static final int music = R.id.music;
	public static final int np = R.id.np;
	public static final int puzzle = R.id.puzzle;
	public static final int rain = R.id.rain;
	public static final int rainbow = R.id.rainbow;
	public static final int save = R.id.save;
	public static final int share = R.id.share;
	public static final int transpar = R.id.transpar;
	public static final int transpar_button = R.id.transpar_button;
	public static final int undo = R.id.undo;
}
