/*
 * Implements a coloring canvas whose state lives mostly in static fields that BlankMain and this
 * view share. initialize sizes the area from BlankMain's metrics and allocates the pixel and mask
 * buffers, the stroke paint and the action history. loadBackground must follow it. It decodes the
 * outline image, turns every non-transparent pixel black and paints white plus the outline.
 * Touches start, extend and commit strokes or pattern stamps, recording each in the history. undo
 * rebuilds the canvas by replaying that history, and the outline is redrawn on top after each
 * commit so strokes never hide it.
 */
package com.bradezo.coloring_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradezo.framework_library.BitmapUtils;

import java.util.ArrayList;
import java.util.Random;

public class BlankView extends View {

	 /**
	  * Static, so every BlankView and other classes share one stroke paint; initialize replaces
	  * it.
	  */
	 public static Paint strokePaint;
	 static Paint blackPaint;
	 /**
	  * Holds the committed drawing; onDraw copies it to the screen and then draws the stroke in
	  * progress over it.
	  */
	 static Bitmap canvasBitmap;
	 public static Context appContext;
	 
		/**
		 * The stroke still being drawn. It is static, reset on each touch-down and cleared again
		 * after being committed.
		 */
		private static Path path;
		private Paint paint;

		/**
		 * Last accepted touch point. In stroke mode it is the curve's control point; in pattern
		 * mode it suppresses repeat stamps at one spot.
		 */
		private float lastX; 
		private float lastY;

		static int width; 
		static int height;
		/**
		 * Ensures onSizeChanged builds the canvas bitmap only once per view.
		 */
		boolean sized = false;
		 private Canvas canvas;
		 
	 /**
	  * Actions replayed by undo. addStroke and addStamp skip recording when it is null, as after
	  * release.
	  */
	 public static ArrayList<DrawAction> history;
	 /**
	  * Row-major ARGB buffer with stride width and pixelCount entries.
	  */
	 public static int[] pixels;
	 /**
	  * One byte per pixel: 1 where the outline image has any non-zero pixel, 0 elsewhere.
	  */
	 static byte[] maskBits;
	 static int pixelCount;
	 static Paint fillPaint;
	 static Matrix matrix ; 
	 public static Bitmap backgroundBitmap;
	 
	 
	 static RectF rect;

	 public BlankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		paint = new Paint(Paint.DITHER_FLAG);
	}
	 
	private void addStroke(int x, int y, Path p, DrawAction.ActionType type, int color, Paint strokePaint)
	{
		if (history != null)
		{
			DrawAction action = new DrawAction(x, y, p, type, color, strokePaint);
			history.add(action);
		}
	}
	
	private void addStamp(int x, int y,  DrawAction.ActionType type, int color, int brushSize)
	{
		if (history != null)
		{
			DrawAction action = new DrawAction(x, y, type, color, brushSize);
			
			history.add(action);
		}
	}
	 
	 public static void initialize() {
		 // The drawing height leaves room for the color buttons and adStatus. For example, 1920 −
		 // 200 − 150 gives 1570 rows at width 1080, so pixelCount is 1,695,600. That means about
		 // 6.8 MB for pixels and 1.7 MB for maskBits.
		 ViewGroup.LayoutParams brushButtonLayoutParams = BlankMain.colorButton1.getLayoutParams();
		 height =  BlankMain.displayMetrics.heightPixels - brushButtonLayoutParams.height - BlankMain.adStatus;
		 width  = BlankMain.displayMetrics.widthPixels;
		 pixelCount = width*height;

		 System.gc();
		 pixels = new int[pixelCount];
		 maskBits = new byte[pixelCount];
		 rect = new RectF();
		 rect.top = height;
		 rect.left = 0;
		 rect.bottom = BlankMain.displayMetrics.heightPixels;
		 rect.right = width;
		 blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 blackPaint.setColor(Color.BLACK);
		 
		 // An existing fillPaint survives, so its color filter carries over between calls.
		 if (fillPaint == null)
			 fillPaint = new Paint();
		 path = new Path();
    		 strokePaint = new Paint();
	    	 strokePaint.setAntiAlias(true);
	    	 strokePaint.setDither(true);
	    	 strokePaint.setColor(Color.RED);
	    	 strokePaint.setStyle(Paint.Style.STROKE);
	    	 strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    	 strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    	 strokePaint.setStrokeWidth(AppSettings.strokeWidth);
	    	
			 history = new ArrayList<DrawAction>();

	 }

	/**
	 * Expects pixels to hold pixelCount values. Any non-zero value counts as shape, so even
	 * 0x00FFFFFF, fully transparent, becomes opaque black with mask 1. It rewrites both the
	 * argument and pixels.
	 */
	public static void extractMask(byte[] maskBits) {
		int index = 0;
		int p = 0;

		
		while (index < pixelCount)
		{
			// Non-transparent pixels belong to the shape and are painted black
			p = pixels[index];

			if (p != 0)
			{
				maskBits[index++] = 1;
				// index has already been advanced, so index-1 is the pixel just tested.
				pixels[index-1] = 0xFF000000;
			}
			else
				maskBits[index++] = 0;
		}
	}
  private void drawTo(float x, float y) {
    try {
    	 if (AppSettings.fillMode == AppSettings.FillMode.pattern) {
    		  // A finger resting on one point would otherwise stamp the same spot on every move
    		  // event.
    		  if ((lastX == x) && (lastY == y)) return;
    		  // Centers the stamp on the touch point using half the bitmap width for both offsets.
    		  this.canvas.drawBitmap(BlankMain.brushBitmap, (x-BlankMain.brushBitmap.getWidth()/2), (y-BlankMain.brushBitmap.getWidth()/2), paint);
    		  // The pattern index goes in DrawAction's color slot; undo reads it back with
    		  // getPatternIndex.
    		  addStamp((int)x, (int)y, DrawAction.ActionType.PATTERN, BlankMain.patternIndex, BlankMain.brushLevel);
    		  lastX = x;
    		  lastY = y;
    	 } else {
             float dx = Math.abs(x - lastX);
             float dy = Math.abs(y - lastY);
             // Moves under 4 px on both axes are ignored and lastX/lastY stay put, so small moves
             // add up. From (100,100), a move to (102,103) is skipped, and one to (102,104) is
             // taken.
             if (dx >= 4 || dy >= 4) {
               // The previous point is the control point and the midpoint is the end, which
               // smooths the line; endStroke's lineTo runs out to the last accepted point.
               path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
               lastX = x;
               lastY = y;
            }
        }
    } catch (NullPointerException e) {
       e.printStackTrace();
    }
 }

 private void startStroke(float x, float y) {
    try {
    	if (AppSettings.fillMode == AppSettings.FillMode.pattern) {
   		 this.canvas.drawBitmap(BlankMain.brushBitmap, (x-BlankMain.brushBitmap.getWidth()/2), (y-BlankMain.brushBitmap.getWidth()/2), paint);  
    		 lastX = x;
    		 lastY = y;
   		 addStamp((int)x, (int)y, DrawAction.ActionType.PATTERN, BlankMain.patternIndex, BlankMain.brushLevel);  
    	}else {
	        if (path != null) {
	        	path.reset();
	          path.moveTo(x, y);
	          lastX = x;
	          lastY = y;
	       }
	       // The eraser paints white, the same color loadBackground fills the canvas with.
	       if (BlankMain.eraserMode) {
	          strokePaint.setColor(Color.WHITE);
		    }
		  else {
		    	  strokePaint.setColor(BlankMain.colorPalette[BlankMain.colorIndex]);
		    }
    	}
    } catch (NullPointerException e) {
       e.printStackTrace();
    }
 }

 private void endStroke() {
    try {
    	// Pattern stamps were drawn to the canvas as the finger moved, so only line strokes are
    	// committed here.
    	if (AppSettings.fillMode != AppSettings.FillMode.pattern){
	        path.lineTo(lastX, lastY);
    	    this.canvas.drawPath(path, strokePaint);
			// Recorded as a LINE with its path and paint so undo can draw it again.
			addStroke(0, 0, path, DrawAction.ActionType.LINE, strokePaint.getColor(), strokePaint);
	        path.reset();
    	}
    } catch (NullPointerException e) {
       e.printStackTrace();
    }
 }
 

 /**
  * Draws 500 random stamps, decoding each bitmap again, and none of them go into the history, so
  * the next undo rebuild leaves them out. x falls in [−half, width−1]: with width 1080 and a 128
  * px stamp, that is −64 to 1079.
  */
 public void scatterStamps() {
	 
	 	int scatterCount = 500;
		try
		{	
			Random r = new Random();
			for (int i = 0; i < scatterCount; i++){
		    	 // When patternIds is null, each pass does nothing. An empty list makes nextInt(0)
		    	 // throw IllegalArgumentException, which the catch below takes.
		    	 if (BlankMain.patternIds != null){
		 		 int index = r.nextInt(BlankMain.patternIds.size());
		 		 Bitmap stampBitmap  = BitmapFactory.decodeResource(appContext.getResources(), BlankMain.patternIds.get(index));
		 		 int halfDiameter = stampBitmap.getWidth() / 2;
	             int stampX = (r.nextInt(width + halfDiameter) - halfDiameter);
	             int stampY = (r.nextInt(height + halfDiameter) - halfDiameter);
     		     this.canvas.drawBitmap(stampBitmap, stampX, stampY, paint);  
	    	    }
			}   
     		invalidate();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
 }
 
 /**
  * Needs initialize first for width, height, pixels, maskBits and history; it also clears the
  * history.
  */
 public void loadBackground() {
	 Bitmap tempBitMap = null;
	 
	 Context context = getContext();
		if (matrix == null) {
			 matrix = new Matrix();
		 }
		 
		if (canvasBitmap == null) {
			   canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
			 }
		if (this.canvas == null) {
		   this.canvas = new Canvas(canvasBitmap);
		}

		 history.clear();
	 
			try {
				// Decodes at reduced size near width×height, then scales to exactly that size so
				// it fits the pixel buffer.
				tempBitMap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(context.getResources(), R.drawable.empty, width, height), width, height, true);
				backgroundBitmap = tempBitMap;
				backgroundBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				extractMask(maskBits); 

				// Writes the blackened pixels back into the bitmap, then reads them again so
				// pixels matches what is drawn.
				backgroundBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				tempBitMap.getPixels(pixels, 0, width, 0, 0, width, height);
				 this.canvas.drawColor(Color.WHITE);
	   	         // SRC_IN with black draws every non-transparent outline pixel in black at its own
	   	         // alpha over the white.
	   	         fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
	   	         this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
	   	         invalidate();
			} catch (OutOfMemoryError e) {
			    if (tempBitMap != null) {
			    	  tempBitMap.recycle();
				}
		        System.gc();
				tempBitMap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(context.getResources(), R.drawable.empty, width, height), width, height, true);
				backgroundBitmap = tempBitMap;
				backgroundBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				extractMask(maskBits); 
				
				backgroundBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				tempBitMap.getPixels(pixels, 0, width, 0, 0, width, height);
				 this.canvas.drawColor(Color.WHITE);
	   	         fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
	   	         this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
	   	         invalidate();

			}
 }
 

 public void undo() {
	 if(!history.isEmpty()) {
		 DrawAction action = history.remove(history.size()-1);

		 // Undoing a MAGIC action empties the history, so the rebuild below leaves only the
		 // outline.
		 if (action.getType() != DrawAction.ActionType.MAGIC) {
			 action.discard();
		 } else {
			 //Undoing a magic action resets the whole action history
			 history.clear();
		 }

		 // The canvas is rebuilt from scratch: white, the outline, every remaining action in
		 // order, then the outline again on top.
		 this.canvas.drawColor(Color.WHITE);

		 fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
		 this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
		 
		 for (int i=0; i < history.size(); i++) { 
			 DrawAction m = history.get(i); 
			 if (m.getType() == DrawAction.ActionType.PATTERN) {
			       Bitmap stampBitmap  = null;
			       int qualitySize = m.getBrushLevel();

			       // Brush level sets the stamp size: 1 or 2 gives 64 px, 3 gives 128 px, 4 gives
			       // 256 px, and any other value gives 64 px.
			       switch (qualitySize) {
			           case 1:
			          case 2:
			 			   stampBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), BlankMain.patternIds.get(m.getPatternIndex()),
			 					   64, 64), 64, 64, true);
			 		   		break;
			 	        case 3:
			 			   stampBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), BlankMain.patternIds.get(m.getPatternIndex()),
			 					   128, 128), 128, 128, true);
			 		   		break;
			 	        case 4:
			 			   stampBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), BlankMain.patternIds.get(m.getPatternIndex()),
			 					   256, 256), 256, 256, true);
			 		   		break;
			 		   default: 
			 			   stampBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), BlankMain.patternIds.get(m.getPatternIndex()),
			 					   64, 64), 64, 64, true);
			 		}
			         
			         canvas.drawBitmap(stampBitmap, m.getX() - stampBitmap.getWidth()/2, m.getY() - stampBitmap.getWidth()/2, paint);  
			 } else {
				 // Fills stay in the history but are skipped, so after an undo the canvas shows no
				 // earlier fill.
				 if ((m.getType() != DrawAction.ActionType.FILL)&&(m.getType() != DrawAction.ActionType.FILL_SHADER)) { // Fills are not redrawn
			
				     Path p = m.getPath(); 
				     Paint actionPaint = m.getPaint();
				
				     this.canvas.drawPath(p, actionPaint);
				 }
			 } 
		 }
		   fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
	       this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
	 }
    invalidate();
 }
  
 /**
  * Drops the shared static state. Afterwards addStroke and addStamp record nothing, since history
  * is null.
  */
 public void release()  {
	 appContext = null;
	 rect = null;
	 path = null;
	 strokePaint = null;
	 blackPaint = null;

	 pixels = null; 
	 maskBits = null;
	 
     history.clear();
     history = null;
     paint = null;
     matrix = null ; 
     canvas = null;
     fillPaint = null;
     
 }
 @Override
 protected void onDraw(Canvas canvas) {
	try {
		if (canvasBitmap != null) { 
			// Alpha and width are read from AppSettings on every frame, so changes made elsewhere
			// show on the next draw and carry into the committed stroke.
			strokePaint.setAlpha(AppSettings.alpha);
			strokePaint.setStrokeWidth(AppSettings.strokeWidth);
			canvas.drawBitmap(canvasBitmap, 0, 0, paint);
			// The stroke in progress is drawn over the committed bitmap; onTouchEvent invalidates
			// after every event.
			canvas.drawPath(path, strokePaint);
		}
	    } catch(NullPointerException  e)  {
	    	Log.d("ERRORRRRRRRRRRRR", "Null PointerException");
	    }	 
 }
 
 
 @Override
 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	 super.onSizeChanged(w, h, oldw, oldh);

	 // Only the first size change makes a canvas bitmap, replacing any that loadBackground made;
	 // it needs backgroundBitmap to be loaded already.
	 if (!sized){
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    this.canvas = new Canvas(canvasBitmap);
	    this.canvas.drawColor(Color.WHITE);
	    if (fillPaint == null)
	    	fillPaint = new Paint();
	    fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
	    this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
	    sized = true;
	 }
	 
 }
 
 @Override
 public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    int drawingX = (int) event.getX();
    int drawingY = (int) event.getY();

    switch (action) {
       case MotionEvent.ACTION_DOWN:
          startStroke(drawingX, drawingY); 
          break;
       case MotionEvent.ACTION_MOVE:
           drawTo(drawingX, drawingY);
            break;
       case MotionEvent.ACTION_UP:
    	  try {
             endStroke();
             // After every lift the outline is drawn again on top so new strokes never cover the
             // black lines.
             fillPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
             this.canvas.drawBitmap(backgroundBitmap, matrix, fillPaint);
    	  } catch (NullPointerException e) {
    		  e.printStackTrace();
    	  }
          break;
    }
    invalidate();
    
    // Returning true keeps the gesture, so MOVE and UP events follow DOWN.
    return true;
 }
}
