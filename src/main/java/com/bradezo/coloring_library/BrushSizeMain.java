/*
 * Shows a full-screen picker for stroke width with a live preview line. onCreate sets up the
 * layout, sizes the controls and the picker, and then calls BrushSizeView.setupPaint. That call
 * reads the picker's height, so it has to come after sizePicker is set. The picker accepts 5 to
 * 100. Each change writes AppSettings.strokeWidth, which the drawing view reads on each frame, and
 * updates the preview paint. Static fields let BrushSizeView reach the picker and the starting
 * width.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.bradezo.framework_library.DisplayUtils;

public class BrushSizeMain extends Activity {
	
	Configuration configuration;
	static BrushSizeView brushSizeView;
	static NumberPicker sizePicker;
	static Activity activity;
	/**
	 * The 5 is only a default; onCreate overwrites it from AppSettings.strokeWidth.
	 */
	static int brushSize = 5;
	 
	public static int selectedColorIndex;
	/**
	 * onCreate sets selectedColorIndex to 0, so the preview starts in red.
	 */
	public static int[] colors = new int[]{ Color.RED, Color.GREEN, Color.BLUE };
	
	private void setupLayout() 
	{
		setContentView(R.layout.brush_size);  
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		activity = this;
		configuration = getResources().getConfiguration();
		System.gc();
		
		DisplayUtils.getMetrics(getWindowManager());	
		
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setupLayout();
		 
		 // Static values are reset on each creation; the picker and preview start at the width in
		 // use.
		 brushSize = AppSettings.strokeWidth;
		 selectedColorIndex = 0;
		 
		 brushSizeView = (BrushSizeView) findViewById(R.id.puzzle);
		 
		 sizePicker = (NumberPicker) findViewById(R.id.np);
	     RelativeLayout controlLayout = (RelativeLayout)findViewById(R.id.control_view);
	     
		 ViewGroup.LayoutParams controlLayoutParams = controlLayout.getLayoutParams();
		 
		 // At least 728 dp wide gives a 160 dp control strip, otherwise 150 dp. At density 2.0
		 // that is 320 or 300 px.
		 boolean largeScreen = MainHelp.isScreenWidthAtLeast(728, getResources());
		 	 if (largeScreen)
		 		controlLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
		 	 else
		 		controlLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		 
		 // The picker takes the strip's height, and setupPaint subtracts that height from the
		 // screen height to size the preview.
		 sizePicker.getLayoutParams().height = controlLayoutParams.height;
		 
		 sizePicker.setMinValue(5);
		 sizePicker.setMaxValue(100);
		 sizePicker.setWrapSelectorWheel(true);
		 sizePicker.setValue(brushSize);

		 sizePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
		     @Override
		     public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		    	 // The new width goes straight into the global setting, and BlankView reapplies it
		    	 // on its next draw.
		    	 AppSettings.strokeWidth = newVal;
		    	 BrushSizeView.strokePaint.setStrokeWidth(newVal);
		    	 brushSizeView.invalidate();
		     }
		 });
		 // This runs after the listener is set, but the listener fires only on user changes, so
		 // strokePaint exists before it is used.
		 BrushSizeView.setupPaint();
		 BrushSizeView.strokePaint.setColor(colors[selectedColorIndex]);
	}

	/**
	 * Lets go of this screen's views, unless a newer screen has already taken the fields.
	 */
	@Override
	protected void onDestroy()
	{
		if (activity == this) { brushSizeView = null; sizePicker = null; activity = null; }
		super.onDestroy();
	}
}
