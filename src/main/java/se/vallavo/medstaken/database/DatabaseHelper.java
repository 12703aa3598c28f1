/*
 * Creates and versions the SQLite file with two tables: the log of taken doses, and the user's own
 * medication list with a selected flag.
 */
package se.vallavo.medstaken.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "MedsTaken.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE medstaken (_id INTEGER PRIMARY KEY,medication TEXT,datetaken TEXT)");
        db.execSQL("CREATE TABLE myMeds (_id INTEGER PRIMARY KEY,medication TEXT,selected INTEGER)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Any version change, up or down, drops both tables and recreates them empty, so all stored
     * doses and medications are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS medstaken");
        db.execSQL("DROP TABLE IF EXISTS myMeds");
        onCreate(db);
    }
}
