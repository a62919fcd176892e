/*
 * Stores a user's workouts in a local SQLite table, one row per saved workout, with the list of
 * WorkoutLine objects kept as a Java-serialized blob. add serializes the list and inserts a row
 * stamped with the session user id. get and getCurrent run a filtered query and pass the cursor to
 * getReturn, which deserializes only the first row's blob; the two description lookups read the
 * description column in the same way. The constructor forces table creation, so each method can
 * rely on the table existing. The date filters compare created_at text with a cutoff in the
 * yyyy-MM-dd HH:mm:ss pattern that getDateTime also writes.
 */
package com.tordevel.tordevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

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
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class DBWorkouts extends SQLiteOpenHelper
{
    /**
     * Raising this version makes onUpgrade drop the table, which loses every stored workout.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TordevelDB";
    private static final String TABLE_WORKOUT = "user_workouts";

    private static final String KEY_ID = "id";
    private static final String KEY_USERID = "user_id";
    private static final String KEY_PROGRAM_ID = "program_id";
    private static final String KEY_DESC = "description";
    private static final String KEY_WORKOUT = "workout";
    private static final String KEY_WHEN = "created_at";

    /**
     * Projection used by every query here; getReturn and the description lookups find their column
     * by name within it.
     */
    private static final String[] COLUMNS = {KEY_ID,KEY_USERID,KEY_PROGRAM_ID,KEY_DESC,KEY_WORKOUT,KEY_WHEN};

    /**
     * Supplies the id that add writes into user_id and that most queries match against.
     */
    SessionManager session;
    Context context;
    ApiManager api;

    public DBWorkouts(Context _context, SessionManager _session, ApiManager _api)
    {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        context = _context;
        session = _session;
        api = _api;
        // SQLiteOpenHelper only calls onCreate when it creates the database file, so this direct
        // call adds the table even when a TordevelDB file at this version already exists; CREATE
        // TABLE IF NOT EXISTS makes the repeat harmless when the table is already there.
        onCreate(this.getWritableDatabase());
    }

    public void onCreate(SQLiteDatabase db)
    {
        // created_at has a default, but add always supplies a value, so the default only applies
        // to rows inserted by other means.
        String SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_WORKOUT + " ( " +
                     KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                     KEY_USERID + " INTEGER, " +
                     KEY_PROGRAM_ID + " INTEGER, " +
                     KEY_DESC + " TEXT, " +
                     KEY_WORKOUT + " BLOB, "+
                     KEY_WHEN + " DATETIME DEFAULT CURRENT_TIMESTAMP )";

        db.execSQL(SQL);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKOUT);
        this.onCreate(db);
    }

    /**
     * Current local time in a fixed-width, zero-padded pattern, so text order equals time order:
     * month 09 sorts before 10.
     */
    private String getDateTime()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Serializes the workout list and inserts it with the session's user id, using the current
     * time when date is null. Returns the new row id, or -1 when SQLite's insert fails. A null id
     * leaves the INTEGER PRIMARY KEY to SQLite, which assigns the next one; an id already in the
     * table makes the insert fail. Each WorkoutLine must be Serializable, or writeObject throws an
     * IOException.
     */
    public Long add (Integer id, Integer program_id, String desc, ArrayList<WorkoutLine> workout, String date) throws JSONException, IOException
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String s = date == null ? getDateTime() : date;
        // Serialization of workout to the blob
        ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
        ObjectOutput out = new ObjectOutputStream(bos) ;
        out.writeObject(workout);
        out.close();
        byte[] workoutBytes = bos.toByteArray();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_PROGRAM_ID, program_id);
        values.put(KEY_USERID, session.id);
        values.put(KEY_DESC, desc);
        values.put(KEY_WORKOUT, workoutBytes);
        values.put(KEY_WHEN, s);

        Long insertedId = db.insert(TABLE_WORKOUT, null, values);
        // Closes the helper's shared connection; the next getWritableDatabase or
        // getReadableDatabase call reopens it.
        db.close();
        return insertedId;
    }

    /**
     * Returns the description of a row for this program created within the last 30 days, or null
     * when none match. There is no user filter and no ORDER BY, so when several rows match, the
     * result is whichever row the query yields first.
     */
    public String getCurrentDescription(Integer program_id)
    {
        String description = null;
        Calendar cal = Calendar.getInstance();
        // The cutoff is 30 calendar days before now; a row created exactly at the cutoff is
        // excluded by the strict greater-than comparison.
        cal.add(Calendar.DATE, -30);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(cal.getTime());
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_WORKOUT,
                COLUMNS,
                " created_at > ? AND program_id = ?",
                new String[]{date,String.valueOf(program_id)},
                null, null, null, null);
        if(cursor.moveToFirst()) {
            description = cursor.getString(cursor.getColumnIndex(KEY_DESC));
        }
        cursor.close();

        return description;
    }

    /**
     * Returns the description of the highest-id row for this program and the session user, or null
     * when there is none.
     */
    public String getDescription(Integer program_id)
    {
        String description = null;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_WORKOUT,
                COLUMNS,
                "program_id = ? AND user_id = ?",
                new String[]{ String.valueOf(program_id), session.id },
                null, null, "id DESC", null);
        if(cursor.moveToFirst())
        {
            description = cursor.getString(cursor.getColumnIndex(KEY_DESC));
        }
        cursor.close();

        return description;
    }

    /**
     * Returns the workout of a row for this program and session user created in the last 30 days;
     * with no ORDER BY, the row picked among several matches is not fixed. Returns an empty list
     * when none match, and passes read or deserialization failures on to the caller after the
     * cursor is closed.
     */
    public ArrayList<WorkoutLine> getCurrent(Integer program_id) throws JSONException, IOException, ClassNotFoundException {
        ArrayList<WorkoutLine> workout;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(cal.getTime());

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_WORKOUT,
                COLUMNS,
                " created_at > ? AND program_id = ? AND user_id = ?",
                new String[]{date, String.valueOf(program_id), session.id},
                null, null, null, null);
        try {
            workout = getReturn(cursor);
        } finally {
            cursor.close();
        }

        return workout;
    }


    /**
     * Returns the latest workout by id for this program and session user, or an empty list when
     * there is none. An IllegalArgumentException is logged and shown as a toast, and the method
     * then returns null, so callers must handle both null and empty.
     */
    public ArrayList<WorkoutLine> get(Integer program_id) throws IOException, JSONException, ClassNotFoundException {
        ArrayList<WorkoutLine> workout = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_WORKOUT,
                    COLUMNS,
                    " program_id = ? AND user_id = ?",
                    new String[]{String.valueOf(program_id), session.id},
                    null, null, "id DESC", null);
            try {
                workout = getReturn(cursor);
            } finally {
                cursor.close();
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("Error:", e.getMessage());
            Toast.makeText(context,context.getString(R.string.random_error),Toast.LENGTH_SHORT).show();
        }
        return workout;
    }

    /**
     * Reads only the first cursor row, turning its blob back into the list that add wrote; with no
     * rows it returns a new empty list instead of null.
     */
    private ArrayList<WorkoutLine> getReturn(Cursor cursor) throws JSONException, IOException, ClassNotFoundException
    {
        ArrayList<WorkoutLine> workout;
        if(cursor.moveToFirst())
        {
            ObjectInputStream ois;
            byte[] st = cursor.getBlob(cursor.getColumnIndex(KEY_WORKOUT));
            ByteArrayInputStream baip = new ByteArrayInputStream(st);
            // ObjectInputStream reads the stream header on construction, so an empty or corrupt
            // blob fails with an IOException here, before readObject runs.
            ois = new ObjectInputStream(baip);
            workout = (ArrayList<WorkoutLine>)ois.readObject();
        }
        else
        {
            workout  = new ArrayList<WorkoutLine>();
        }
        return workout;
    }
}
