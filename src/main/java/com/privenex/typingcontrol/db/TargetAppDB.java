/*
 * Stores TargetAppEntity objects in one table through a lazily opened shared helper. toValues
 * turns an entity into a row, and query turns matching rows back into entities in _id order. Rows
 * are written, updated and deleted by the _id kept in the entity's mId. The boolean fields are
 * stored as 1 or 0.
 */
package com.privenex.typingcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.typingcontrol.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored target apps, in one SQLite table. Every query takes its values as parameters.
 */
public class TargetAppDB extends SQLiteOpenHelper {
    public static String TAG = TargetAppDB.class.getSimpleName();

    private static final String DB_NAME = "targetApps.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "target_apps";
    private static final String COL_ID = "_id";
    private static final String COL_PACKAGE = "package";
    private static final String COL_LIST_TYPE = "list_type";
    private static final String COL_ENABLED = "enabled";
    private static final String COL_EXCLUDED = "excluded";
    private static final String COL_USE_CUSTOM_SETTINGS = "use_custom_settings";

    private static TargetAppDB sInstance;

    private TargetAppDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads cannot build two helpers. It uses App.getContext(), so it must
     * not run before App.onCreate has set the instance. The first call opens the file and creates
     * the table through onCreate.
     */
    private static synchronized SQLiteDatabase db() {
        if (sInstance == null) {
            sInstance = new TargetAppDB(App.getContext());
        }
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_PACKAGE + " TEXT NOT NULL, "
                + COL_LIST_TYPE + " INTEGER NOT NULL, "
                + COL_ENABLED + " INTEGER NOT NULL, "
                + COL_EXCLUDED + " INTEGER NOT NULL, "
                + COL_USE_CUSTOM_SETTINGS + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void add(TargetAppEntity entity) {
        // insert returns the new row id, or -1 when the row could not be written. Keeping it in
        // mId is what lets update and delete find this row later.
        entity.mId = db().insert(TABLE, null, toValues(entity));
    }

    public static void update(TargetAppEntity entity) {
        // An entity that was never added keeps mId -1 and matches no row, so nothing changes.
        db().update(TABLE, toValues(entity), COL_ID + " = ?", new String[]{String.valueOf(entity.mId)});
    }

    public static void delete(TargetAppEntity entity) {
        db().delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(entity.mId)});
    }

    /**
     * The first entry of the package, or null when it has none.
     */
    public static TargetAppEntity getOneByPackage(String pkg) {
        List<TargetAppEntity> list = query(COL_PACKAGE + " = ?", pkg);
        // Rows come back ordered by _id, so when a package has several entries this is the one
        // inserted first.
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean exists(int listType, String pkg) {
        // The list type is bound as text, e.g. "1" for LIST_TYPE_EXCEPTION; the INTEGER column's
        // affinity turns it into a number before the comparison.
        return !query(COL_LIST_TYPE + " = ? AND " + COL_PACKAGE + " = ?", String.valueOf(listType), pkg).isEmpty();
    }

    public static List<TargetAppEntity> getAll() {
        return query(null);
    }

    public static List<TargetAppEntity> getEnabledApps() {
        return query(COL_ENABLED + " = ?", "1");
    }

    public static List<TargetAppEntity> getDisabledApps() {
        return query(COL_ENABLED + " = ?", "0");
    }

    public static List<TargetAppEntity> getExcludedApps() {
        return query(COL_EXCLUDED + " = ?", "1");
    }

    public static List<TargetAppEntity> getIncludedApps() {
        return query(COL_EXCLUDED + " = ?", "0");
    }

    private static ContentValues toValues(TargetAppEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, entity.getPackage());
        values.put(COL_LIST_TYPE, entity.getListType());
        values.put(COL_ENABLED, entity.getEnabled() ? 1 : 0);
        values.put(COL_EXCLUDED, entity.getExcluded() ? 1 : 0);
        values.put(COL_USE_CUSTOM_SETTINGS, entity.getUseCustomSettings() ? 1 : 0);
        return values;
    }

    private static List<TargetAppEntity> query(String selection, String... args) {
        List<TargetAppEntity> list = new ArrayList<>();
        // With no arguments the argument array passed is null, as for the unfiltered query of
        // getAll.
        Cursor c = db().query(TABLE, null, selection, args.length == 0 ? null : args, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                TargetAppEntity entity = new TargetAppEntity(
                        c.getString(c.getColumnIndexOrThrow(COL_PACKAGE)),
                        c.getInt(c.getColumnIndexOrThrow(COL_LIST_TYPE)),
                        c.getInt(c.getColumnIndexOrThrow(COL_ENABLED)) == 1);
                entity.mId = c.getLong(c.getColumnIndexOrThrow(COL_ID));
                // The constructor derives excluded from the list type; the stored value overrides
                // that, so an exception entry later set to included stays included.
                entity.setExcluded(c.getInt(c.getColumnIndexOrThrow(COL_EXCLUDED)) == 1);
                entity.setUseCustomSettings(c.getInt(c.getColumnIndexOrThrow(COL_USE_CUSTOM_SETTINGS)) == 1);
                list.add(entity);
            }
        } finally {
            // Closed in finally, so a missing column, which makes getColumnIndexOrThrow throw,
            // still releases the cursor.
            c.close();
        }
        return list;
    }
}
