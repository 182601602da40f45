/*
 * Gives callers an SQLite database whose tables are created and migrated by a supplied observer,
 * plus thin query, insert and delete wrappers. The database file is opened lazily by the helper
 * the first time one of the wrappers asks for it, and that is when the observer's callbacks run.
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * An SQLite database whose schema belongs to its observer: creation and upgrades are handed to it.
 */
public class DBGenericAdapter extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls this interface on the first open of a new file (onCreate), or when
     * the stored version is below the version given to the constructor (onUpgrade).
     */
    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DBObserver mObserver;

    public DBGenericAdapter(Context context, String name, int version, DBObserver observer) {
        // A null cursor factory gives the default cursors; nothing is opened yet.
        super(context, name, null, version);
        mObserver = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The observer must be non-null, or the first open of a new database fails here.
        mObserver.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mObserver.onUpgrade(db, oldVersion, newVersion);
    }

    public Cursor execQuery(String table, String[] columns, String where, String[] whereArgs,
                            String groupBy, String having, String orderBy) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().query(table, columns, where, whereArgs, groupBy, having, orderBy);
    }

    public long insertRow(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public int deleteRows(String table, String where) {
        // No bind arguments are passed, so the where clause must hold literal values; a null where
        // clause deletes every row and returns the count.
        return getWritableDatabase().delete(table, where, null);
    }

    /**
     * @param fields the table name, then name and type of each column
     * @return CREATE TABLE name (column type, ...)
     */
    public String generateSQLQueryCreateTable(List<String> fields) {
        // Requires at least the table name, since get(0) throws on an empty list.
        StringBuilder query = new StringBuilder("CREATE TABLE ").append(fields.get(0)).append(" (");
        // Walks the list in name/type pairs; a trailing name without a type is dropped. For
        // example, [t, id, INTEGER, name, TEXT] yields CREATE TABLE t (id INTEGER, name TEXT).
        for (int i = 1; i + 1 < fields.size(); i += 2) {
            if (i > 1) {
                query.append(", ");
            }
            query.append(fields.get(i)).append(' ').append(fields.get(i + 1));
        }
        return query.append(')').toString();
    }
}
