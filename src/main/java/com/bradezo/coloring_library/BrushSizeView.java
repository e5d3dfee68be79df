/*
 * Draws the brush preview: a white area with one horizontal line across its middle, drawn with the
 * static strokePaint whose width BrushSizeMain changes. setupPaint takes its size from the cached
 * display metrics less the picker's height, not from the view's own size.
 */
package com.bradezo.coloring_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bradezo.framework_library.DisplayUtils;

public class BrushSizeView extends View {

	public static Paint strokePaint;
 	static Bitmap canvasBitmap;

	static int viewWidth;
	static int viewHeight;
	boolean initialized = false;

	private Canvas canvas;

	public BrushSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public static void setupPaint() {
		 ViewGroup.LayoutParams pickerLayoutParams = BrushSizeMain.sizePicker.getLayoutParams();
		 // For example, 1920 − 300 gives viewHeight 1620, so the line sits at y = 810.
		 viewHeight =  DisplayUtils.getCachedMetrics().heightPixels - pickerLayoutParams.height;
		 viewWidth = DisplayUtils.getCachedMetrics().widthPixels;
		 System.gc();
		 strokePaint = new Paint();
		 strokePaint.setAntiAlias(true);
		 strokePaint.setDither(true);
		 strokePaint.setColor(Color.RED);
		 strokePaint.setStyle(Paint.Style.STROKE);
		 strokePaint.setStrokeJoin(Paint.Join.ROUND);
		 strokePaint.setStrokeCap(Paint.Cap.ROUND);
		 strokePaint.setStrokeWidth(BrushSizeMain.brushSize);

	 }
	
   @Override
   protected void onDraw(Canvas canvas) {
  	try {
  		// canvasBitmap only marks that onSizeChanged has run; the line is drawn straight onto the
  		// view's canvas.
  		if (canvasBitmap != null) {
  			canvas.drawColor(Color.WHITE);
  			canvas.drawLine(0, viewHeight/2, viewWidth, viewHeight/2, strokePaint);
  		}
      } catch(NullPointerException  e)  {

      	// This is reached when onDraw runs before setupPaint has made strokePaint.
      	Log.d("ERRORRRRRRRRRRRR", "Null PointerException");
      }	 
   }
 
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	   super.onSizeChanged(w, h, oldw, oldh);
	   // The bitmap is made once per instance, but canvasBitmap is static and shared, so a new
	   // view replaces it.
	   if (!this.initialized) {
		   try {
		        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		        this.canvas = new Canvas(canvasBitmap);
		      	canvas.drawColor(Color.WHITE);		      	
			    this.initialized = true;
		   } catch (NullPointerException e) {
			   e.printStackTrace();
		   }
	   }
   }
}
