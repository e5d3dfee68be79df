/*
 * The opening screen, with two page buttons, a music toggle and a help button. onCreate starts
 * LockService, then binds and starts BackgroundSoundService. Button sizes come from the screen
 * metrics. The music toggle flips AppSettings.soundOn and passes "on" or "off" to the sound
 * service through the Messenger that the bind callback supplies. onDestroy saves soundOn, stops
 * the service and unbinds it. The screen reads AppSettings.prefs, so the Application must set the
 * preferences before this activity is created.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.bradezo.framework_library.AppState;
import com.bradezo.framework_library.DisplayUtils;

public class Start extends Activity implements View.OnClickListener
{
    /**
     * onClick removes these backgrounds before it opens another screen, and onResume puts them
     * back.
     */
    View coloringButton, blankButton;
    private Configuration configuration;
    private Button musicButton, helpButton;
    /**
     * Elapsed-realtime stamp of the last accepted click; it starts at 0, so the first click always
     * passes.
     */
    private long lastClickTime = 0;
    public Intent backgroundSoundIntent;
	/**
	 * Static so the static sendToService can reach it; the connection callbacks below set or
	 * clear it, and onDestroy's unbind clears serviceBound.
	 */
	static Messenger serviceMessenger;
	static Activity currentActivity;
	static boolean serviceBound;

	private void clearBackgrounds()
    {
    	coloringButton.setBackgroundResource(0);
    	blankButton.setBackgroundResource(0);
    }
	
	/**
	 * Static so that code with no Start instance can call it. The text travels in a Bundle under
	 * the key "MyString". Nothing is sent until onServiceConnected has run, and a RemoteException
	 * is printed and dropped.
	 */
	public static void sendToService(String str)
	{
		if(!serviceBound)return;
		Message message = Message.obtain();
    	Bundle bundle = new Bundle();
    	bundle.putString("MyString", str);
    	message.setData(bundle);
    	try {serviceMessenger.send(message);} 
    	catch (RemoteException e) {e.printStackTrace();}
	}
    
	public void showExitDialog() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With cancelable set to false, Back or an outside tap cannot close the dialog; only
			// Yes or No can.
			builder.setMessage(getString(R.string.exit_msg))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() 
            {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   AppState.exitRequested = true;
		        	   finish();
		           }
		       });
		       builder.setNegativeButton(getString(R.string.no_msg), new DialogInterface.OnClickListener() 
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   dialog.cancel();
		           }
		       });
		  AlertDialog alert = builder.create();
		  alert.show();	
    }
	
	public void onClick(View v) 
    {
    	System.gc();
    	
    	// Clicks less than 1000 ms after the last accepted one are dropped. For example, with the
    	// last click at 5000, a click at 5600 is ignored and a click at 6000 is accepted and
    	// becomes the new stamp. The stamp also moves for a view that matches neither id.
    	if(SystemClock.elapsedRealtime() - lastClickTime < 1000)return;
    	lastClickTime = SystemClock.elapsedRealtime();
    	
    	 // Both branches do the same thing with a different target: add the new-task flag, clear
    	 // the backgrounds, then start the activity.
    	 if(R.id.ColoringPage==v.getId())
         {
    	  Intent i = new Intent(this,Main.class);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          clearBackgrounds();
          startActivity(i);
         }
    	 
    	 else if(R.id.Blank==v.getId())
         {
    		 Intent i = new Intent(this,BlankMain.class);
    		 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		 clearBackgrounds();
    		 startActivity(i);
         }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because a window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Makes the volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        System.gc();
        
        { Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, LockService.class);
        startService(serviceIntent); }
		   
        configuration = getResources().getConfiguration();
    	currentActivity = this;
        setContentView(R.layout.open);
        
        // The default is true, so on first launch the saved state is sound on.
        AppSettings.soundOn = AppSettings.prefs.getBoolean("SoundIsOn", true);
        
        coloringButton = findViewById(R.id.ColoringPage);
        coloringButton.setOnClickListener(this);
        blankButton = findViewById(R.id.Blank);
        blankButton.setOnClickListener(this);
        
        ViewGroup.LayoutParams layoutParams = coloringButton.getLayoutParams();
    	// For example, on a 1080×1920 screen w is 540 and h is 480. Both page buttons become
    	// 810×480, and the title is 480 high.
    	int w = DisplayUtils.getMetrics(getWindowManager()).widthPixels/2;
    	int h = DisplayUtils.getMetrics(getWindowManager()).heightPixels/4;
        layoutParams.width = (int) (w*1.5);
        layoutParams.height = h;
        
        layoutParams = findViewById(R.id.TitleText).getLayoutParams();
        layoutParams.height = h;
        
        layoutParams = blankButton.getLayoutParams();
        layoutParams.width = (int) (w*1.5);
        layoutParams.height = h;
        
        backgroundSoundIntent = new Intent(this, BackgroundSoundService.class);
        backgroundSoundIntent.setAction("BackgroundSoundService");
        // Binding only schedules onServiceConnected, so serviceBound stays false until that
        // callback runs. A music tap before then changes the icon and the flag but sends nothing.
        // Starting the service as well keeps it running until onDestroy stops it.
        bindService(backgroundSoundIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	startService(backgroundSoundIntent);
        
        musicButton = (Button)findViewById(R.id.music);
        // The icon shows the saved state when the screen opens.
        if(AppSettings.soundOn) musicButton.setBackgroundResource(AppSettings.musicOnIcon);
        else musicButton.setBackgroundResource(AppSettings.musicOffIcon);
        musicButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) 
          {
              // The icon and the flag change before the message goes out. The flag reaches
              // preferences only in onDestroy.
              if(AppSettings.soundOn)
              {
                  musicButton.setBackgroundResource(AppSettings.musicOffIcon);
                  AppSettings.soundOn = false;
                  sendToService("off");
              }
              else
              {
                  musicButton.setBackgroundResource(AppSettings.musicOnIcon);
                  AppSettings.soundOn = true;
                  sendToService("on");
              } 
          } 
        });
        ViewGroup.LayoutParams iconParams;
        iconParams = musicButton.getLayoutParams();
    	// The music icon is a square one eighth of the screen width, so 135 px on a 1080-wide
    	// screen.
    	w = DisplayUtils.getMetrics(getWindowManager()).widthPixels/8;
        iconParams.width = iconParams.height = w;
        
        helpButton = (Button)findViewById(R.id.help);
        helpButton.setBackgroundResource(AppSettings.helpIcon);
        helpButton.setOnClickListener(new View.OnClickListener() 
        {
          public void onClick(View v) 
          {
              Intent i = new Intent(Start.this,MainHelp.class);
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(i);
          } 
        });
        iconParams = helpButton.getLayoutParams();
    	// The help icon is a square one fifth of the width, so 216 px on a 1080-wide screen.
    	w = DisplayUtils.getMetrics(getWindowManager()).widthPixels/5;
        iconParams.width = w; iconParams.height = iconParams.width;
        
    }
    
	@Override
	public void onDestroy()
	{
		AppSettings.prefsEditor.putBoolean("SoundIsOn", AppSettings.soundOn);
	    // commit writes synchronously, so the sound setting is stored before the service is
	    // stopped.
	    AppSettings.prefsEditor.commit();
		
	    stopService(backgroundSoundIntent);	
    	unbindService(serviceConnection);
    	// An unbind calls no onServiceDisconnected, so the next Start binds before it sends.
    	serviceBound = false;
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back is consumed here, so only the dialog's Yes finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)  
        	{ showExitDialog(); return true; }
        return super.onKeyDown(keyCode, event);  
    }
	
    @Override
    public void onResume()  
    {
    super.onResume(); 
  	// This also runs right after onCreate, so it sets the first backgrounds as well as restoring
  	// the ones onClick cleared.
  	coloringButton.setBackgroundResource(AppSettings.coloringBg);
  	blankButton.setBackgroundResource(AppSettings.blankBg);
    }
 	
    /**
     * These callbacks set serviceMessenger and serviceBound. After a disconnect, or after
     * onDestroy, sendToService returns early.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() 
	{
	   public void onServiceConnected(ComponentName className, IBinder service) 
	   {
		   serviceMessenger = new Messenger(service);
		   serviceBound = true;
	   }

	   public void onServiceDisconnected(ComponentName className) 
	   {
	    	serviceMessenger = null;
	    	serviceBound = false;
	   }
    };
    
}
