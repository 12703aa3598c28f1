/*
 * Keeps one shared SQLite connection in static fields and offers static reads and writes for the
 * taken-dose log and the medication list. init must run before any other call, because every
 * access goes through ensureWritable, which opens the connection through helper. After close, init
 * has to run again. Taken doses come back as Reminder objects and medications as DoseRecord
 * objects.
 */
package se.vallavo.medstaken.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import se.vallavo.medstaken.data.DoseRecord;
import se.vallavo.medstaken.data.Reminder;

public final class MedsDatabase
{
    private static DatabaseHelper helper;
    private static SQLiteDatabase database = null;
    private static Context appContext = null;

    /**
     * The argument is the row _id (Reminder.id).
     */
    public static int deleteTaken(long id) {
        ensureWritable();
        return database.delete(
                "medstaken",
                "_id = ?", new String[] {String.valueOf(id)});
    }


    /**
     * Replaces the whole list: all rows are deleted first, then each record is inserted and
     * counted unless insert returned -1 for failure. Three records with one failing give 2.
     */
    public static int insertMeds(ArrayList<DoseRecord> meds) {
        int updateCount=0;
        long inserted;

        MedsDatabase.clearMeds();

        for (DoseRecord med : meds) {
            inserted = MedsDatabase.insertMed(med);
            if (inserted != -1)
                updateCount++;
        }

        return updateCount;
    }


    public static long insertMed(DoseRecord med) {
        ensureWritable();

        final ContentValues values = new ContentValues();
        values.put("medication", med.name);
        // The boolean is stored as 1 or 0, which getMeds turns back into a boolean with == 1.
        values.put("selected", med.selected);

        return database.insert(
                "myMeds",
                null,
                values
        );
    }


    public static long insertTaken(Reminder med) {
        ensureWritable();

        final ContentValues values = new ContentValues();
        values.put("medication", med.label);

        // The timestamp is taken here, at insert time, in milliseconds; only the label is read
        // from the argument.
        Date dTaken = new Date();

        values.put("datetaken", dTaken.getTime());
        return database.insert(
                "medstaken",
                null,
                values
        );
    }


    /**
     * If the database is open then close it, and close the helper as well.
     */
    public static void close() {
        // Both references are set to null so that a later init creates a new helper and
        // ensureWritable opens a new connection.
        if(database != null) {
            database.close();
            database = null;
        }

        if(helper != null) {
            helper.close();
            helper = null;
        }
    }


    /**
     * Creates the helper and stores the context if they are not already set.
     */
    public static void init(Context context) {
        if(helper == null) {
            helper = new DatabaseHelper(context);
        }
        // The context is stored only the first time; later calls keep the first one.
        if(appContext == null) {
            appContext = context;
        }
    }


    private static void openDatabase(boolean disableCaching) {
        // getWritableDatabase opens or creates the file, calling DatabaseHelper.onCreate or
        // onUpgrade as needed.
        database = helper.getWritableDatabase();
    }


    /**
     * Returns at most 365 rows, newest datetaken first. Reminder.id gets _id and
     * Reminder.dateTaken gets datetaken.
     */
    public static ArrayList<Reminder> getTakenHistory() {
        Cursor cursor;

        ensureWritable();

        cursor = database.rawQuery("SELECT * FROM medstaken order by datetaken DESC limit 365", null);

        ArrayList<Reminder> medsTaken = new ArrayList<>();

        while(cursor.moveToNext()) {
            Reminder med = new Reminder();

            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            long dTaken = cursor.getLong(cursor.getColumnIndexOrThrow("datetaken"));
            String medTaken = cursor.getString(cursor.getColumnIndexOrThrow("medication"));

            med.id = rowId;
            med.dateTaken = dTaken;
            med.label = medTaken;

            medsTaken.add(med);

        }

        cursor.close();
        return medsTaken;
    }


    /**
     * Picks the most recently inserted row by _id, not the row with the newest datetaken. Because
     * of limit 1 the loop runs at most once. With an empty table the Reminder is returned as
     * constructed, with no field set.
     */
    public static Reminder getLastTaken() {
        Cursor cursor;

        ensureWritable();
        cursor = database.rawQuery("SELECT * FROM medstaken order by _id desc limit 1", null);

        Reminder med = new Reminder();

        while(cursor.moveToNext()) {
            med.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            med.dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow("datetaken"));
            med.label = cursor.getString(cursor.getColumnIndexOrThrow("medication"));
        }

        cursor.close();
        return med;
    }


    public static int clearTaken() {
        ensureWritable();
        return database.delete("medstaken", null, null);
    }


    public static int clearMeds() {
        ensureWritable();
        return database.delete("myMeds", null, null);
    }


    public static ArrayList<DoseRecord> getMeds() {

        Cursor cursor;
        String[] medColumns = new String[] {"_id", "medication", "selected"};

        ensureWritable();
        cursor = database.query("myMeds", medColumns, null, null, null, null, null);

        ArrayList<DoseRecord> myMeds = new ArrayList<>();

        while(cursor.moveToNext()) {
            DoseRecord med = new DoseRecord();

            med.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            med.selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) == 1;
            med.name = cursor.getString(cursor.getColumnIndexOrThrow("medication"));

            myMeds.add(med);
        }
        cursor.close();

        return myMeds;

    }

    private static void ensureWritable() {
        // The connection is reopened when none is held and when the held one is read-only, so
        // every caller works on a writable connection.
        if(database == null || database.isReadOnly()) {
            // open the database if it isn't open already
            openDatabase(false);
        }
    }
}
