/*
 * Callback pair for KRestClient: the raw response text on success, or a RalrinexError.
 */
package com.ralrinex.org;

/**
 * Receives the raw body of a REST call made by KRestClient.
 */
public interface KRestListener {
	void onComplete(String response);

	void onError(RalrinexError error);
}
