/*
 * Robolectric tests of MainActivity covering the editable medication rows in llMyMeds, the
 * taken-history RecyclerView, the take button, widget updates and formatTime. The helpers reach
 * into each row by child position: CheckBox at 0, EditText at 1, delete control at 2. They
 * therefore depend on that row layout. addRow clicks the add button and fills the new last row.
 * history forces a layout so the RecyclerView creates its item views.
 */
package se.vallavo.medstaken;

import android.appwidget.AppWidgetManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import se.vallavo.medstaken.database.MedsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.vallavo.medstaken.DatabaseTest.dose;
import static se.vallavo.medstaken.DatabaseTest.reminder;

public class MainActivityTest extends RobolectricBase {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static LinearLayout row(MainActivity activity, int index) {
        return (LinearLayout) ((LinearLayout) activity.findViewById(R.id.llMyMeds)).getChildAt(index);
    }

    private static RecyclerView history(MainActivity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvTakenMeds);
        // A RecyclerView makes no item views until it is measured and laid out; 1000 by 1000 gives
        // room for the few rows used here.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    private static LinearLayout addRow(MainActivity activity, String name) {
        activity.findViewById(R.id.btnAddMedicin).performClick();
        LinearLayout llMyMeds = (LinearLayout) activity.findViewById(R.id.llMyMeds);
        LinearLayout row = (LinearLayout) llMyMeds.getChildAt(llMyMeds.getChildCount() - 1);
        ((EditText) row.getChildAt(1)).setText(name);
        return row;
    }

    @Test
    public void startShowsStoredRowsHistoryAndLastTaken() {
        // A stored unchecked row must come back with its checkbox cleared.
        MedsDatabase.insertMeds(new ArrayList<>(Arrays.asList(dose("Alvedon", false))));
        MedsDatabase.insertTaken(reminder("Alvedon"));
        MainActivity activity = start();

        assertEquals("Alvedon", ((EditText) row(activity, 0).getChildAt(1)).getText().toString());
        assertFalse(((CheckBox) row(activity, 0).getChildAt(0)).isChecked());
        // A dose logged just now shows in the relative form from formatTime, so the line reads
        // "Today".
        assertTrue(text(activity.getWindow().getDecorView(), R.id.etMedTakenInfo).startsWith("Last taken Today "));
        assertEquals(1, history(activity).getAdapter().getItemCount());
    }

    @Test
    public void addPutsCheckedEmptyRowWithHintAndFocus() {
        MainActivity activity = start();
        // With no history, the info line shows the medication string.
        assertEquals(activity.getString(R.string.medication),
                text(activity.getWindow().getDecorView(), R.id.etMedTakenInfo));
        activity.findViewById(R.id.btnAddMedicin).performClick();

        EditText et = (EditText) row(activity, 0).getChildAt(1);
        assertTrue(((CheckBox) row(activity, 0).getChildAt(0)).isChecked());
        assertEquals("", et.getText().toString());
        assertEquals(activity.getString(R.string.medication_hint), et.getHint().toString());
        // New rows start checked and empty with the hint, and take focus so typing goes into them.
        assertTrue(et.hasFocus());
    }

    @Test
    public void rowsAreSavedAtOnceAndComeBack() {
        // The controller is kept so this activity can be destroyed before a second one reads the
        // saved rows back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LinearLayout kept = addRow(activity, "Alvedon");
        // Moving focus away from the row's EditText is enough to save it; the database is checked
        // without leaving the screen.
        activity.findViewById(R.id.etMedTakenInfo).requestFocus();
        idle();
        assertEquals("Alvedon", MedsDatabase.getMeds().get(0).name);

        ((CheckBox) kept.getChildAt(0)).setChecked(false);
        // The kept row's unchecked state is saved with the new row; Ipren is then deleted through
        // its delete control, leaving one stored row.
        LinearLayout deleted = addRow(activity, "Ipren");
        activity.findViewById(R.id.etMedTakenInfo).requestFocus();
        deleted.getChildAt(2).performClick();
        idle();
        assertEquals(1, MedsDatabase.getMeds().size());
        // Destroying the first activity before starting another proves the rows come from the
        // database.
        controller.pause().stop().destroy();

        MainActivity again = start();
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.llMyMeds)).getChildCount());
        assertEquals("Alvedon", ((EditText) row(again, 0).getChildAt(1)).getText().toString());
        assertFalse(((CheckBox) row(again, 0).getChildAt(0)).isChecked());
    }

    @Test
    public void takingLogsCheckedRowsOrAsksForRowsFirst() {
        MainActivity activity = start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // With no rows, the take button only shows a toast and logs nothing.
        activity.findViewById(R.id.btnTakingMeds).performClick();
        idle();
        assertEquals(activity.getString(R.string.add_meds_first), toast());
        // A row exists but is unchecked, which still counts as nothing to take.
        addRow(activity, "Ipren");
        ((CheckBox) row(activity, 0).getChildAt(0)).setChecked(false);
        activity.findViewById(R.id.btnTakingMeds).performClick();
        idle();
        assertEquals(activity.getString(R.string.add_meds_first), toast());
        assertTrue(MedsDatabase.getTakenHistory().isEmpty());

        // The padded name tests trimming. The logged label becomes "Alvedon, Zinc", and Ipren is
        // left out because it is unchecked.
        addRow(activity, " Alvedon ");
        addRow(activity, "Zinc");
        // No view holds focus here, as after an earlier take on a touch screen.
        activity.findViewById(R.id.btnTakingMeds).performClick();
        // The check animation starts on the click itself, before the looper is drained.
        assertTrue(activity.checkAnimation.isRunning());
        idle();

        assertEquals("Alvedon, Zinc", MedsDatabase.getTakenHistory().get(0).label);
        // Taking stores all three rows, whether checked or not.
        assertEquals(3, MedsDatabase.getMeds().size());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.etMedTakenInfo).startsWith("Last taken Today "));
        assertEquals(1, history(activity).getAdapter().getItemCount());
        // The widget's info line ends with a newline and the new label, so taking also updates
        // placed widgets.
        assertTrue(text(widgets.getViewFor(widget), R.id.tvWidgetMedTakenInfo).endsWith("\nAlvedon, Zinc"));
    }

    @Test
    public void historyRowDeleteRemovesItFromDatabaseAndList() throws Exception {
        MedsDatabase.insertTaken(reminder("Alvedon"));
        // The pause gives the two doses different times, so Ipren is newest and listed first.
        Thread.sleep(2);
        MedsDatabase.insertTaken(reminder("Ipren"));
        MainActivity activity = start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        RecyclerView rv = history(activity);
        assertTrue(text(rv.getChildAt(0), R.id.tvMedicationTaken).endsWith("Ipren"));

        // Deleting the top row removes Ipren and leaves Alvedon in the list, the database and the
        // widget.
        rv.getChildAt(0).findViewById(R.id.btnDeleteTakenMeds).performClick();
        assertEquals(activity.getString(R.string.taken_med_removed), toast());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(1, MedsDatabase.getTakenHistory().size());
        assertEquals("Alvedon", MedsDatabase.getTakenHistory().get(0).label);
        assertTrue(text(widgets.getViewFor(widget), R.id.tvWidgetMedTakenInfo).endsWith("\nAlvedon"));
    }

    @Test
    public void menuOpensHelpAboutAndHistory() {
        assertMenuOpensHelpAboutAndHistory(start());
    }

    @Test
    public void formatTimePicksTodayWeekdayOrFullDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        // For one minute past midnight today, relative mode gives "Today 00:01" and absolute mode
        // gives the full date.
        assertEquals("Today 00:01", MainActivity.formatTime(cal.getTime(), true));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd 00:01").format(cal.getTime()),
                MainActivity.formatTime(cal.getTime(), false));

        // Moves to another day of the same week: back one day, or forward one when today is the
        // week's first day (on a Monday-first week, Monday becomes Tuesday). That day is not today
        // but is in this week, so it shows as a weekday name.
        cal.add(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_WEEK) == cal.getFirstDayOfWeek() ? 1 : -1);
        assertEquals(new SimpleDateFormat("EEEE HH:mm").format(cal.getTime()),
                MainActivity.formatTime(cal.getTime(), true));

        // A date in a past year falls back to the full date even in relative mode.
        cal.set(2020, Calendar.JANUARY, 2, 10, 30);
        assertEquals("2020-01-02 10:30", MainActivity.formatTime(cal.getTime(), true));
    }
}
