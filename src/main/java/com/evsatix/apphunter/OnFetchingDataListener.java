/*
 * Lets fragments report the start and end of a fetch by tag; MainActivity keeps the open tags to
 * drive its refresh icon.
 */
package com.evsatix.apphunter;

/**
 * Told by the list fragments when a fetch of theirs starts and ends, with the fragment's tag.
 */
public interface OnFetchingDataListener {
	void onFetchingDataStarted(String fragmentTag);

	void onFetchingDataEnded(String fragmentTag);
}
