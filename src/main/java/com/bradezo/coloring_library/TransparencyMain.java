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

import com.bradezo.framework_library.DisplayUtils;

/**
 * Screen that previews a thick stroke at the transparency chosen in the picker.
 */
public class TransparencyMain extends Activity 
{
	static TransparencyView transparencyView;
	public static int currentColorIndex;
	Configuration config;
	static Activity activity;
	public static int[] colors = 
    	{
    		Color.RED, Color.GREEN, Color.BLUE
    	};
	static NumberPicker alphaPicker;

	private void initLayout() 
	{ setContentView(R.layout.transparency); }

	/**
	 * Integer division drops a partial last step. For example, (15, 255, 10) gives 25 values:
	 * "15", "25", … "255".
	 */
	public String[] buildValueRange(int min, int max, int step) 
	{ int count = ((max-min)/step) + 1; String values[] = new String[count];
	  for(int i=0; i<count; i++) values[i] = String.valueOf((i*step)+min);
	  return values;  }

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		activity = this;
		config = getResources().getConfiguration();
		
		{ System.gc();
		DisplayUtils.getMetrics(getWindowManager());
		
		//Show the main transparency layout
		initLayout();

		//Start with the first color
		currentColorIndex = 0;
		
		//The view
		transparencyView = (TransparencyView) findViewById(R.id.puzzle);
		alphaPicker = (NumberPicker)findViewById(R.id.np);
		//Size the control panel by screen size and match the picker to it
        ViewGroup.LayoutParams lp = findViewById(R.id.control_view).getLayoutParams();
        // Screens passing the 728 check get a 160 dp panel, and others get 150 dp, converted to
        // pixels.
        if(MainHelp.isScreenWidthAtLeast(728, getResources()))lp.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        else lp.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        // initPaint reads this picker height to size the view, so the picker must be found and
        // sized before initPaint runs.
        alphaPicker.getLayoutParams().height = lp.height;
		
		//Let's populate
		alphaPicker.setMinValue(0);
		// A maximum of 24 gives 25 indices, one per displayed value from buildValueRange.
		alphaPicker.setMaxValue(24);
		String[] values = buildValueRange(15, 255, 10);
		alphaPicker.setDisplayedValues(values);
		alphaPicker.setWrapSelectorWheel(true);
		// This inverts the listener's mapping, where index newVal stores the value it shows,
		// newVal*10+15. Index 0 stores 15 and index 24 stores 255, and alpha 105 maps back to index 9.
		alphaPicker.setValue((AppSettings.alpha - 15) / 10);
			
		//Listen for change in transparency..
		alphaPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() 
		{	
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{ AppSettings.alpha = newVal * 10 + 15; 
			
			  //Change the transparency of the current color..
			  TransparencyView.paint.setAlpha(AppSettings.alpha);
			  transparencyView.invalidate(); } 
		});

		TransparencyView.initPaint();
		TransparencyView.paint.setColor(colors[currentColorIndex]);
		// setColor made the paint opaque again.
		TransparencyView.paint.setAlpha(AppSettings.alpha);
		transparencyView.invalidate();
		} 
	}

	/**
	 * Lets go of this screen's views, unless a newer screen has already taken the fields.
	 */
	protected void onDestroy()
	{
		if (activity == this) { transparencyView = null; alphaPicker = null; activity = null; }
		super.onDestroy();
	}

}
