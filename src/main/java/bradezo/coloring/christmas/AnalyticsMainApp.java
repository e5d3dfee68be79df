/*
 * Sets up the shared coloring settings once when the process starts: filling turned off, the
 * private "settings" preferences with a single shared editor, and a SoundState that watches every
 * activity's lifecycle.
 */
package bradezo.coloring.christmas;

import androidx.multidex.MultiDexApplication;

import com.bradezo.coloring_library.AppSettings;
import com.bradezo.coloring_library.SoundState;

public class AnalyticsMainApp extends MultiDexApplication 
{
	
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	    
	    AppSettings.fillMode = AppSettings.FillMode.none;
	    AppSettings.prefs = getSharedPreferences("settings", MODE_PRIVATE);
	    AppSettings.prefsEditor = AppSettings.prefs.edit();
	    registerActivityLifecycleCallbacks(new SoundState());
	}
}
