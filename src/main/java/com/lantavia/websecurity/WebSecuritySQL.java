/*
 * Keeps a SQLite cache of whitelisted URL and domain entries, each with optional categories and
 * the time it was stored; an entry lapses 1800000 ms (30 minutes) after that time. The class is a
 * singleton: create(context) must run before getInstance() returns anything other than null. The
 * DBGenericAdapter opens the database and calls back onCreate or onUpgrade through the DBObserver
 * interface to build the table. The reset, insert, lookup, purge and category methods each lock
 * the static mutex, so calls from the service and from the task executor thread never interleave.
 */
package com.lantavia.websecurity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

import org.joda.time.DateTimeUtils;

class WebSecuritySQL implements DBGenericAdapter.DBObserver {

    private static final String TAG = WebSecuritySQL.class.getSimpleName();
    private static final String DATABASE_NAME = "BDWebSecurity";
    private static final int DATABASE_VERSION = 2;
    private static final String WEBSECURITY_WHITELIST_TABLE_NAME = "WHITELIST_SDK";
    private static final String WEBSECURITY_WHITELIST_COLUMN_ID = "_id";
    private static final String WEBSECURITY_WHITELIST_COLUMN_URL = "URL";
    private static final String WEBSECURITY_WHITELIST_COLUMN_DOMAIN = "DOMAIN";
    private static final String WEBSECURITY_WHITELIST_COLUMN_CATEGORY = "CATEGORIES";
    private static final String WEBSECURITY_WHITELIST_COLUMN_DATE = "TIMESTAMP";
    // Lifetime of a whitelist entry, in milliseconds
    private static final long WEBSECURITY_WHITELIST_SCHEDULE = 1800000L;
    private DBGenericAdapter mDBGenAdapter;
    private static WebSecuritySQL mInstance;
    private String[] mColumns = new String[]{WEBSECURITY_WHITELIST_COLUMN_ID, WEBSECURITY_WHITELIST_COLUMN_URL, WEBSECURITY_WHITELIST_COLUMN_DOMAIN, WEBSECURITY_WHITELIST_COLUMN_CATEGORY, WEBSECURITY_WHITELIST_COLUMN_DATE};
    /**
     * Static lock taken by every whitelist query method, so a lookup that deletes an expired row
     * cannot race an insert for the same domain.
     */
    private static final Object mutex = new Object();


    /**
     * Passing this as the observer lets the adapter call back onCreate and onUpgrade when it opens
     * the database.
     */
    private WebSecuritySQL(Context context) {
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);

    }

    /**
     * Not synchronized and a no-op once an instance exists, so the Context from the first call is
     * the one kept.
     */
    public static void create(Context context) {
        if (mInstance == null)
            mInstance = new WebSecuritySQL(context);
    }

    public static WebSecuritySQL getInstance() {
        return mInstance;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // Example: O'Brien becomes O''Brien, which SQLite reads back as the single literal O'Brien
        // inside '...'.
        return value == null ? null : value.replace("'", "''");
    }

    protected void resetWhiteListData() {
        synchronized (mutex) {
            if (mDBGenAdapter == null)
                return;
            // Calls deleteRows with no where clause to clear the whitelist table.
            mDBGenAdapter.deleteRows(WEBSECURITY_WHITELIST_TABLE_NAME, null);
        }
    }

    /**
     * Adds a row only when no row already has both the same URL and the same domain. The date
     * becomes the row's TIMESTAMP, from which expiry is measured. A null category leaves the
     * CATEGORIES column unset.
     */
    void insertUrlInWhiteList(String sMainUrl, String sDomainUrl, String sCategory, long date) {
        synchronized (mutex) {
            if (mDBGenAdapter == null)
                return;
            Cursor cursor = null;
            ContentValues initialValues = new ContentValues();
            initialValues.put(WEBSECURITY_WHITELIST_COLUMN_URL, sMainUrl);
            initialValues.put(WEBSECURITY_WHITELIST_COLUMN_DOMAIN, sDomainUrl);
            initialValues.put(WEBSECURITY_WHITELIST_COLUMN_DATE, date);
            if (sCategory != null)
                initialValues.put(WEBSECURITY_WHITELIST_COLUMN_CATEGORY, sCategory);
            try {

                // The duplicate test uses AND, while the lookups use OR. WebSecurityTasks stores
                // the URL as " ", so repeated clean results for one domain produce a single row.
                String where = WEBSECURITY_WHITELIST_COLUMN_URL + " = '" + escapeQuotes(sMainUrl) + "'" + " AND " + WEBSECURITY_WHITELIST_COLUMN_DOMAIN + " = '" + escapeQuotes(sDomainUrl) + "' ";
                cursor = mDBGenAdapter.execQuery(WEBSECURITY_WHITELIST_TABLE_NAME, mColumns, where, null, null, null, null);
                if (cursor.getCount() == 0) {
                    BDUtils.logDebugDebug(TAG, "LOG_GEO: ADAUG DOMENIU IN BAZA DE DATE: " + sDomainUrl + " DE LA URL: " + sMainUrl);
                    mDBGenAdapter.insertRow(WEBSECURITY_WHITELIST_TABLE_NAME, initialValues);
                }
            } catch (SQLiteException e) {
                // A failed query or insert is only logged, and the method returns with nothing
                // stored.
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - insertUrlInWhiteList: " + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Matches a row by URL or by domain, and only the first matching row's TIMESTAMP decides the
     * result. Example: stored at 1,000,000 and checked at 2,900,000, the difference of 1,900,000
     * exceeds 1,800,000, so every row matching the same where clause is deleted and false is
     * returned. Checked at 2,700,000, the difference is 1,700,000, so the result is true.
     */
    boolean isInWhiteList(String sMainUrl, String domainUrl) {
        synchronized (mutex) {


            Cursor cursor = null;
            try {
                String where = WEBSECURITY_WHITELIST_COLUMN_URL + " = '" + escapeQuotes(sMainUrl) + "'" + " OR " + WEBSECURITY_WHITELIST_COLUMN_DOMAIN + " = '" + escapeQuotes(domainUrl) + "' ";
                cursor = mDBGenAdapter.execQuery(WEBSECURITY_WHITELIST_TABLE_NAME, mColumns, where, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        long lCurrentTime = DateTimeUtils.currentTimeMillis();
                        int dateColumnIndex = cursor.getColumnIndex(WEBSECURITY_WHITELIST_COLUMN_DATE);
                        long lStoredDate = cursor.getLong(dateColumnIndex);
                        // Expired entries are removed and the url is treated as not whitelisted
                        if ((lCurrentTime - lStoredDate > WEBSECURITY_WHITELIST_SCHEDULE)) {
                            mDBGenAdapter.deleteRows(WEBSECURITY_WHITELIST_TABLE_NAME, where);
                            return false;
                        } else
                            return true;
                    }
                    // A non-empty cursor whose moveToFirst fails still counts as whitelisted.
                    return true;
                } else
                    return false;
            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - isInWhiteList: " + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Reached only after a caught SQLiteException, which is reported as not whitelisted.
            return false;
        }
    }

    /**
     * Bulk purge of expired rows. The current time is embedded as a number in the SQL expression.
     * Example: at now = 5,000,000, a row stamped 3,000,000 gives 2,000,000 > 1,800,000 and is
     * removed. WebSecurityService calls this on each START_WEB_SECURITY start.
     */
    void updateTimeStamp() {
        synchronized (mutex) {
            if (mDBGenAdapter == null)
                return;
            // Removes the whitelist entries older than WEBSECURITY_WHITELIST_SCHEDULE
            String where = System.currentTimeMillis() + " - " + WEBSECURITY_WHITELIST_COLUMN_DATE + " > " + WEBSECURITY_WHITELIST_SCHEDULE;
            mDBGenAdapter.deleteRows(WEBSECURITY_WHITELIST_TABLE_NAME, where);
        }
    }

    /**
     * Uses the same URL-or-domain match as isInWhiteList but does not check expiry. Returns the
     * first row's CATEGORIES, or null when nothing matches, the column is null or the query
     * throws.
     */
    String getCategoriesForUrlOrDomain(String sMainUrl, String domainUrl) {
        Cursor cursor = null;
        String categories = null;

        synchronized (mutex) {

            try {
                String where = WEBSECURITY_WHITELIST_COLUMN_URL + " = '" + escapeQuotes(sMainUrl) + "'" + " OR " + WEBSECURITY_WHITELIST_COLUMN_DOMAIN + " = '" + escapeQuotes(domainUrl) + "' ";
                cursor = mDBGenAdapter.execQuery(WEBSECURITY_WHITELIST_TABLE_NAME, mColumns, where, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    categories = cursor.getString(cursor.getColumnIndex(WEBSECURITY_WHITELIST_COLUMN_CATEGORY));

                }

            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - getCategoriesForUrlOrDomain: " + e.toString());

            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return categories;
        }

    }

    /**
     * The adapter invokes this when the database is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BDUtils.logDebugDebug(TAG, "LOG_GEO: AM INTRAT IN onCreate - WebSecDBAdapter-WebSecuritySDK");
        createWebSecurityTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BDUtils.logDebugDebug(TAG, "WebSecuritySQL adapter  - onUpgrade");
        // An upgrade discards all cached entries and rebuilds the table from scratch, whatever the
        // old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + WEBSECURITY_WHITELIST_TABLE_NAME);
        createWebSecurityTable(db);
    }

    private void createWebSecurityTable(SQLiteDatabase db) {
        // Layout expected by generateSQLQueryCreateTable: the table name first, then alternating
        // column name and column type.
        ArrayList<String> fields = new ArrayList<>();

        fields.add(WEBSECURITY_WHITELIST_TABLE_NAME);
        fields.add(WEBSECURITY_WHITELIST_COLUMN_ID);
        fields.add("integer primary key autoincrement");
        fields.add(WEBSECURITY_WHITELIST_COLUMN_URL);
        fields.add("text");
        fields.add(WEBSECURITY_WHITELIST_COLUMN_DOMAIN);
        fields.add("text");
        fields.add(WEBSECURITY_WHITELIST_COLUMN_CATEGORY);
        fields.add("text");
        fields.add(WEBSECURITY_WHITELIST_COLUMN_DATE);
        fields.add("long");
        try {
            db.execSQL(mDBGenAdapter.generateSQLQueryCreateTable(fields));
        } catch (SQLiteException e) {
            // A creation failure is only logged; later queries on the missing table throw
            // SQLiteException, which each caller catches.
            BDUtils.logDebugError(TAG, "createWebSecurityTable : " + Log.getStackTraceString(e));
        }
    }


}
