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

/**
 * Draws one thick horizontal line with the shared static paint.
 */
public class TransparencyView extends View
{
	boolean initialized;
	public static Paint paint;
    static Bitmap bitmap;
    static Canvas canvas;
	static int viewWidth, viewHeight;
    
	/**
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public TransparencyView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.initialized = false;
		
	    this.setFocusable(true);
	    this.setFocusableInTouchMode(true);
	}
	
	
    /**
     * Call this to compute the view size and create a new paint
     * that is dithered, antialiased, with a width
     */
    public static void initPaint()
    {
		// TransparencyMain.alphaPicker must be set and sized first. For example, viewHeight = 1920
		// - 420 = 1500 px.
		ViewGroup.LayoutParams lp = TransparencyMain.alphaPicker.getLayoutParams();
		viewHeight = DisplayUtils.getCachedMetrics().heightPixels - lp.height; viewWidth = DisplayUtils.getCachedMetrics().widthPixels;

    	//Make sure we got everything cleaned out
    	TransparencyView.paint = null; TransparencyView.canvas = null; TransparencyView.bitmap = null;
    	System.gc();

    	//Allocate the new paint with the right params
    	TransparencyView.paint = new Paint();
		TransparencyView.paint.setAntiAlias(true);
		TransparencyView.paint.setDither(true);
        TransparencyView.paint.setColor(Color.RED);
        TransparencyView.paint.setStyle(Paint.Style.STROKE);
        TransparencyView.paint.setStrokeJoin(Paint.Join.ROUND);
        TransparencyView.paint.setStrokeCap(Paint.Cap.ROUND);
    	TransparencyView.paint.setStrokeWidth(100);
    	// setColor also sets alpha, so the stored alpha has to be applied after it.
    	TransparencyView.paint.setAlpha(AppSettings.alpha);
    }
    
	@Override
	protected void onDraw(Canvas canvas) 
	{
		//Draw a single line across the middle of the view
		try
		{ if(bitmap == null)return;
		  canvas.drawColor(Color.WHITE);
		  // The line sits at half of viewHeight, not the view's own height. For example, a
		  // viewHeight of 1500 puts it at y = 750.
		  canvas.drawLine(0, viewHeight/2, viewWidth, viewHeight/2, paint); 
		} 
		catch (NullPointerException e){Log.d("ERRORRRRRRRRRRRR", "Null PointerException");}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// createBitmap rejects a zero width or height, so the computed screen size stands in.
		if(w == 0 || h == 0) {w = viewWidth; h = viewHeight;}
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The bitmap is made once per view instance, and later size changes keep the first one.
		if(!this.initialized)
		{
			//Create fresh bitmap and canvas of the requested width, height:
			try
			{ //Bitmap
				TransparencyView.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		    //Canvas
		    TransparencyView.canvas = new Canvas(bitmap);
		    TransparencyView.canvas.drawColor(Color.WHITE);
			
		    //Object initialized
			initialized = true; 
			} catch(NullPointerException e) {e.printStackTrace();}
		}
	}

}
