/*
 * Stores a few text settings in one SQLite table keyed by an integer class number, with one shared
 * helper per application context. Callers check presence with QueryBeingClass, read with
 * QueryClass, and write with AddClass for a new class or UpdateClass for an existing one, since
 * class is the primary key.
 */
package cn.valrano.shop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One text value per class number: 1 shop number, 2 token, 3 push alias, 4 printer types,
 * 5 printer kinds.
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "shop.db";
    private static final String TABLE = "info";
    private static DataBaseOpenHelper mInstance;
    private final Context mContext;

    private DataBaseOpenHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * One helper per application context (a new one only when the application itself is new).
     */
    public static synchronized DataBaseOpenHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing with the application context, never the context passed in, keeps the stored
        // helper from holding an activity.
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new DataBaseOpenHelper(app);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (class INTEGER PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean QueryBeingClass(int classNo) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"class"}, "class=?",
                new String[]{String.valueOf(classNo)}, null, null, null)) {
            // True even when the stored value is null, so QueryClass can still return null after
            // this check.
            return cursor.moveToFirst();
        }
    }

    /**
     * Null when the class has no value.
     */
    public String QueryClass(int classNo) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"value"}, "class=?",
                new String[]{String.valueOf(classNo)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void AddClass(int classNo, String value) {
        ContentValues values = new ContentValues();
        values.put("class", classNo);
        values.put("value", value);
        // insert does not replace: with the class already present it returns -1 and leaves the old
        // value.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void UpdateClass(int classNo, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Changes nothing when the class has no row yet.
        getWritableDatabase().update(TABLE, values, "class=?", new String[]{String.valueOf(classNo)});
    }

    public void DeleteClass(int classNo) {
        getWritableDatabase().delete(TABLE, "class=?", new String[]{String.valueOf(classNo)});
    }
}
