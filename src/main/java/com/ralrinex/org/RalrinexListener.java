/*
 * Generic callback for asynchronous SDK calls: a RalrinexResponse wrapping typed content on
 * success, or a RalrinexError.
 */
package com.ralrinex.org;

/**
 * Receives the outcome of an asynchronous SDK call, on the background thread that ran it.
 */
public interface RalrinexListener<T> {
	void onComplete(RalrinexResponse<T> response);

	void onError(RalrinexError error);
}
