/*
 * The diet, weight and workout helpers all open the same database file at version 1.
 * SQLiteOpenHelper.onCreate runs only once per file, so each helper creates its own table with
 * CREATE TABLE IF NOT EXISTS. add serializes a diet's days and upserts the row by backend diet id.
 * The three readers all go through current(), so they always agree on which row is the current
 * diet.
 */
package com.tordevel.tordevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Keeps one row per downloaded diet in table user_diets; the days are stored as a Java-serialized
 * ArrayList of seven ArrayList<DietLine>. The current diet is this user's newest one from the last
 * 30 days.
 */
public class DBDiets extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TordevelDB";
    private static final String TABLE_DIET = "user_diets";

    private static final String KEY_ID = "id";
    private static final String KEY_USERID = "user_id";
    private static final String KEY_DIET = "diet";
    private static final String KEY_UNLOCK = "unlock_quantities";
    private static final String KEY_WHEN = "created_at";

    /**
     * Column order used by every query; reads look columns up by name, so the order does not
     * matter to them.
     */
    private static final String[] COLUMNS = {KEY_ID,KEY_USERID,KEY_DIET,KEY_UNLOCK,KEY_WHEN};

    SessionManager session;

    public DBDiets(Context _context, SessionManager _session)
    {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        session = _session;
        // The database is shared with the other tables, so onCreate only runs for a new file.
        onCreate(this.getWritableDatabase());
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DIET + " ( " +
                   KEY_ID + " INTEGER PRIMARY KEY, " +
                   KEY_USERID + " INTEGER, " +
                   KEY_DIET + " BLOB, " +
                   KEY_UNLOCK + " INTEGER DEFAULT 0, " +
                   KEY_WHEN + " DATETIME DEFAULT CURRENT_TIMESTAMP )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIET);
        this.onCreate(db);
    }

    /**
     * Every element of days must be Serializable, or writeObject throws. created_at must use the
     * yyyy-MM-dd HH:mm:ss text form, because current() compares it as text.
     */
    public Long add(Integer diet_id, ArrayList<ArrayList> days, String created_at, Integer unlockQuantities) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(days);
        out.close();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, diet_id);
        values.put(KEY_USERID, session.id);
        values.put(KEY_DIET, bos.toByteArray());
        values.put(KEY_UNLOCK, unlockQuantities);
        values.put(KEY_WHEN, created_at);
        SQLiteDatabase db = this.getWritableDatabase();
        // CONFLICT_REPLACE rewrites a diet downloaded again under the same id, and
        // unlock_quantities is reset to the value passed in. The return value is the row id, or -1
        // on failure.
        Long insertedId = db.insertWithOnConflict(TABLE_DIET, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return insertedId;
    }

    /**
     * The cutoff is now minus 30 days in the device's local time. SQLite compares the two
     * fixed-width strings character by character, so a diet created 31 days ago is excluded and
     * one created 29 days ago is kept.
     */
    private Cursor current()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return this.getReadableDatabase().query(TABLE_DIET, COLUMNS,
                "created_at > ? AND user_id = ?",
                new String[]{dateFormat.format(cal.getTime()), session.id},
                null, null, "id DESC", "1");
    }

    /**
     * Returns that day's lines (1 to 7) of the current diet, or an empty list when there is none.
     */
    public ArrayList<DietLine> getCurrent(int day) throws JSONException, IOException, ClassNotFoundException
    {
        Cursor cursor = current();
        ArrayList<DietLine> lines = new ArrayList<DietLine>();
        if (cursor.moveToFirst())
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(KEY_DIET))));
            // day maps to index day - 1, so day 1 reads the first list. A day outside 1 to 7
            // throws IndexOutOfBoundsException.
            lines = (ArrayList<DietLine>) ((ArrayList<ArrayList>) ois.readObject()).get(day - 1);
        }
        cursor.close();
        return lines;
    }

    public boolean isCurrentUnlocked()
    {
        Cursor cursor = current();
        // Returns false when there is no current diet, and true only when the flag is exactly 1.
        boolean unlocked = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(KEY_UNLOCK)) == 1;
        cursor.close();
        return unlocked;
    }

    /**
     * Does nothing when no diet falls within the 30 days. Otherwise only the current row is
     * updated, matched by its id.
     */
    public void unlockQuantitiesOnCurrentDiet()
    {
        Cursor cursor = current();
        if (cursor.moveToFirst())
        {
            ContentValues values = new ContentValues();
            values.put(KEY_UNLOCK, 1);
            this.getWritableDatabase().update(TABLE_DIET, values, KEY_ID + " = ?",
                    new String[]{cursor.getString(cursor.getColumnIndex(KEY_ID))});
        }
        cursor.close();
    }
}
