/*
 * Persists DownloadInfo state in a SQLite table keyed by URL, with one row per download. save
 * tries an update and falls back to an insert. findByUrl rebuilds a DownloadInfo by writing its
 * package-private fields directly, so loading never triggers another save. Both methods close the
 * helper when done, so every call reopens the database.
 */
package com.jallatix.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The download records: one row a URL, holding DownloadInfo's fields. */
public class ResourceResolver extends SQLiteOpenHelper
{
    private static final String TABLE = "downloads";
    /**
     * The order matters because findByUrl reads the cursor by index: index 0 is type, 6 is status,
     * and so on.
     */
    private static final String[] COLUMNS = { "type", "file_path", "file_name", "content_type", "package_name",
            "total_length", "status", "keep_file", "start_time", "finish_time" };
    private final Context context;

    public ResourceResolver(Context context)
    {
        // Database version 1; onCreate builds the table the first time the database is opened.
        super(context, "jallatix_download.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE downloads (url TEXT PRIMARY KEY, type INTEGER, file_path TEXT, file_name TEXT,"
                + " content_type TEXT, package_name TEXT, total_length INTEGER, status INTEGER, keep_file INTEGER,"
                + " start_time INTEGER, finish_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** The record of the URL rebuilt as a DownloadInfo, or null when there is none. */
    public DownloadInfo findByUrl(String url)
    {
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "url = ?", new String[] { url }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The URL is the primary key, so at most one row matches.
            DownloadInfo info = new DownloadInfo(context, url, cursor.getInt(0));
            info.filePath = cursor.getString(1);
            info.fileName = cursor.getString(2);
            info.contentType = cursor.getString(3);
            info.packageName = cursor.getString(4);
            info.totalLength = cursor.getLong(5);
            info.status = cursor.getInt(6);
            // keep_file is stored as an integer, and any non-zero value reads back as true.
            info.keepFile = cursor.getInt(7) != 0;
            info.startTime = cursor.getLong(8);
            info.finishTime = cursor.getLong(9);
            return info;
        } finally {
            cursor.close();
            close();
        }
    }

    /** Inserts or updates the info's record; a package name once known stays when the info has none. */
    void save(DownloadInfo info)
    {
        ContentValues values = new ContentValues();
        values.put("url", info.url);
        values.put(COLUMNS[0], info.type);
        values.put(COLUMNS[1], info.filePath);
        values.put(COLUMNS[2], info.fileName);
        values.put(COLUMNS[3], info.contentType);
        if (info.packageName != null) {
            values.put(COLUMNS[4], info.packageName);
        }
        values.put(COLUMNS[5], info.totalLength);
        values.put(COLUMNS[6], info.status);
        // The Boolean is stored by SQLite as 1 or 0, which matches the != 0 read in findByUrl.
        values.put(COLUMNS[7], info.keepFile);
        values.put(COLUMNS[8], info.startTime);
        values.put(COLUMNS[9], info.finishTime);
        try {
            SQLiteDatabase db = getWritableDatabase();
            // update returns the number of changed rows. 0 means there is no row for this URL yet,
            // so insert adds one, leaving package_name NULL when the info has none.
            if (db.update(TABLE, values, "url = ?", new String[] { info.url }) == 0) {
                db.insert(TABLE, null, values);
            }
        } finally {
            close();
        }
    }
}
