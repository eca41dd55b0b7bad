package com.evsatix.apphunter;

import java.util.HashSet;

/**
 * Holds the set of blacklisted package names.
 */
public class Blacklist {

	private HashSet<String> blacklistedPackagesSet = null;

	public Blacklist() {
		blacklistedPackagesSet = new HashSet<String>();
	}

	//this api will add an application to the blacklist [only on runtime]
	public void addPackageToBlacklist(String packageName) {
		blacklistedPackagesSet.add(packageName);
	}
	
	//current Blacklist, check if a given package is on the current list
	public boolean isPackageBlacklisted(String packageName) {
		return blacklistedPackagesSet.contains(packageName);
	}
	
	public void removeAllBlacklist() {
		blacklistedPackagesSet.clear();
	}
	
	/**
	 * This returns the live set, so changes made through it alter the blacklist.
	 */
	public HashSet<String> getBlacklist() {
		return blacklistedPackagesSet;
	}
	
	// builds a list like ["pkg1", "pkg2"]
	public String getBlacklistAsQueryString() {
		String query = "[";
		for (String app: blacklistedPackagesSet) {
			query = query + "\"" + app + "\"";
			query = query + ", ";
		}
		// The trailing ", " is dropped only when entries exist, and an empty set gives "[]". For
		// example, {a, b} gives ["a", "b"], in HashSet iteration order.
		if (blacklistedPackagesSet.size() > 0)
			query = query.substring(0, query.length()-2);
		query = query + "]";
		
		return query;
	}
}
