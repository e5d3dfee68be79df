/*
 * Runs a service that loops the app's background music and keeps it in step with calls, the screen
 * and the sound settings. Four paths drive one MediaPlayer. A call-state listener pauses it while
 * a call rings or is off-hook, and resumes it on idle. A half-second timer starts or pauses it to
 * match SoundState.canPlay(). A Messenger handler takes "on"/"off" strings from bound clients.
 * onStartCommand starts playback when sound is on. onDestroy stops and releases the player,
 * unregisters the listener and cancels the timer.
 */
package com.bradezo.coloring_library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bradezo.framework_library.AppState;
import com.bradezo.framework_library.ScreenReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundSoundService extends Service {
	/**
	 * Clients that bind get this Messenger's binder, and every Message they send is handled by
	 * IncomingHandler on the thread that built the service.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	/**
	 * Null when MediaPlayer.create fails; onStartCommand, onDestroy and the message handler check
	 * for that before touching it.
	 */
	MediaPlayer player;
	PhoneStateListener phoneStateListener;
	TelephonyManager telephonyManager ;
	private Timer timer;
	   
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// MediaPlayer.create returns null on failure, which skips the looping setup and the call
		// listener below.
		player = MediaPlayer.create(this, AppSettings.backgroundMusic);
		
		if (player != null) {
		   player.setLooping(true);
		   player.setVolume(100,100);
		   
		   
		   phoneStateListener = new PhoneStateListener(){
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber){
		      android.util.Log.d("SOUND", "state = " + state);
		     if(state == TelephonyManager.CALL_STATE_RINGING){
		      player.pause();
		      android.util.Log.d("SOUND", "pause");

		     }
		     else if(state == TelephonyManager.CALL_STATE_IDLE){
		    	 try {
		     	// On return to idle, playback resumes only if it is not already playing and both
		     	// the sound setting and SoundState allow it. An IllegalStateException from the
		     	// player is printed rather than thrown.
		     	if (!player.isPlaying()){
			    	if (AppSettings.soundOn && SoundState.canPlay()){
			      		player.start();
			      		android.util.Log.d("SOUND", "start");
				    		}
		     		}
		    	 } catch (IllegalStateException e) {
		    		 e.printStackTrace();
		    	 }
				
		     }
		     else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
		      //A call is dialing, active or on hold
			      player.pause();
			      android.util.Log.d("SOUND", "pause");
		      
		      }
		      super.onCallStateChanged(state, incomingNumber);
		    }
	   };
		 // The listener is registered only when the telephony service exists; onDestroy
		 // unregisters it with LISTEN_NONE.
		 telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   if(telephonyManager != null){
	     telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	   }
	}
    // Periodically syncs playback with the sound state
    timer = new Timer();
    final Handler handler = new Handler();
    // The Timer fires immediately and then every 500 ms, and hands the check to this service's
    // thread, where every other player call runs. It only acts while soundOn is true, so turning
    // sound off leaves the playback state alone.
    timer.schedule(new TimerTask() {
        @Override
        public void run() {
    		handler.post(new Runnable() { public void run() {
    		try {
        if (AppSettings.soundOn){
            if (player.isPlaying() && !SoundState.canPlay()) {
            	player.pause();
            	android.util.Log.d("SOUND", "Pereodic pause");
            } else if (!player.isPlaying() && SoundState.canPlay()) {
            	player.start();
            	android.util.Log.d("SOUND", "Pereodic start");
            }
        }
       } catch(Exception e) {
    	   e.printStackTrace();
       }
    		}});
        }
    }, 0, 500);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			// The player is stopped before release so it leaves playback before its resources are
			// freed.
			player.stop();
			player.release();
		}
		   if(telephonyManager != null){
			   telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
			   }
		  // cancel stops further ticks, but a runnable already posted to the handler can still
		  // run; the catch in it absorbs that.
		  if (timer != null)
		        timer.cancel();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request restarts playback when sound is on; a player that is already playing
		// just keeps going.
		if(AppSettings.soundOn && player != null)
			player.start();
		// Asks the system to recreate the service if it kills it.
		return START_STICKY;
	}
	
	
 
	/*
	 * Receives sound on/off messages
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (player != null) {
				try {	
					android.util.Log.d("SOUND", "IncomingHandler start foreground == " + AppState.foreground);
			       	// The screen check runs before the command, so with the screen off an "on"
			       	// message first pauses and then starts again. For example: screen off and
			       	// playing, then pause, then isPlaying() is false, then start.
			       	if(ScreenReceiver.screenOn) {
		                android.util.Log.d("SOUND", "Screen is on");

			       	}else{
		                android.util.Log.d("SOUND", "Screen is off");
						if (player.isPlaying()) { 
							player.pause(); 
				       		android.util.Log.d("SOUND", "pause");
							}
			       	}
					
					Bundle data = msg.getData();
					// The key is "MyString". A null or any other value leaves playback as the
					// screen check left it.
					String dataString = data.getString("MyString");
					android.util.Log.d("SOUND", "dataString=" + dataString);
				
					if ("on".equals(dataString)){
						if (!player.isPlaying()) { 
							player.start();
							android.util.Log.d("SOUND", "start");
						}
					} else if ("off".equals(dataString)){ 
						if (player.isPlaying()) {
							player.pause(); 
							android.util.Log.d("SOUND", "pause");
						}
					}
				} catch (IllegalStateException e) { 
					android.util.Log.d("SOUND", "IncomingHandler exeception");
					e.printStackTrace();
					}
			 }
		}
	}
}
