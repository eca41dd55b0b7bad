/*
 * Handles Google Cloud Messaging events for the app. Registration and unregistration save or
 * replace a RalrinexDevice record, and only log the result. A message is processed only after a
 * session opens with the Facebook id and token stored on the device. The service then parses the
 * JSON "message" extra into a Friend, and sometimes an App, and writes them through DBAdapter. The
 * handler-delayed Runnables, and the background fetch of a new friend's apps, share mHandler and
 * mContext with onMessage. They eventually broadcast the change, raise a notification and stop the
 * service.
 */
package com.evsatix.apphunter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.devices.RalrinexDevice;
import com.ralrinex.org.users.RalrinexSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push receiver: each message first opens a Ralrinex session, then stores the friend (and app) and
 * posts a delayed notification. Every finishing path calls stopService().
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
	 * service. Both delayed paths run there, including the AsyncTask.execute() call in
	 * GetFriendsAppsAndSendNotification.run().
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set at the start of onMessage. loginWithRalrinex and the background fetch read it, so it must
	 * be assigned before either runs.
	 */
	private Context mContext;

	private static final String TAG = "GCMIntentService";
	
	/**
	 * Each EXTRA_ key below names a field of the JSON message and also a plain intent extra with
	 * the same name. The parse methods read the plain extra only when the JSON extra is absent.
	 */
	public static final String EXTRA_FRIENDNAME = "name";
	public static final String EXTRA_FRIENDFBID = "facebookId";
	public static final String EXTRA_FRIENDRALRINEXID = "ralrinexId";
	public static final String EXTRA_FRIENDAPPSCOUNT = "appsCount";
	public static final String EXTRA_APPNAME = "appName";
	public static final String EXTRA_PACKAGENAME = "packageName";
	public static final String EXTRA_INSTALLEDAT = "installedAt";
	/**
	 * Intent extra holding the whole payload as a JSON string. onMessage requires it, so the
	 * plain-extra branches of the parse methods are never reached from there.
	 */
	private static final String EXTRA_JSONDATA = "message";
	/**
	 * JSON field that selects the handling. Only TYPE_NEWINSTALL and TYPE_NEWUSER lead to further
	 * work; any other value just stores the friend.
	 */
	public static final String KEY_NOTIFTYPE = "type";
	public static final String TYPE_NEWUSER = "newUser";
	public static final String TYPE_NEWINSTALL = "newInstall";

	/**
	 * Delay in milliseconds. A newUser message waits this long before fetching apps and again
	 * before notifying, so the alert appears about 15000 + 15000 = 30000 ms plus the fetch time
	 * after arrival.
	 */
	private static final long NOTIF_DELAY = 15000;

	
	/**
	 * Registration or delivery errors reported by the GCM base class are only logged.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError - errorId: " + errorId);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		// Must come before loginWithRalrinex, which reads mContext.
		mContext = context;
		Log.d(TAG, "onMessage - context: " + context);

		// All payload handling runs inside this callback, so nothing is parsed or stored until the
		// Ralrinex session has opened. A login error ends the service.
		final RalrinexListener<RalrinexSession> loginListener = new RalrinexListener<RalrinexSession>() {
			@Override
			public void onError(RalrinexError error) {
    			Log.e(TAG, "Received notification but failing login on Ralrinex. Error: " + error.getDescription() + ". Cancelling...");
    			stopService();
			}
			
			@Override
			public void onComplete(RalrinexResponse<RalrinexSession> response) {
				if(intent.hasExtra(EXTRA_JSONDATA) ){
					String jsonValues = intent.getStringExtra(EXTRA_JSONDATA);
	
					try {
						JSONObject json = new JSONObject(jsonValues);
						if (json.has(KEY_NOTIFTYPE)) {
							
							// Parses the same JSON string a second time to build the Friend; a
							// null result means name, facebookId or ralrinexId was missing.
							Friend f = parseReceivedNewFriendData(intent);
							if (f != null){
								DBAdapter db = new DBAdapter(context);
								db.open();
								// The lookup happens before insertOrUpdateFriend, so the flag
								// reflects whether the friend was stored before this message
								// arrived. The newUser branch depends on that.
								boolean exists = false;
								if (db.getFriendById(f.getId()) != null){
									exists = true;
								}
								db.insertOrUpdateFriend(f);
								
								String notifType = json.getString(KEY_NOTIFTYPE);
								// For a new install the App is stored under the friend's id and a
								// notification is scheduled, whether or not the friend was already
								// known.
								if (notifType.equals(TYPE_NEWINSTALL)){
									App a = parseReceivedAppData(intent);
									if (a != null){
										db.insertOrUpdateAppForUser(a, f.getId());
										String notificationMessage = getNewFriendApplicationNotificationMessage(f, a);
										sendNotificationWithDelay(TYPE_NEWINSTALL, f, a, notificationMessage, context);
									}
								}
								else if (notifType.equals(TYPE_NEWUSER)){
									// Only a friend not previously stored triggers the app fetch
									// and notification. A repeat newUser message for a known
									// friend just updates the row and stops.
									if (!exists){
										// A new task instance is posted each time, because its
										// run() calls execute() and an AsyncTask can be executed
										// only once.
										mHandler.postDelayed(new GetFriendsAppsAndSendNotification(f), NOTIF_DELAY);
									}
									else{
										stopService();
									}
								}
							}
							else{
								Log.e(TAG, "Could not parse the friend data correctly. Aborting...");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						stopService();
					}
				}
				else{
					stopService();
				}
				
			}
		};
		
		// Session opening is asynchronous. onMessage returns at once and the listener continues
		// the work later.
		loginWithRalrinex(loginListener);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG, "onRegistered: " + regId);
		// Builds a device record carrying the new registration id and a true flag, then saves it
		// asynchronously. Both outcomes are only logged.
		RalrinexDevice device = new RalrinexDevice(regId, true, null, null);
        device.saveAsync(context, new RalrinexListener<RalrinexDevice>() {

            @Override
            public void onError(RalrinexError error) {
            	Log.e(TAG, "onError on save device " + error.getMessage());
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexDevice> response) {
                Log.i(TAG, "Device saved " + response.getContent().toString());
            }
        });
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered - regId: " + regId);
		// On unregistration the stored device record is replaced by one with a null id and a false
		// flag.
		RalrinexDevice device = new RalrinexDevice(null, false, null, null);
        device.replaceAsync(context, new RalrinexListener<RalrinexDevice>() {

            @Override
            public void onError(RalrinexError error) {
            	Log.e(TAG, "onError on save device " + error.getMessage());
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexDevice> response) {
                Log.i(TAG, "Device saved " + response.getContent().toString());
            }
        });
	}
	
	private void stopService(){
		Log.e(TAG, "Stopping GCM receiver...");
		stopSelf();
	}	
	
	/**
	 * Both stored values must pass Utils.isValidString. Otherwise the listener is never called and
	 * the service stops here.
	 */
	private void loginWithRalrinex(RalrinexListener<RalrinexSession> listener){
		String facebookId = Utils.getStoredFacebookID(mContext);
		String fbToken = Utils.getStoredAccessToken(mContext);
		if(Utils.isValidString(facebookId) && Utils.isValidString(fbToken)){
			RalrinexSession.openByFacebookAsync(facebookId, fbToken, listener);
		}
		else{
			Log.e(TAG, "Either the facebook identifier or its access token are invalid");
			stopService();
		}
	}
	
	/**
	 * Reads from the JSON extra if present, else from individual extras. Returns null on malformed
	 * JSON or when name, facebookId or ralrinexId is missing. appsCount defaults to 0.
	 */
	private Friend parseReceivedNewFriendData(Intent intent){
		Friend f = null;
		String name = null;
		String facebookId = null;
		String ralrinexId = null;
		int appsCount = 0;
		
		if (intent.hasExtra(EXTRA_JSONDATA) ){
			String jsonValues = intent.getStringExtra(EXTRA_JSONDATA);

			try {
				JSONObject json = new JSONObject(jsonValues);
				if (json.has(EXTRA_FRIENDNAME)) {
					name = json.getString(EXTRA_FRIENDNAME);
				}
				if (json.has(EXTRA_FRIENDFBID)) {
					facebookId = json.getString(EXTRA_FRIENDFBID);
				}
				if (json.has(EXTRA_FRIENDRALRINEXID)) {
					ralrinexId = json.getString(EXTRA_FRIENDRALRINEXID);
				}
				if (json.has(EXTRA_FRIENDAPPSCOUNT)) {
					appsCount = json.getInt(EXTRA_FRIENDAPPSCOUNT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return f;
			}
		}
		else{
			if (intent.hasExtra(EXTRA_FRIENDNAME)){
				name = intent.getStringExtra(EXTRA_FRIENDNAME);
			}
			if (intent.hasExtra(EXTRA_FRIENDFBID)){
				facebookId = intent.getStringExtra(EXTRA_FRIENDFBID);
			}
			if (intent.hasExtra(EXTRA_FRIENDRALRINEXID)){
				ralrinexId = intent.getStringExtra(EXTRA_FRIENDRALRINEXID);
			}
			if (intent.hasExtra(EXTRA_FRIENDAPPSCOUNT)){
				appsCount = intent.getIntExtra(EXTRA_FRIENDAPPSCOUNT, 0);
			}
		}
		
		if (name != null && facebookId != null && ralrinexId != null){
			f = new Friend(ralrinexId, name, facebookId, appsCount);	
		}
		
		return f;
	}
	
	/**
	 * Returns null unless both the app name and the package name are found, or when the JSON is
	 * malformed. The remaining App fields are passed as null and 0.
	 */
	private App parseReceivedAppData(Intent intent){
		App a = null;
		String name = null;
		String packageName = null;
		// Defaults to the current time in milliseconds when the JSON has no installedAt. In the
		// plain-extra path, a present key is read with a fallback of 0 instead.
		long installedAt = new Date().getTime();
		
		if (intent.hasExtra(EXTRA_JSONDATA) ){
			String jsonValues = intent.getStringExtra(EXTRA_JSONDATA);

			try {
				JSONObject json = new JSONObject(jsonValues);
				if (json.has(EXTRA_APPNAME)) {
					name = json.getString(EXTRA_APPNAME);
				}
				if (json.has(EXTRA_PACKAGENAME)) {
					packageName = json.getString(EXTRA_PACKAGENAME);
				}
				if (json.has(EXTRA_INSTALLEDAT)) {
					installedAt = json.getLong(EXTRA_INSTALLEDAT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return a;
			}
		}
		else{
			if (intent.hasExtra(EXTRA_APPNAME)){
				name = intent.getStringExtra(EXTRA_APPNAME);
			}
			if (intent.hasExtra(EXTRA_PACKAGENAME)){
				packageName = intent.getStringExtra(EXTRA_PACKAGENAME);
			}
			if (intent.hasExtra(EXTRA_INSTALLEDAT)){
				installedAt = intent.getLongExtra(EXTRA_INSTALLEDAT, 0);
			}
		}
		
		if (name != null && packageName != null){
			a = new App(name, packageName, null, 0, installedAt);	
		}
		
		return a;
	}
	
	  /**
	   * Builds a tap target that opens MainActivity with the friend's id, Facebook id, name and
	   * app count, then posts the notification. The id is the hash of the friend id, so a later
	   * notification for the same friend replaces this one.
	   */
	  public void showNewFriendNotification(Friend f, String notificationText, Context context) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("launchFriendDetail", true);
		notificationIntent.putExtra(AppsListActivity.EXTRA_ID, f.getId());
		notificationIntent.putExtra(AppsListActivity.EXTRA_FACEBOOKID, f.getFacebookId());
		notificationIntent.putExtra(AppsListActivity.EXTRA_FRIENDNAME, f.getName());
		notificationIntent.putExtra(AppsListActivity.EXTRA_NUMBER_APPS, f.getNumberApps());
		notificationIntent.setAction(Long.toString(System.currentTimeMillis())); // This is needed to make this intent different from its previous intents
        // Both notification methods use request code 0 with FLAG_UPDATE_CURRENT. The unique action
        // keeps Intent.filterEquals from matching an earlier intent, so a notification already
        // shown keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

      		
     	// The ticker always uses the full "joined" string, whatever the SDK level. The body text
     	// comes from the caller, which picks a short or long style.
     	String tickerText = context.getString(R.string.yourfriendhasjoinedapphunter);
    	tickerText = tickerText.replace("#FRIEND#", f.getName());

        mBuilder.setContentIntent(contentIntent)
                    .setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle(res.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setTicker(tickerText);
              
        // Using friend-id hashes as notification ids means a "joined" and an "installed"
        // notification for the same friend share one slot.
        nm.notify(f.getId().hashCode(), mBuilder.build());
	  }
	  
	  /**
	   * From Jelly Bean (API 16) up it uses the full string, which BigTextStyle can show expanded.
	   * Below that it uses the short-style string. For example, SDK 15 takes
	   * yourfriendhasinstalledappshortstyle. #FRIEND# and #APP# are replaced in either case.
	   */
	  private String getNewFriendApplicationNotificationMessage(Friend f, App app){
		  String notificationText;
	        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
	        	notificationText = getString(R.string.yourfriendhasinstalledapp);
	        	notificationText = notificationText.replace("#FRIEND#", f.getName());
	        	notificationText = notificationText.replace("#APP#", app.getName());
	        }
	        else{
	        	notificationText = getString(R.string.yourfriendhasinstalledappshortstyle);
	        	notificationText = notificationText.replace("#FRIEND#", f.getName());
	        	notificationText = notificationText.replace("#APP#", app.getName());
	        }
	        
	        return notificationText;
		  
	  }
	  

	  /**
	   * Same tap target and id scheme as showNewFriendNotification. Here the ticker always uses
	   * the full "installed" string with both placeholders filled.
	   */
	  public void showNewFriendApplicationNotification(Friend f, App app, String notificationText, Context context) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("launchFriendDetail", true);
		notificationIntent.putExtra(AppsListActivity.EXTRA_ID, f.getId());
		notificationIntent.putExtra(AppsListActivity.EXTRA_FACEBOOKID, f.getFacebookId());
		notificationIntent.putExtra(AppsListActivity.EXTRA_FRIENDNAME, f.getName());
		notificationIntent.putExtra(AppsListActivity.EXTRA_NUMBER_APPS, f.getNumberApps());
		notificationIntent.setAction(Long.toString(System.currentTimeMillis())); // This is needed to make this intent different from its previous intents
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String tickerText = context.getString(R.string.yourfriendhasinstalledapp);
    	tickerText = tickerText.replace("#FRIEND#", f.getName());
    	tickerText = tickerText.replace("#APP#", app.getName());

        mBuilder.setContentIntent(contentIntent)
                    .setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle(res.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setTicker(tickerText);
              
        nm.notify(f.getId().hashCode(), mBuilder.build());
	  }
	  
	  
		/**
		 * After NOTIF_DELAY, a newInstall or newUser type broadcasts "friendsDataChanged" locally
		 * with the friend and shows the matching notification. The service is stopped afterwards
		 * for every type, including unknown ones.
		 */
		private void sendNotificationWithDelay(final String type, final Friend f, final App app, final String notificationText, final Context context){
			class SendDelayed implements Runnable {
				@Override
				public void run() {
					Log.d(TAG, "Showing notification...");
					if (type.equals(TYPE_NEWINSTALL)){
						Intent in = new Intent("friendsDataChanged", null);
				        in.putExtra("friend", f);
				        // The broadcast stays inside this app process, letting open screens
				        // refresh the friend before the notification appears.
				        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
						showNewFriendApplicationNotification(f, app, notificationText, context);
					}
					else if (type.equals(TYPE_NEWUSER)){
						Intent in = new Intent("friendsDataChanged", null);
				        in.putExtra("friend", f);
				        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
						showNewFriendNotification(f, notificationText, context);
					}
	                stopService();
				}
			}
			mHandler.postDelayed(new SendDelayed(), NOTIF_DELAY);
		}
		
		/**
		 * Extends AsyncTask for the background network fetch and implements Runnable so mHandler
		 * can delay its start. run() only triggers execute().
		 */
		private class GetFriendsAppsAndSendNotification extends AsyncTask<Void, Void, Boolean> implements Runnable{
			Friend f;
			
			public GetFriendsAppsAndSendNotification(Friend f){
				this.f = f;
			}
			
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	
	        	Log.d(TAG, "Requesting apps from friend " + f.toString());
	    		return getApplicationsFromFriend(f);
	        }
	        
	        /**
	         * Fetches apps for this one friend, attaches the matching entry to the friend and
	         * stores every returned list. Returns false if a RalrinexException is thrown.
	         */
	        private boolean getApplicationsFromFriend(Friend friend){
	        	boolean result;
	    		List<String> friendsIdsList = new ArrayList<String>();
	    		// The fetch API takes a list of ids, so the single friend is wrapped in a
	    		// one-element list.
	    		friendsIdsList.add(friend.getId());

	    		UserAppsList appsList = new UserAppsList();
	    		try {
	    			
	    			appsList.fetchListFromUserIds(friendsIdsList);
	    			if (appsList != null) {
	    				// Attaches the first entry whose user id matches the friend. The loop
	    				// breaks at the first match.
	    				for (int j=0; j < appsList.size(); j++){
	    					UserApps ua = appsList.get(j);
	    					if (ua.getUserId().equals(friend.getId())){
	    						friend.setRelatedApps(ua);
	    						break;
	    					}
	    				}
	    			}
					
					// mContext is the one stored by onMessage, read here on the background thread.
					DBAdapter db = new DBAdapter(mContext);
					db.open();
					// Writes every returned entry, not only the one attached to the friend.
					for (int i=0; i < appsList.size(); i++){
						db.insertOrUpdateUserApps(appsList.get(i));
					}
	    			
	    			result = true;
	    		} catch (RalrinexException e) {
	    			e.printStackTrace();
	    			Log.d(TAG, "Failed retrieving apps from list " + friendsIdsList.toString());
	    			result = false;
	    		}
	        	
	        	return result;
	        }
	        
	  	  	/**
	  	  	 * Same SDK split as getNewFriendApplicationNotificationMessage, for the "joined" text
	  	  	 * with only #FRIEND# replaced.
	  	  	 */
	  	  	private String getNewFriendNotificationMessage(Friend f){
			  String notificationText;
		      if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
		        	notificationText = getString(R.string.yourfriendhasjoinedapphunter);
		        	notificationText = notificationText.replace("#FRIEND#", f.getName());
		      }
		      else{
		        	notificationText = getString(R.string.yourfriendhasjoinedapphuntershortstyle);
		        	notificationText = notificationText.replace("#FRIEND#", f.getName());
		      }
		        
		      return notificationText;
			  
		}
	  	  
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	// Runs on the thread that called execute(). On success the friend now carries its
	        	// related apps and waits a second NOTIF_DELAY before the notification is shown.
	        	if (result){
	        		Log.d(TAG, "Retrieved apps from friend. Showing the notification in " + NOTIF_DELAY + " milliseconds");
	        		String notificationMessage = getNewFriendNotificationMessage(f);
	        		sendNotificationWithDelay(TYPE_NEWUSER, f, null, notificationMessage, mContext);
	        	}
	        	else{
	        		Log.d(TAG, "Failed requesting apps from friend " + f.toString() + ". Stopping...");
	        		stopService();
	        	}
	        	
	            super.onPostExecute(result);
	        }
	        
	        @Override
	        public void run() {
	            // Called by mHandler after the first delay. It starts the background fetch.
	            execute();
	        }
		}	
	  
}
