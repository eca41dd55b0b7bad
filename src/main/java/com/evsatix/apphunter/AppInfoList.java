/*
 * Is itself the list of top apps. Each fetch appends one page of appInfo entities, each turned
 * into an App through the map constructor, and then passes the raw response on. The list is never
 * cleared, so each page lands after the pages fetched before it, and callers page by raising skip.
 */
package com.evsatix.apphunter;

import android.content.Context;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The apps most downloaded by all users, from the backend's "appInfo" entities.
 */
public class AppInfoList extends ArrayList<App> {

	private static final long serialVersionUID = 1L;
	private static final String ENTITY_NAME = "appInfo";

	/**
	 * Fetches a page ordered by downloads count, without icons and without blacklisted packages.
	 * The list is filled before the listener hears back.
	 */
	public void fetchTopDownloadedList(int skip, int pageSize, Context context,
			final RalrinexListener<ArrayList<RalrinexEntity>> listener) {
		// Makes sure the getInstance call below returns a blacklist rather than null.
		if (!BlacklistHelper.hasBeenInitialized()) {
			BlacklistHelper.initialize(context);
		}
		Blacklist blacklist = BlacklistHelper.getInstance();
		RalrinexQuery query = new RalrinexQuery();
		// An empty filter matches every entity; otherwise $nin leaves out the package names in the
		// blacklist's query string form.
		if (blacklist.getBlacklist().isEmpty()) {
			query.where("{}");
		} else {
			query.where("{ packageName: { $nin: " + blacklist.getBlacklistAsQueryString() + " } }");
		}
		query.setSkip(skip);
		query.setLimit(pageSize);
		query.addOrderField("downloadsCount", RalrinexQuery.OrderDirection.DESC);
		// Only these three fields come back, so each App built from them has no icon and an
		// installedAt of 0.
		query.returnFields(Arrays.asList("name", "packageName", "downloadsCount"));
		RalrinexEntity.queryAsync(ENTITY_NAME, query, false, new RalrinexListener<ArrayList<RalrinexEntity>>() {
			@Override
			public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				// The rows are appended before the caller's listener runs, so that listener
				// already sees them in the list.
				for (RalrinexEntity entity : response.getContent()) {
					add(new App(entity.getCustomData()));
				}
				listener.onComplete(response);
			}

			@Override
			public void onError(RalrinexError error) {
				listener.onError(error);
			}
		});
	}
}
