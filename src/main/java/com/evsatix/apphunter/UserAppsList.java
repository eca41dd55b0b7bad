/*
 * Holds UserApps records fetched for a list of user ids and combines records of the same user into
 * one entry. Both fetch methods sort by user id and pass the results through setListResponse,
 * which merges adjacent records. The background method reports to a listener, while the blocking
 * one waits on a latch and turns an error into an exception through the shared error field.
 */
package com.evsatix.apphunter;

import com.google.gson.Gson;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UserAppsList extends ArrayList<UserApps> {

	private static final long serialVersionUID = 1L;
	
	private RalrinexError error = null;
	
	public UserAppsList() {}
	
	private static String quote(String value) {
		return new Gson().toJson(value);
	}
	
	/**
	 * A null or empty list yields {}. For ids a and b the loop adds "a", then a comma, then "b"
	 * and the closing bracket, giving { userId: { $in: ["a", "b"]}}.
	 */
	public String getQueryForUserIdsList(List<String> userIdsList) {
		String query = "{}";
		if (userIdsList != null && !userIdsList.isEmpty()) {
			query = "{ "+UserApps.KEY_USERID+": { $in: [";
			for (int i = 0; i < userIdsList.size(); i++) {
				query += quote(userIdsList.get(i));
				if (i < userIdsList.size()-1) {
					query += ", ";
				}
				else if (i == userIdsList.size()-1) {
					query += "]";
				}
			}
			query += "}}";
		}
		return query;
	}
	
	public void fetchListFromUserIdsInBackground(List<String> userIds, final RalrinexListener<ArrayList<RalrinexEntity>> listener) {
		RalrinexQuery query = new RalrinexQuery();
		query.where(getQueryForUserIdsList(userIds));
		// Ordering by user id puts each user's records next to each other, which setListResponse
		// relies on.
		query.addOrderField(UserApps.KEY_USERID, RalrinexQuery.OrderDirection.DESC);
		RalrinexEntity.queryAsync(UserApps.ENTITY_NAME, query, false, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onComplete(
					RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				List<UserApps> appList = new ArrayList<UserApps>();
				for (int i = 0; i < response.getContent().size();i++) {
					appList.add(new UserApps(response.getContent().get(i)));
				}
				setListResponse(appList);
				if (listener != null) {
					listener.onComplete(response);
				}
			}

			@Override
			public void onError(RalrinexError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
			
		});
		
	}
	
	/**
	 * Blocks for up to 30 seconds. A timeout throws a timeout error. An interrupt returns without
	 * throwing and leaves the old contents, but a late response can still replace them afterwards.
	 */
	public void fetchListFromUserIds(List<String> userIds) throws RalrinexException {
		// The field is reset first because it still carries the outcome of the previous call.
		error  = null;
		final CountDownLatch signal = new CountDownLatch(1);
		RalrinexQuery query = new RalrinexQuery();
		query.where(getQueryForUserIdsList(userIds));
		query.addOrderField(UserApps.KEY_USERID, RalrinexQuery.OrderDirection.ASC);
		RalrinexEntity.queryAsync(UserApps.ENTITY_NAME, query, false, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onComplete(
					RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				List<UserApps> appList = new ArrayList<UserApps>();
				for (int i = 0; i < response.getContent().size();i++) {
					appList.add(new UserApps(response.getContent().get(i)));
				}
				setListResponse(appList);
				error = null;
				signal.countDown();
			}

			@Override
			public void onError(RalrinexError error) {
				// The parameter shadows the field, so the field needs the qualified name.
				UserAppsList.this.error = error;
				signal.countDown();
			}
			
		});
		
		try {
			if (!signal.await(30, TimeUnit.SECONDS)) {
				error = new RalrinexError(408, 408, "No answer in 30 seconds");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (error != null) {
			throw new RalrinexException(error);
		}
	}
	
	/**
	 * Clears the list, then for each record not yet absorbed merges the records after it into it
	 * until one has a different user id, which makes mergeWith throw and ends the scan. With users
	 * [u1, u1, u2] the first record absorbs the second and stops at u2, the second is skipped as
	 * merged, and the result is [u1, u2]. A user whose records are not adjacent gives more than
	 * one entry, and the passed records are changed in place.
	 */
	public void setListResponse(List<UserApps> list) {
		HashSet<UserApps> mergedSet = new HashSet<UserApps>();
		clear();
		for (int i = 0; i < list.size(); i++) {
			UserApps rel = list.get(i);
			if (!mergedSet.contains(rel)) {
				int j = i + 1;
				while (j < list.size()) {
					UserApps app = list.get(j);
					try {
						rel.mergeWith(app);
						mergedSet.add(app);
					}
					catch(Exception e) {
						break;
					}
					j++;
				}
				this.add(rel);
			}
		}
	}
	
}
