/*
 * Builds in-memory lists of Friend and App objects. The App lists come from two parallel
 * string-array resources, one of names and one of package names, which are read on each call,
 * shuffled and cut to a requested size. Each App gets a timestamp from randomDate, drawn from the
 * past two years.
 */
package com.evsatix.apphunter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StubUtils {

	//StubData
	public static ArrayList<Friend> getFriendsList(int nsize) {
		// Builds a new list of seven Friend entries on each call, always in the same order.
		ArrayList<Friend> friendsList = new ArrayList<Friend>();
		Friend f1 = new Friend("536101ebe4b0b75542457ed9", "Angelina Jolie", "109237115769034");
		friendsList.add(f1);
		Friend f2 = new Friend("5361025de4b0b75542457eda", "Scarlett Johanson", "577782408919760");
		friendsList.add(f2);
		Friend f3 = new Friend("536102c0e4b0b75542457edb", "Robert Downey Jr.", "robertdowneyjr");
		friendsList.add(f3);
		Friend f5 = new Friend("53610413e4b0b75542457edc", "Jennifer Stone", "officialjenniferstone");
		friendsList.add(f5);
		Friend f6 = new Friend("53610466e4b0b75542457edd", "Bradley Cooper", "181898775214365");
		friendsList.add(f6);
		Friend f7 = new Friend("536104b4e4b0b75542457ede", "Marta Velden", "marta.velden.1");
		friendsList.add(f7);
		Friend f8 = new Friend("5361050de4b0b75542457edf", "Kovrin", "100000001");
		friendsList.add(f8);
		
		return friendsList;
	}
	
	/**
	 * The package-name array is read at the same index as the name array, so it must be at least
	 * as long. nsize must not be negative, since subList rejects a negative end. The result is a
	 * subList view over the shuffled list.
	 */
	public static List<App> getGlobalRankingAppsList(Context ctx, int nsize) {
		String[] stubApps = ctx.getResources().getStringArray(R.array.stubapps_array);
		String[] stubPackageNames = ctx.getResources().getStringArray(R.array.stubpackagenames_array);
		
		List<App> appList = new ArrayList<App>();
		
		for (int i = 0; i < stubApps.length; i++) {
			// The fourth argument is the name length plus the index: a 4-character name at index 2
			// gives 6.
			App app = new App(stubApps[i], stubPackageNames[i], "urlremota", stubApps[i].length()+i, randomDate());
			appList.add(app);
		}
		// Shuffling every entry before trimming gives a random pick from the whole array.
		Collections.shuffle(appList);
		return appList.subList(0, Math.min(appList.size(), nsize));
	}
	
	public static List<App> getFriendsRankingAppsList(Context ctx, int nsize) {
		String[] stubApps = ctx.getResources().getStringArray(R.array.stubapps_array);
		String[] stubPackageNames = ctx.getResources().getStringArray(R.array.stubpackagenames_array);
		
		ArrayList<App> appList = new ArrayList<App>();
		
		// Only the first nsize entries are built, so the shuffle just reorders them, whereas the
		// global list picks from every entry.
		for (int i = 0; i < Math.min(nsize, stubApps.length); i++) {
			App app = new App(stubApps[i], stubPackageNames[i], "urlremota", stubApps[i].length()+i, randomDate());
			appList.add(app);
		}
		Collections.shuffle(appList);
		return appList.subList(0, Math.min(appList.size(), nsize));
	}
	
	public static List<App> getAppsListForFriend(Context ctx, Friend f) {
		String[] stubApps = ctx.getResources().getStringArray(R.array.stubapps_array);
		String[] stubPackageNames = ctx.getResources().getStringArray(R.array.stubpackagenames_array);
		
		List<App> appList = new ArrayList<App>();
		
		for (int i = 0; i < stubApps.length; i++) {
			App app = new App(stubApps[i], stubPackageNames[i], "urlremota", stubApps[i].length()+i, randomDate());
			appList.add(app);
		}
		
		Collections.shuffle(appList);
		// The list length follows the friend's getNumberApps value, capped at the array size.
		return appList.subList(0, Math.min(appList.size(), f.getNumberApps()));
	}
	
	
	private static long randomDate() 
	  {
	  
	  Calendar cal = Calendar.getInstance();
	  //Set calendar time to 2 years ago.
	  cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 2);
	  
	  long LOWER_RANGE = cal.getTimeInMillis();
	  long UPPER_RANGE = new Date().getTime();
	  
	  // Math.random is in [0, 1), so the result runs from two years before now up to just before
	  // now.
	  long randomValue = LOWER_RANGE + (long)(Math.random() * (UPPER_RANGE - LOWER_RANGE));
	  return randomValue;
	 }
	
	
}
