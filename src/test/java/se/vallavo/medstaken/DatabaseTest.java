/*
 * Tests the static MedsDatabase facade against the SQLite database that RobolectricBase opens
 * before each test. dose and reminder build minimal records and are reused by the other test
 * classes. The tests cover replacing the medication list and the taken history's insert, read,
 * delete and clear. They also check that DatabaseHelper drops and recreates both tables when the
 * stored schema version differs from its own.
 */
package se.vallavo.medstaken;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import se.vallavo.medstaken.data.DoseRecord;
import se.vallavo.medstaken.data.Reminder;
import se.vallavo.medstaken.database.DatabaseHelper;
import se.vallavo.medstaken.database.MedsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends RobolectricBase {

    static DoseRecord dose(String name, boolean selected) {
        DoseRecord d = new DoseRecord();
        d.name = name;
        d.selected = selected;
        return d;
    }

    static Reminder reminder(String label) {
        Reminder r = new Reminder();
        r.label = label;
        return r;
    }

    @Test
    public void medsAreReplacedAndReadBack() {
        // insertMeds replaces the whole list rather than appending: after the second call only
        // Ipren remains.
        MedsDatabase.insertMeds(new ArrayList<>(Arrays.asList(dose("Alvedon", true), dose("Ipren", false))));
        MedsDatabase.insertMeds(new ArrayList<>(Arrays.asList(dose("Ipren", false))));
        // Closing and reopening proves the rows are read back from storage and not from anything
        // held in memory.
        MedsDatabase.close();
        MedsDatabase.init(app);

        ArrayList<DoseRecord> meds = MedsDatabase.getMeds();
        assertEquals(1, meds.size());
        assertEquals("Ipren", meds.get(0).name);
        assertFalse(meds.get(0).selected);
        MedsDatabase.clearMeds();
        assertTrue(MedsDatabase.getMeds().isEmpty());
    }

    @Test
    public void takenHistoryKeepsDeletesAndClears() {
        // With an empty table, getLastTaken returns a record with id 0 rather than null.
        assertEquals(0, MedsDatabase.getLastTaken().id);
        long first = MedsDatabase.insertTaken(reminder("Alvedon"));
        MedsDatabase.insertTaken(reminder("Ipren"));

        Reminder last = MedsDatabase.getLastTaken();
        assertEquals("Ipren", last.label);
        // dateTaken must be within a minute of the real clock, which works because RobolectricBase
        // moves the host clock to the present.
        assertTrue(Math.abs(System.currentTimeMillis() - last.dateTaken) < 60000);
        assertEquals(2, MedsDatabase.getTakenHistory().size());

        // Arabic digits in the default locale must not change the id that is matched.
        Locale.setDefault(new Locale("ar"));
        // deleteTaken returns the number of rows removed, here 1 for the first insert.
        assertEquals(1, MedsDatabase.deleteTaken(first));
        // The locale is reset at once so later formatting in this and other tests is unaffected.
        Locale.setDefault(Locale.US);
        assertEquals("Ipren", MedsDatabase.getTakenHistory().get(0).label);
        // clearTaken also returns a row count: one row remains after the delete.
        assertEquals(1, MedsDatabase.clearTaken());
        assertTrue(MedsDatabase.getTakenHistory().isEmpty());
    }

    @Test
    public void versionChangeRebuildsBothTables() {
        // Both versions differ from the one DatabaseHelper opens with, and the test requires a
        // rebuild in each case.
        for (int version : new int[] {1, 3}) {
            SQLiteOpenHelper other = new SQLiteOpenHelper(app, "MedsTaken.db", null, version) {
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE medstaken (_id INTEGER PRIMARY KEY, medication TEXT)");
                    db.execSQL("CREATE TABLE myMeds (_id INTEGER PRIMARY KEY, medication TEXT)");
                    db.execSQL("INSERT INTO medstaken (medication) VALUES ('old')");
                    db.execSQL("INSERT INTO myMeds (medication) VALUES ('old')");
                }

                // Empty overrides keep this helper from altering the file, and the override of
                // onDowngrade stops the default behaviour from throwing; only onCreate does work,
                // on a fresh file.
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            // Opening creates the old schema and stamps the file with this version; closing
            // releases it before DatabaseHelper opens the same file.
            other.getWritableDatabase().close();
            other.close();

            DatabaseHelper helper = new DatabaseHelper(app);
            SQLiteDatabase db = helper.getWritableDatabase();
            for (String table : new String[] {"medstaken", "myMeds"}) {
                Cursor c = db.rawQuery("SELECT * FROM " + table, null);
                assertEquals(0, c.getCount());
                // No rows and three columns show that the two-column tables were dropped and
                // recreated, not kept.
                assertEquals(3, c.getColumnCount());
                c.close();
            }
            helper.close();
            // Deleting the file makes the next loop start from a fresh database.
            app.deleteDatabase("MedsTaken.db");
        }
    }
}
