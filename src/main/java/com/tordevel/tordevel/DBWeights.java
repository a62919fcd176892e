/*
 * Mirrors the backend's weight list for the logged-in user. replaceAll wipes this user's rows and
 * inserts the downloaded ones, getAll and get read rows back through read as Weight objects, and
 * update and delete change one row by its backend id. replaceAll touches only rows with the
 * session's user id, while get, update and delete match on the id alone.
 */
package com.tordevel.tordevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's weights in table user_weights, one row per backend weight id.
 */
public class DBWeights extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TordevelDB";
    private static final String TABLE_WEIGHT = "user_weights";

    private static final String KEY_ID = "id";
    private static final String KEY_USERID = "user_id";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_WHEN = "created_at";

    private static final String[] COLUMNS = {KEY_ID,KEY_USERID,KEY_WEIGHT,KEY_NOTES,KEY_WHEN};

    SessionManager session;

    public DBWeights(Context _context, SessionManager _session)
    {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        session = _session;
        onCreate(this.getWritableDatabase());
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WEIGHT + " ( " +
                   KEY_ID + " INTEGER PRIMARY KEY, " +
                   KEY_USERID + " INTEGER, " +
                   KEY_WEIGHT + " REAL, " +
                   KEY_NOTES + " TEXT, " +
                   KEY_WHEN + " DATETIME DEFAULT CURRENT_TIMESTAMP )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEIGHT);
        this.onCreate(db);
    }

    /**
     * Replaces this user's weights with the backend's list ([{id, weight, notes, created_at}]).
     */
    public void replaceAll(JSONArray weights) throws JSONException
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting first makes weights that were removed on the server disappear locally. An empty
        // array leaves the user with no rows at all.
        db.delete(TABLE_WEIGHT, KEY_USERID + " = ?", new String[]{session.id});
        for (int i = 0; i < weights.length(); i++)
        {
            JSONObject w = weights.getJSONObject(i);
            ContentValues values = new ContentValues();
            // getInt and getDouble coerce numeric strings, so a weight sent as "82" is stored as
            // 82.0. A missing key throws JSONException and stops the loop.
            values.put(KEY_ID, w.getInt("id"));
            values.put(KEY_USERID, session.id);
            values.put(KEY_WEIGHT, w.getDouble("weight"));
            values.put(KEY_NOTES, w.getString("notes"));
            values.put(KEY_WHEN, w.getString("created_at"));
            // CONFLICT_REPLACE lets an incoming id overwrite any existing row with that id.
            db.insertWithOnConflict(TABLE_WEIGHT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** This user's weights, newest first. */
    public ArrayList<Weight> getAll()
    {
        Cursor cursor = this.getReadableDatabase().query(TABLE_WEIGHT, COLUMNS, KEY_USERID + " = ?",
                new String[]{session.id}, null, null, KEY_WHEN + " DESC, " + KEY_ID + " DESC");
        ArrayList<Weight> weights = new ArrayList<Weight>();
        while (cursor.moveToNext())
        {
            weights.add(read(cursor));
        }
        cursor.close();
        return weights;
    }

    public Weight get(int id)
    {
        Cursor cursor = this.getReadableDatabase().query(TABLE_WEIGHT, COLUMNS, KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // Returns null when no row has this id.
        Weight weight = cursor.moveToFirst() ? read(cursor) : null;
        cursor.close();
        return weight;
    }

    private Weight read(Cursor cursor)
    {
        Weight weight = new Weight();
        weight.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        // For example, 72.0 becomes "72" and 71.5 stays "71.5".
        float value = cursor.getFloat(cursor.getColumnIndex(KEY_WEIGHT));
        // Whole weights read back as "72", not "72.0", so the edit form's integer parse takes them.
        weight.weight = value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
        weight.note = cursor.getString(cursor.getColumnIndex(KEY_NOTES));
        weight.when = cursor.getString(cursor.getColumnIndex(KEY_WHEN));
        return weight;
    }

    public void update(int id, Float weight, String notes, String when)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_WEIGHT, weight);
        values.put(KEY_NOTES, notes);
        values.put(KEY_WHEN, when);
        this.getWritableDatabase().update(TABLE_WEIGHT, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public Boolean delete(int id)
    {
        // Returns true when at least one row was removed, and false for an unknown id.
        return this.getWritableDatabase().delete(TABLE_WEIGHT, KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }
}
