package com.bradezo.coloring_library;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One undo step of a drawing view: a stroke, a stamp or a fill, with what is needed to replay it.
 * Strokes keep copies of their path and paint, so later changes to the live ones do not reach
 * them.
 */
public class DrawAction
{
	public enum ActionType {LINE, PATTERN, MAGIC, FILL, FILL_SHADER}

	private final int x, y;
	private final ActionType type;
	/** The fill colour, or for a stamp the index of its pattern. */
	private final int color;
	private int[] colors;
	private int brushLevel;
	private Path path;
	private Paint paint;

	public DrawAction(int x, int y, Path path, ActionType type, int color, Paint paint)
	{
		this.x = x;
		this.y = y;
		this.type = type;
		this.color = color;
		this.path = new Path(path);
		this.paint = new Paint(paint);
	}

	public DrawAction(int x, int y, Path path, ActionType type, int[] colors, Paint paint)
	{
		this(x, y, path, type, 0, paint);
		this.colors = colors.clone();
	}

	/** A stamp of pattern patternIndex at brush level brushLevel, centred on (x, y). */
	public DrawAction(int x, int y, ActionType type, int patternIndex, int brushLevel)
	{
		this.x = x;
		this.y = y;
		this.type = type;
		this.color = patternIndex;
		this.brushLevel = brushLevel;
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public ActionType getType() { return type; }

	public int getColor() { return color; }

	public int[] getColors() { return colors; }

	public int getPatternIndex() { return color; }

	public int getBrushLevel() { return brushLevel; }

	public Path getPath() { return path; }

	public Paint getPaint() { return paint; }

	/** Frees the copies once the step is undone for good. */
	public void discard()
	{
		path = null;
		paint = null;
		colors = null;
	}
}
