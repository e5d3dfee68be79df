package com.bradezo.coloring_library;

/** The anim resources that the screens use. */
public class AnimIds
{
	public static final int shake = R.anim.shake;
}
