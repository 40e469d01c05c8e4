package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.meldelix.Misocial.MeldelixMisocial;
import com.meldelix.economy.MeldelixEconomy;

import java.util.ArrayList;
import java.util.List;

public class MeldelixUnityActivity extends UnityPlayerNativeActivity 
{
	private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
	private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
	private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
	private static final String USER_INFO = "userInfo";
	public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
	private static final String TAG = "MeldelixUnityActivity";
	public static String launchURL = "";
	/**
	 * Listeners are kept for the life of the process and are never removed; registering the same
	 * listener twice makes it run twice per result.
	 */
	private static List<Listener> listeners = new ArrayList<Listener>();
	public static String extraPushNotificationData = "";
	
	public static void registerListener(Listener listener){
		listeners.add(listener);
	}
	/** trigger all activity listeners */
	private void notifyOnActivityResult(int requestCode, int resultCode, Intent data){
		// Listeners run in registration order and get this activity so they can act on it
		// directly.
		for(Listener listener : listeners) {
			listener.onNotify(requestCode, resultCode, data, this );
		}	
	}
	
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API 19 and up the flags are applied now and again on every system UI visibility
			// change, so bars that reappear are hidden once more; older versions only dim the bars.
			final int immersiveFlags =
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// automatically re-hide the soft buttons if they pop up
					getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
				}
			});
			getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); 
		}
	}
	
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Fullscreen
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		hideSystemUi();
		// This handles the intent the activity was created with; intents delivered to a running
		// activity go through onNewIntent instead.
		sendExtraPushNotificationData(getIntent());
		Log.d(TAG, "onCreate called!");
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Failures are only logged, so a missing analytics library or a bad intent never stops the
		// activity from starting.
		try {
			if(MeldelixUnityUtils.isClass(this,"com.google.analytics.tracking.android.EasyTracker")) {
				Log.d(TAG, "Google Analytics Started");
				EasyTracker.getInstance(this).activityStart(this);
			}
			
			//Send intent to Unity
			sendLaunchData(getIntent());
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			if(MeldelixUnityUtils.isClass(this,"com.google.analytics.tracking.android.EasyTracker")) {
				Log.d(TAG, "Google Analytics Stopped");
				EasyTracker.getInstance(this).activityStop(this);
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	public void sendExtraPushNotificationData(Intent intent){
		if(intent != null){	
			Bundle extras = intent.getExtras();
			if(extras != null && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)){
				// Send the extra notification data to unity
				Log.d(TAG, "*******MeldelixUnityActivity got a GCM");
				// The payload is kept in a static as well as sent, so the game can read it again
				// until resetExtraPushNotificationData clears it.
				extraPushNotificationData = (String)extras.get(GCM_KEY_FOR_IDENTIFICATION);
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, extraPushNotificationData );
			}
			else{
				Log.d(TAG, "*******MeldelixUnityActivity extra data is null*******");
			}
		}
		else{
			Log.d(TAG, "*******MeldelixUnityActivity intent is null*******");
		}
	}
	public static String getExtraPushNotificationData(){
		// Callers always get a non-null string, "" when nothing is stored.
		String data = "";
		if(extraPushNotificationData != null){	
			data = extraPushNotificationData;
		}
		else{
			Log.d(TAG, "*****ExtraPushNotificationData is null*****");
		}
		return data;
	}
	public static void resetExtraPushNotificationData(){
		extraPushNotificationData = "";
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onCreate onActivityResult invoked requestCode " + requestCode + " resultCode " + resultCode);

			// The isClass check lets a build leave out the economy library without failing here.
			if(MeldelixUnityUtils.isClass(this,"com.meldelix.economy.MeldelixEconomy")) {
				MeldelixEconomy.handleActivityResult(requestCode, resultCode, data);
			}

			// Facebook specific, redirect the response back
			if (MeldelixUnityUtils.isClass(this,"com.facebook.Session") && requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
				MeldelixMisocial.onActivityResult(this, requestCode, resultCode, data);
			}

			notifyOnActivityResult(requestCode, resultCode, data);

		} catch (Exception e) {
			if(e!=null && e.getMessage()!=null)
			{
				Log.e(TAG, e.getMessage());
			}
			else
			{
				Log.e(TAG, "onCreate onActivityResult failed");				
			}
		}
	}
	
	// this is to prevent normal behavior and fire an event to Unity instead
	// and let the Unity game handle this event.
	@Override
	public void onBackPressed()
	{
		//Never do anything, Unity side will pickup this event from the key handler
	}
	
	// Process the notification intent on the activity and pass the extra data
	// to Unity.
	@Override
	public void onNewIntent(Intent intent) {
		try{			
			Log.d(TAG, "MeldelixUnityActivity onNewIntent");
			Bundle extras = intent.getExtras();
			Log.d(TAG, "Received extras in MeldelixUnityActivity: "+ extras);
			
			// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
			// see this intent rather than the launching one.
			setIntent(intent);
	        super.setIntent(intent);
	        
			if(extras != null && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)){
				// Send the extra notification data to unity
				Log.d(TAG, "*******MeldelixUnityActivity got a GCM");
				String gcmData = (String)extras.get(GCM_KEY_FOR_IDENTIFICATION);
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, gcmData );
				//reset the extra data so here we don't reprocess
				extraPushNotificationData = "";
			}
			
			if(extras != null && extras.containsKey(USER_INFO)){
				// Send the extra notification data to unity
				Log.d(TAG, "*******MeldelixUnityActivity got a localnotification");
				String userInfo = extras.getString(USER_INFO);
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_LOCALNOTIFICATION, userInfo );
			}
			
			//Pass the intent to unity
			sendLaunchData(intent);	
			
		}
		catch(Exception e){
			Log.d(TAG, e.toString() + e.getMessage());
		}
	}
	
	public void sendLaunchData(Intent intent){
		
		if(intent != null){
			// Check for Launch Data
			Uri data = intent.getData(); 
			
			if(data != null)
			{
				Log.d(TAG, "*******MeldelixUnityActivity getData is valid and store in player preference");
				// Only the last URI is kept. An intent without data leaves the previous value in
				// place until resetLaunchURL runs.
				launchURL = data.toString();
			}	
		}
	}
	
	public static String getLaunchURL()
	{
		if(launchURL != null)
			return launchURL;
		else
			return "";
	}
	public static void resetLaunchURL()
	{
		launchURL = "";
	}
	
	/*
	 * Any trim-memory notification is treated as a low-memory event.
	 */
	@Override
	public void onTrimMemory(int level) {
	    	// Every trim level, including those sent while in the background, produces the same
	    	// Unity memory warning.
	    	onLowMemory();
	}
			
	@Override
	public void onLowMemory() {
		sendLowMemoryToUnity();
	}
	
	public void sendLowMemoryToUnity() {
		// This message goes to the "Managers" object, not to GAME_OBJECT like the notification
		// callbacks.
		UnityPlayer.UnitySendMessage("Managers", "appDidReceiveMemoryWarning", "low memory");
	}

	public interface Listener {
		void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity activity);
	}

}
