/*
 * Drives Facebook-based sign-in against Ralrinex through nested callbacks. registerByFacebook
 * creates the account with a display name, a Graph picture URL and an optional birthday and email.
 * On success, or on error subcode 47, it opens a session with the Session-based loginByFacebook
 * and registers with GCM before reporting. The String-based loginByFacebook opens a session from
 * an id and token, and its boolean overload blocks on that call through the shared loggedIn field.
 * refreshSessionToken reopens the session saved through Utils, and each success path that has a
 * context stores the new-user flag, the Ralrinex token and the user id.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers and logs in Ralrinex users with Facebook credentials, storing the outcome through
 * Utils. Results go to UserAuthListener as USER_LOGGED or USER_REGISTERED, and failures as a
 * Ralrinex subcode.
 */
public class UserAuth {

	private Context context;
	private boolean loggedIn = false;
	protected static final String LOGCAT = "UserAuth";
	public static final String USER_LOGGED= "UserLogged";
	public static final String USER_REGISTERED= "UserRegistered";

	public UserAuth(Context context){
		this.context = context;
	}

	/**
	 * A null userFB does nothing, and callback is never called.
	 */
	void registerByFacebook(final Session session, final GraphUser userFB, final UserAuthListener callback) {
		if (userFB != null) {

			HashMap<String, Object> customValues = new HashMap<String, Object>();
			if (userFB.getBirthday() != null) {
				customValues.put("birthday", userFB.getBirthday());
			}
			if (userFB.getProperty("email") != null) {
				customValues.put("email",  userFB.getProperty("email").toString());
			}
      // The name is saved before registration, so it stays stored even when registration fails.
      final String username = userFB.getFirstName()+" "+userFB.getLastName();
      Utils.storeUsername(context, username);
			RalrinexUser user = new RalrinexUser(username,"http://graph.facebook.com/"+userFB.getId()+"/picture", customValues, null);
			user.registerByFacebookAsync(userFB.getId(), session.getAccessToken(), new RalrinexListener<RalrinexUser>() {

				@Override
				public void onError(RalrinexError e) {
					System.out.println("Error: "+e);
					// Subcode 47 falls back to a login with the same session; any other subcode
					// goes straight to callback.
					if (e.getSubcode() == 47) {
						Log.d(LOGCAT, "User Already exists, try login");
						loginByFacebook(session, userFB, new UserAuthListener() {
							@Override
							public void onError(int e) {
								Log.d(LOGCAT, "Error in Login: "+e);
								callback.onError(e);
							}

							@Override
							public void onComplete(String response) {
								Log.d(LOGCAT, "Success login");
								// false marks an existing account here, while the registration
								// path below stores true.
								Utils.storeNewUser(context, false);
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
								callback.onComplete(USER_LOGGED);

							}
						});

					}
					else {
						Log.d(LOGCAT, "Error in Registry");
						callback.onError(e.getSubcode());
					}
				}

				@Override
				public void onComplete(RalrinexResponse<RalrinexUser> response) {
					System.out.println("Response: "+response);
					Log.d(LOGCAT, "New User Registered: "+response);
          AnalyticsUtils.logNewUserEvent(context);
					//Try login after correct registry
					loginByFacebook(session, userFB, new UserAuthListener() {

						@Override
						public void onError(int e) {
							Log.d(LOGCAT, "Error in Login: "+e);
							callback.onError(e);
						}

						@Override
						public void onComplete(String response) {
							Log.d(LOGCAT, "Success login");
							// This runs after the login listener has already stored false, so the
							// flag ends as true for a new account.
							Utils.storeNewUser(context, true);
              GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
							callback.onComplete(USER_REGISTERED);

						}
					});
				}
			});
		}
	}

		/**
		 * With no stored token, onError(-1) is called at once and no request is made.
		 */
		public void refreshSessionToken(final UserAuthListener listener) {
			String token = Utils.getStoredRalrinexToken(context);
			if (token != null) {
				RalrinexSession.getSessionAsync(token, new RalrinexListener<RalrinexSession>() {

					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> response) {
						Log.d(LOGCAT, "Session refreshed");
						// A response without a valid user id counts as a failure with -1.
						if (!Utils.isValidString(response.getContent().getUserId())) {
							Log.d(LOGCAT, "Error while refreshing session");
							listener.onError(-1);
							return;
						}
						// With a null context nothing is stored, but success is still reported.
						if (context != null) {
              GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
							Utils.storeNewUser(context, false);
							// The token and user id come from Ralrinex's static getters after the
							// session call, not from the response.
							Utils.storeRalrinexToken(context, Ralrinex.getUserSession());
							Utils.storeRalrinexUserID(context, Ralrinex.getUserId());
						}
						listener.onComplete(USER_LOGGED);
					}

					@Override
					public void onError(RalrinexError error) {
						Log.d(LOGCAT, "Error while refreshing session : "+error.getMessage());
						listener.onError(error.getSubcode());
					}
				});
			}
			else {
				listener.onError(-1);
			}
		}

		/**
		 * On success it stores the given Facebook id and access token, plus the Ralrinex session
		 * and user id, before notifying the listener.
		 */
		public void loginByFacebook(final String userId, final String accessToken, final UserAuthListener listener) {
			RalrinexSession.openByFacebookAsync(userId,accessToken, new RalrinexListener<RalrinexSession>() {

				@Override
				public void onError(RalrinexError e) {
					Log.d(LOGCAT, "Error: "+e.getMessage());
					listener.onError(e.getSubcode());
				}

				@Override
				public void onComplete(RalrinexResponse<RalrinexSession> response) {
					Log.d(LOGCAT, "User Logged");
					if (context != null) {
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
						Utils.storeNewUser(context, false);
						Utils.storeFacebookID(context, userId);
						Utils.storeAccessToken(context, accessToken);
						Utils.storeRalrinexToken(context, Ralrinex.getUserSession());
						Utils.storeRalrinexUserID(context, Ralrinex.getUserId());
					}
					listener.onComplete(USER_LOGGED);
				}
			});
		}

		/**
		 * Blocks up to 30 seconds and returns true only if the login succeeded within that time. A
		 * timeout or an interrupt returns the current loggedIn value, which is false unless
		 * success has already arrived. loggedIn is a single field, so concurrent calls on one
		 * instance share it.
		 */
		public boolean loginByFacebook(String userId, String accessToken) {
			loggedIn = false;
			final CountDownLatch signal = new CountDownLatch(1);
			loginByFacebook(userId, accessToken, new UserAuthListener() {

				@Override
				public void onError(int e) {
					loggedIn = false;
					signal.countDown();
				}

				@Override
				public void onComplete(String response) {
					loggedIn = true;
					signal.countDown();
				}
			});
			try {
				signal.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return loggedIn;

		}

		/**
		 * Unlike the String overload, this one does not register GCM. Its callers in
		 * registerByFacebook register GCM after it succeeds. userFB must not be null.
		 */
		void loginByFacebook(final Session session, final GraphUser userFB, final UserAuthListener callback) {

                final String username = userFB.getFirstName()+" "+userFB.getLastName();
                Utils.storeUsername(context, username);
				// The id and token come from userFB and the session, and they are stored only on
				// success.
				RalrinexSession.openByFacebookAsync(userFB.getId(),session.getAccessToken(), new RalrinexListener<RalrinexSession>() {

					@Override
					public void onError(RalrinexError e) {
						System.out.println("Error: "+e.getMessage());
						Log.d(LOGCAT, "Error: "+e.getMessage());
						callback.onError(e.getSubcode());
					}

					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> response) {
						Log.d(LOGCAT, "User Logged");
						if (context != null) {
							Utils.storeNewUser(context, false);
							Utils.storeFacebookID(context, userFB.getId());
							Utils.storeAccessToken(context, session.getAccessToken());
							Utils.storeRalrinexToken(context, Ralrinex.getUserSession());
							Utils.storeRalrinexUserID(context, Ralrinex.getUserId());
						}
						callback.onComplete(USER_LOGGED);
					}
				});


		}
}
