package com.bradezo.coloring_library;

/** The string resources that the screens use. */
public class StringIds
{
	public static final int color_button_desc = R.string.color_button_desc;
	public static final int erase_button_desc = R.string.erase_button_desc;
	public static final int exit_msg = R.string.exit_msg;
	public static final int exit_msg_coloring = R.string.exit_msg_coloring;
	public static final int general_desc = R.string.general_desc;
	public static final int images_button_desc = R.string.images_button_desc;
	public static final int img_not_saved = R.string.img_not_saved;
	public static final int img_saved = R.string.img_saved;
	public static final int magic_button_desc = R.string.magic_button_desc;
	public static final int mode_button_desc = R.string.mode_button_desc;
	public static final int no_msg = R.string.no_msg;
	public static final int ok_msg = R.string.ok_msg;
	public static final int rainbow_button_desc = R.string.rainbow_button_desc;
	public static final int request_write_permission = R.string.request_write_permission;
	public static final int request_write_permission2 = R.string.request_write_permission2;
	public static final int save_button_desc = R.string.save_button_desc;
	public static final int share_button_desc = R.string.share_button_desc;
	public static final int transparency_button_desc = R.string.transparency_button_desc;
	public static final int undo_button_desc = R.string.undo_button_desc;
	public static final int yes_msg = R.string.yes_msg;
}
