package com.evsatix.apphunter;

/**
 * onComplete receives USER_LOGGED or USER_REGISTERED. onError receives a Ralrinex error subcode, or
 * -1 when no usable session was found.
 */
public interface UserAuthListener {
	void onComplete(String response);
	void onError(int errorCode);
	
}
