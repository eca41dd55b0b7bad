package com.evsatix.apphunter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Wraps the four AppHunter tables. open() must be called before any other method, because db stays
 * null until then and every query dereferences it.
 */
public class DBAdapter {

    // Constants and Keys
    private static final String DATABASE_NAME = "AppHunter";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, so all stored data is
     * lost on the next open.
     */
    private static final int DATABASE_VERSION = 5;

    // - Used by more Classes
    public static final String KEY_ROWID = "_id";
    public static final String KEY_UPDATED  = "updated";
    public static final String KEY_CREATED  = "created";
    public static final String KEY_OBJECTID  = "objectId";

    /** Table "App" **/
    private static final String APPTABLE_NAME = "App";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_NAME = "title";
    public static final String KEY_DOWNLOADSCOUNT = "downloads";

    /** Table "Installation" **/
    private static final String INSTALLTABLE_NAME = "Installs";
    private static final String KEY_INSTALLEDAT = "installedAt";
    public static final String KEY_USERID  = "userID";

    /** Table "User" **/
    private static final String USERSTABLE_NAME = "Users";
    public static final String KEY_FACEBOOKID = "facebookId";

    /** Table "BlacklistedApp" **/
    private static final String BLACKLISTTABLE_NAME = "Blacklist";
    private static final String KEY_PACKAGENAME = "packageName";

    // SQL statements to create the DB
    private static final String CREATE_APPTABLE = "create table " + APPTABLE_NAME + "(" + KEY_PACKAGE
            + " text primary key, " + KEY_NAME + " text, " + KEY_DOWNLOADSCOUNT + " integer);";

    /**
     * The _id here is text, not an autoincrement row id. It is built as package + "_" + userID, so
     * each app/user pair has exactly one row.
     */
    private static final String CREATE_INSTALLTABLE = "create table " + INSTALLTABLE_NAME + "(" + KEY_ROWID
            + " text primary key, " + KEY_PACKAGE + " text, " + KEY_USERID + " text, " + KEY_INSTALLEDAT + " integer);";

    private static final String CREATE_USERSTABLE = "create table " + USERSTABLE_NAME + "(" + KEY_ROWID
            + " text primary key, " + KEY_FACEBOOKID + " text, " + KEY_NAME + " text);";

    private static final String CREATE_BLACKLISTTABLE = "create table " + BLACKLISTTABLE_NAME + "(" + KEY_PACKAGENAME
            + " text primary key);";

    private static final String TAG = "DBAdapter";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db = null;


    public DBAdapter(Context ctx) {
        this.context = ctx;
        // Every DBAdapter shares one helper. Closing it through any adapter closes it for all of
        // them.
        DBHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * open a connection to the storage device for the database
     *
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public DBAdapter open() throws SQLException {
        // getWritableDatabase may create the database or run onUpgrade on this call. That is where
        // the SQLException can come from.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * closes the open connection to the database
     */
    public void close() {
        // This closes the shared helper, not just this adapter's handle.
        DBHelper.close();
    }

    /**
     * Common data creation for App methods.
     *
     * @param app
     *            an {@link App} object to be put in database
     * @return a {@link ContentValues} created from the {@link App} passed in
     */
    private ContentValues createAppValues(App app) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PACKAGE, app.getPackageName());
        initialValues.put(KEY_NAME, app.getName());
        initialValues.put(KEY_DOWNLOADSCOUNT, app.getDownloadsCount());

        return initialValues;
    }

    /**
     * Create a new {@link App} in the database.
     *
     * @param app
     *            the {@link App} to be created
     * @return the row ID of the inserted {@link App}
     */
    private long insertApp(App app) {
        ContentValues initialValues = createAppValues(app);
        return db.insert(APPTABLE_NAME, null, initialValues);
    }

    /**
     * Update an existing {@link App}
     *
     * @param app
     *            the {@link App} to be updated
     * @return true if update was performed
     */
    private boolean updateApp(App app) {
        ContentValues initialValues = createAppValues(app);
        // Rows are matched on the package primary key. A count above zero means the app already
        // existed.
        return db.update(APPTABLE_NAME, initialValues, KEY_PACKAGE + "=?", new String[] { app.getPackageName() }) > 0;
    }

    /**
     * Update or insert {@link App} (Based on packageName) in the database.
     *
     * @param app
     *            the {@link App} to be updated/inserted
     * @return the row ID of the possibly inserted {@link App}
     */
    public long insertOrUpdateApp(App app) {
        // Returns 0 when an existing row was updated. Otherwise it returns the new row id, or -1
        // if SQLiteDatabase.insert failed.
        return updateApp(app) ? 0 : insertApp(app);
    }

    /**
     * Creates an {@link App} from Cursor Data.
     *
     * @param cursor
     *            a {@link Cursor} pointing to a row in our database
     *            corresponding to a {@link App}.
     * The cursor is not closed by the method and should handle
     * the closing using a try-finally block.
     * @return an {@link App} created from the cursor position,
     *            or null if a null cursor was passed in.
     */
    private App loadAppDataFromCursor(Cursor cursor) {
        if(cursor == null) {
            return null;
        }
        else {
            App app = new App();

            String packageName = cursor.getString( cursor.getColumnIndex(KEY_PACKAGE) );
            app.setPackageName(packageName);

            String appName = cursor.getString( cursor.getColumnIndex(KEY_NAME) );
            app.setName(appName);

            // The column is a 64-bit SQLite integer. The cast to int drops the high bits for
            // counts above Integer.MAX_VALUE.
            int downloadsCount = (int) cursor.getLong( cursor.getColumnIndex(KEY_DOWNLOADSCOUNT) );
            app.setDownloadsCount(downloadsCount);

            return app;
        }
    }

    /**
     * Get {@link App} for given Package Name.
     *
     * @param packageName
     *            packageName of the App to be found.
     * @return an {@link App} object defined by given packageName.
     *              Or null if not such App was found.
     */
    public App getApp(String packageName) {
        App app = null;

        Cursor cursor = db.query(APPTABLE_NAME, null,
                KEY_PACKAGE + "=?",
                new String[] {packageName}, null, null, null);
        if ( cursor.moveToFirst() ){
            app = loadAppDataFromCursor(cursor);
        }
        // Close cursor
        cursor.close();

        return app;
    }

    /**
     * Get a page of the non-blacklisted apps sorted by downloads.
     *
     * @param pageIndex index of the elements to return.
     * @param length length of the list to return.
     * @return a list of at most length elements ordered by downloads count
     */
    public List<App> getTopDownloadedApps(int pageIndex, int length) {
        List<App> apps = new ArrayList<App>();

        // Apps with zero or negative downloads are never returned.
        String query = "SELECT * FROM " + APPTABLE_NAME + " WHERE " + KEY_DOWNLOADSCOUNT + " > 0 "
                + "ORDER BY " + KEY_DOWNLOADSCOUNT + " DESC";

        // -1 in either argument means no LIMIT. The first value is a row offset, not a page
        // number: pageIndex 20 with length 10 returns rows 21 to 30.
        if ((pageIndex != -1) && (length != -1)) {
            query += " LIMIT " + pageIndex + ", " + length;
        }

        Cursor cursor = db.rawQuery(query, null);
        while ( cursor.moveToNext() ) {
            App app = loadAppDataFromCursor(cursor);
            if (app != null) {
                // The blacklist is applied after LIMIT, so a page can hold fewer than length apps.
                // It is read through BlacklistHelper, not the Blacklist table.
                if (!BlacklistHelper.getInstance().isPackageBlacklisted(app.getPackageName())) {
                    apps.add(app);
                }
            }
        }
        // Close cursor
        cursor.close();

        return apps;
    }

    /**
     * Delete all Apps from DB.
     *
     * @return true if some apps were deleted.
     */
    public boolean deleteAllApps() {
        return db.delete(APPTABLE_NAME, null, null) > 0;
    }


    /**
     * Common data creation for Installation methods.
     *
     * @param app
     *            an App object to be put in an Installation
     * @param userID
     *            an userID of the user with this installation
     * @return a ContentValues created from the App passed in
     */
    private ContentValues createInstallValuesForAppAndUser(App app, String userID) {
        ContentValues initialValues = new ContentValues();
        // For package "pkg" and userID "u1" the key is "pkg_u1". updateInstallForAppAndUser must
        // build the same string.
        initialValues.put(KEY_ROWID, app.getPackageName() + "_" + userID);  // Use unique "primary key"
        initialValues.put(KEY_PACKAGE, app.getPackageName());
        initialValues.put(KEY_INSTALLEDAT, app.getInstalledAt());
        initialValues.put(KEY_USERID, userID);
        return initialValues;
    }

    /**
     * Create a new Installation in the database.
     *
     * @param app
     *            the App information to create the Installation
     * @param userID
     *            the userID to create the Installation
     * @return the row ID of the inserted Installation
     */
    private long insertInstallForAppAndUser(App app, String userID) {
        ContentValues initialValues = createInstallValuesForAppAndUser(app, userID);
        return db.insert(INSTALLTABLE_NAME, null, initialValues);
    }

    /**
     * Update an existing Installation (based on App packageName & User)
     *
     * @param app
     *            the App to be updated
     * @param userID
     *            the userID to be updated
     * @return true if update was performed
     */
    private boolean updateInstallForAppAndUser(App app, String userID) {
        ContentValues initialValues = createInstallValuesForAppAndUser(app, userID);
        // This must match the key format in createInstallValuesForAppAndUser, or updates never
        // match and every call inserts.
        String uniqueId = app.getPackageName() + "_" + userID;
        return db.update(INSTALLTABLE_NAME, initialValues, KEY_ROWID + "=?", new String[] {uniqueId}) > 0;
    }

    /**
     * Update or insert Installation (Based on App packageName &
     *          User ID) in the database.
     *
     * @param app
     *            the App&User to be updated/inserted
     * @param userID
     *            the userID to be updated/inserted
     * @return true if the Installation was updated or inserted
     */
    public boolean insertOrUpdateAppForUser(App app, String userID) {
        // Try to update or insert App
        if ( !updateApp(app) ) {
            // The App row is written before the Installs row because the read queries JOIN
            // Installs to App on package. An install with no App row is never returned.
            insertApp(app);
        }
        // Then, try to update or insert Install
        return ( updateInstallForAppAndUser(app, userID) ) || ( insertInstallForAppAndUser(app, userID) > 0 );
    }

    /**
     * Update or insert list of App Installations for some User.
     *
     * @param userApps
     *              list of Installations to be updated/inserted
     */
    public void insertOrUpdateUserApps(UserApps userApps) {
        // Each app costs up to four writes: update or insert App, then update or insert Installs.
        // An empty list writes nothing.
        List<App> apps = userApps.getAppInfoList();
        for ( int i=0; i<apps.size(); i++ ) {
            App app = apps.get(i);

            // Try to update or insert App
            if ( !updateApp(app) ) {
                insertApp(app);
            }
            // Then, try to update or insert only if needed
            if ( !updateInstallForAppAndUser(app, userApps.getUserId()) ) {
                insertInstallForAppAndUser(app, userApps.getUserId());
            }
        }
    }

    /**
     * Get List of Apps for given user ID.
     * Order by Installation date.
     *
     * @param userID
     *            id of the user.
     * @return a List of {@link App} defined by given usesID. (Empty List otherwise)
     */
    public List<App> getInstalledAppsFromUser(String userID) {
        return getInstalledAppsFromUser(userID, -1, -1);
    }

    /**
     * Get Apps count for given user ID.
     *
     * @param userID
     *            id of the user.
     * @return an int representing installation count for given user. (0 if User not found)
     */
    public int getInstalledAppsCountFromUser(String userID) {
        // The whole list is loaded just to count it. The result equals the number of joined
        // install rows for the user.
        return getInstalledAppsFromUser(userID).size();
    }

    /**
     * Get List of Apps for given user ID.
     * Order by Installation date.
     *
     * @param userID
     *            id of the user.
     * @param pageIndex index of the elements to return.
     * @param length length of the list to return.
     * @return a List of {@link App} defined by given usesID. (Empty List otherwise)
     */
    public List<App> getInstalledAppsFromUser(String userID, int pageIndex, int length) {
        List<App> apps = new ArrayList<App>();

        String query = "SELECT A.*, I." + KEY_INSTALLEDAT + " from "
                        + APPTABLE_NAME + " A JOIN " + INSTALLTABLE_NAME + " I ON A." + KEY_PACKAGE + " = I." + KEY_PACKAGE
                        + " WHERE I." + KEY_USERID + " IS ?"
                        + " ORDER BY I." + KEY_INSTALLEDAT + " DESC";

        // -1 in either argument disables paging. pageIndex is a row offset, as in
        // getTopDownloadedApps.
        if ((pageIndex != -1) && (length != -1)) {
            query += " LIMIT " + pageIndex + ", " + length;
        }
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(userID)});
        while ( cursor.moveToNext() ) {
            App app = loadAppDataFromCursor(cursor);
            if (app != null) {
                    Long installAt = cursor.getLong( cursor.getColumnIndex(KEY_INSTALLEDAT) );
                    app.setInstalledAt(installAt);
                    apps.add(app);
            }
        }
        // Close cursor
        cursor.close();

        return apps;
    }

    /**
     * Get List of most installed Apps.
     *
     * @param pageIndex index of the elements to return.
     * @param length length of the list to return.
     * @return a List of {@link App} ordered by installation count,
     *            which is stored as the downloads count.
     */
    public List<App> getTopInstalledApps(int pageIndex, int length) {
        List<App> apps = new ArrayList<App>();

        // The COUNT column comes right after App's three columns (package, title, downloads), so
        // it sits at index 3. Adding a column to App shifts it and breaks getInt(3).
        String query = "SELECT A.*, COUNT(I." + KEY_PACKAGE + ")"
                + " FROM " + INSTALLTABLE_NAME + " I JOIN " + APPTABLE_NAME + " A ON I." + KEY_PACKAGE + " = A." + KEY_PACKAGE
                + " GROUP BY I." + KEY_PACKAGE + " ORDER BY COUNT(I." + KEY_PACKAGE + ") DESC";

        if ( (pageIndex != -1) && (length != -1) ) {
            query += " LIMIT " + pageIndex + ", " + length;
        }

        Cursor cursor = db.rawQuery(query, null);
        while ( cursor.moveToNext() ) {
            App app = loadAppDataFromCursor(cursor);
            if (app != null) {
                int count = cursor.getInt(3);
                // The per-package install count replaces the stored downloads value on the
                // returned object only. The table is not changed.
                app.setDownloadsCount(count);
                apps.add(app);
            }
        }
        // Close cursor
        cursor.close();

        return apps;
    }

    /**
     * Delete all Installations from DB.
     *
     * @return true if some installations were deleted.
     */
    public boolean deleteAllInstallations() {
        return db.delete(INSTALLTABLE_NAME, null, null) > 0;
    }


    /**
     * Common data creation for Friend methods.
     *
     * @param friend
     *            a {@link Friend} object to be put in database
     * @return a {@link ContentValues} created from the {@link Friend} passed in
     */
    private ContentValues createUserValuesForFriend(Friend friend) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROWID, friend.getId());
        initialValues.put(KEY_NAME, friend.getName());
        initialValues.put(KEY_FACEBOOKID, friend.getFacebookId());

        return initialValues;
    }

    /**
     * Creates an {@link Friend} from Cursor Data.
     *
     * @param cursor
     *            a {@link Cursor} pointing to a row in our database
     *            corresponding to a {@link Friend}.
     * The cursor is not closed by the method and should handle
     * the closing using a try-finally block.
     * @return a {@link Friend} created from the cursor position,
     *            or null if a null cursor was passed in.
     */
    private Friend loadFriendDataFromCursor(Cursor cursor) {
        if(cursor == null) {
            return null;
        }
        else {
            Friend friend = new Friend();

            String id = cursor.getString( cursor.getColumnIndex(KEY_ROWID) );
            friend.setId(id);

            String name = cursor.getString( cursor.getColumnIndex(KEY_NAME) );
            friend.setName(name);

            String facebookId = cursor.getString( cursor.getColumnIndex(KEY_FACEBOOKID) );
            friend.setFacebookId(facebookId);

            return friend;
        }
    }

    /**
     * Create a new {@link Friend} in the database.
     *
     * @param friend
     *            the {@link Friend} to be created
     * @return the row ID of the inserted {@link Friend}
     */
    private long insertUser(Friend friend) {
        ContentValues initialValues = createUserValuesForFriend(friend);
        return db.insert(USERSTABLE_NAME, null, initialValues);
    }

    /**
     * Update an existing {@link Friend}
     *
     * @param friend
     *            the {@link Friend} to be updated
     * @return true if update was performed
     */
    private boolean updateUser(Friend friend) {
        ContentValues initialValues = createUserValuesForFriend(friend);
        // Users are keyed on the text _id taken from Friend.getId().
        return db.update(USERSTABLE_NAME, initialValues, KEY_ROWID + "=?", new String[] { friend.getId() }) > 0;
    }

    /**
     * Update or insert {@link Friend} in the database.
     *
     * @param friend
     *            the {@link Friend} to be updated/inserted
     * @return the row ID of the possibly inserted {@link Friend}
     */
    public long insertOrUpdateFriend(Friend friend) {
        // Same return contract as insertOrUpdateApp: 0 on update, a new row id or -1 on insert.
        return updateUser(friend) ? 0 : insertUser(friend);
    }

    /**
     * Get {@link Friend} for given id.
     *
     * @param id
     *            id of the Friend to be found.
     * @return a {@link Friend} object defined by given id.
     *             or null if not such Friend was found.
     */
    public Friend getFriendById(String id) {
        Friend friend = null;

        // Query it by id
        Cursor cursor = db.query(USERSTABLE_NAME, null,
                KEY_ROWID + "=?",
                new String[] {id}, null, null, null);
        if ( cursor.moveToFirst() ){
            // If the cursor has some results
            // Use the first one as a Friend
            friend =loadFriendDataFromCursor(cursor);
        }
        // Close cursor
        cursor.close();

        return friend;
    }

    /**
     * Get List of all Friends.
     * Order by name.
     *
     * @return a List of every stored {@link Friend}
     *
     */
    public List<Friend> getAllFriends() {
        List<Friend> friends = new ArrayList<Friend>();

        // Ordered by title, which is where the friend's name is stored.
        Cursor cursor = db.query(USERSTABLE_NAME, null,
                null,
                null, null, null, KEY_NAME + " ASC");
        while ( cursor.moveToNext() ){
            // For every entry of the Cursor
            // Load Friend from it
            Friend friend =loadFriendDataFromCursor(cursor);
            // If Friend was correctly loaded
            if (friend != null) {
                // Add it to List
                friends.add(friend);
            }
        }
        // Close cursor
        cursor.close();

        return friends;
    }

    /**
     * Delete all Friends from DB.
     *
     * @return true if some friends were deleted.
     */
    public boolean deleteAllFriends() {
        return db.delete(USERSTABLE_NAME, null, null) > 0;
    }

    /**
     * Retrieves every package name in the blacklist table.
     *
     * @return a {@link List} of every package name in the blacklist
     */
    public List<String> getBlacklist() {
        List<String> blacklist = new ArrayList<String>();

        // Query every blacklisted App
        Cursor cursor = db.query(BLACKLISTTABLE_NAME, null, null, null, null, null, null);

        while(cursor.moveToNext()) {
            // Get App's packageName
            String blacklistedPackage = cursor.getString( cursor.getColumnIndex(KEY_PACKAGENAME) );
            // Add every App's packageName to the blacklist
            blacklist.add(blacklistedPackage);
        }
        // Close cursor
        cursor.close();

        return blacklist;
    }

    /**
     * Checks if an app is in the blacklist table.
     *
     * @return true if given package is blacklisted.
     */
    public boolean isAppInBlacklist(String packageName) {
        boolean blacklisted = false;

        // Any matching row marks the package as blacklisted. Because packageName is the primary
        // key, at most one row can match.
        Cursor cursor = db.query(BLACKLISTTABLE_NAME, null, KEY_PACKAGENAME + "=?", new String[] {packageName}, null, null, null);
        if ( cursor.moveToFirst() ){
            blacklisted = true;
        }
        // Close cursor
        cursor.close();

        return blacklisted;
    }

    /**
     * Inserts packageName in the blacklist.
     */
    public void insertBlacklistPackageName(String packageName){
        ContentValues newAppToBlacklist = new ContentValues();
        newAppToBlacklist.put(KEY_PACKAGENAME, packageName);

        // CONFLICT_REPLACE makes inserting an already blacklisted package a quiet replace instead
        // of a failed insert.
        db.insertWithOnConflict(BLACKLISTTABLE_NAME, null, newAppToBlacklist, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts every package name of the given set into the blacklist.
     */
    public void replaceBlacklist(HashSet<String> newAppBlacklist) {
        // Existing rows are kept, so this only adds names. A plain insert of a name already
        // present returns -1 and is skipped without throwing. One ContentValues is reused, and
        // each put overwrites the previous package name.
        ContentValues replaceBlacklist = new ContentValues();

        for(String blacklistedPackage : newAppBlacklist) {
            replaceBlacklist.put(KEY_PACKAGENAME, blacklistedPackage);
            db.insert(BLACKLISTTABLE_NAME, null, replaceBlacklist);
        }
    }

    /**
     * Deletes a package name from the blacklist.
     *
     * @return true if package was deleted.
     */
    public boolean deleteBlacklistPackageName(String packageName){
        // String.valueOf turns a null name into the text "null", so a null argument deletes only a
        // row literally named "null".
        return db.delete(BLACKLISTTABLE_NAME, KEY_PACKAGENAME + "=?", new String[] {String.valueOf(packageName)}) > 0;
    }

    /**
     * Delete all Blacklist from DB.
     *
     * @return true if some blacklisted apps weres deleted.
     */
    public boolean deleteAllBlacklist() {
        return db.delete(BLACKLISTTABLE_NAME, null, null) > 0;
    }


    /**
     * private class derived from SQLiteOpenHelper that lets us better
     * manage our database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * One helper per process. It is built from the application context so it does not hold on
         * to an Activity.
         */
        private static DatabaseHelper mInstance = null;

        /**
         * Returns the shared DatabaseHelper, creating it on first use.
         */
        public static DatabaseHelper getInstance(Context ctx) {

            if (mInstance == null) {
                // The first caller's context decides which application context is kept. Later
                // callers' contexts are ignored.
                mInstance = new DatabaseHelper(ctx.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Constructor. Opens the AppHunter database with the passed context.
         * @param context
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Called when the database is created for the first time.
         * This is where the creation of tables should happen.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables have no foreign keys, so creation order does not matter. The JOINs rely
            // only on the package columns.
            db.execSQL(CREATE_APPTABLE);
            db.execSQL(CREATE_INSTALLTABLE);
            db.execSQL(CREATE_USERSTABLE);
            db.execSQL(CREATE_BLACKLISTTABLE);
        }

        /**
         * Upgrade the existing database to a new version.
         * Delete all tables then recreate them. It will
         * destroy existing data.
         * @param db
         * @param oldVersion
         * @param newVersion
         */
        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // Every version change upward runs this. Nothing is migrated; all four tables are
            // dropped and recreated empty.
            Log.w(TAG, "Upgrading database from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + APPTABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + INSTALLTABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + USERSTABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + BLACKLISTTABLE_NAME);

            onCreate(db);
        }
    }
}
