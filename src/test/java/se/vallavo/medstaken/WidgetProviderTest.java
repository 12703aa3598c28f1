/*
 * Places one widget and drives its take, refresh and home buttons. Each click fires that button's
 * pending intent, and idle lets the provider finish before the toast, database and widget text are
 * read. Taking logs only checked rows, with names trimmed, and refuses a list with none checked.
 */
package se.vallavo.medstaken;

import android.appwidget.AppWidgetManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

import se.vallavo.medstaken.database.MedsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.vallavo.medstaken.DatabaseTest.dose;

public class WidgetProviderTest extends RobolectricBase {

    @Test
    public void placedWidgetShowsLastDoseAndWiresItsButtons() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // A fresh widget with an empty history shows no_meds_taken.
        assertEquals(app.getString(R.string.no_meds_taken), text(widgets.getViewFor(id), R.id.tvWidgetMedTakenInfo));

        // Only an unchecked row exists, so taking is refused with no_meds_entered.
        MedsDatabase.insertMeds(new ArrayList<>(Arrays.asList(dose("Ipren", false))));
        widgets.getViewFor(id).findViewById(R.id.ivWidgetTakingMeds).performClick();
        idle();
        assertEquals(app.getString(R.string.no_meds_entered), toast());
        assertTrue(MedsDatabase.getTakenHistory().isEmpty());

        MedsDatabase.insertMeds(new ArrayList<>(Arrays.asList(dose(" Alvedon ", true), dose("Ipren", false),
                dose("Zinc", true))));
        widgets.getViewFor(id).findViewById(R.id.ivWidgetTakingMeds).performClick();
        idle();
        assertEquals("Alvedon, Zinc", MedsDatabase.getTakenHistory().get(0).label);
        // The double space is part of the expected toast text.
        assertEquals("Taken  Alvedon, Zinc", toast());
        assertTrue(text(widgets.getViewFor(id), R.id.tvWidgetMedTakenInfo).matches("Taken Today \\d\\d:\\d\\d\nAlvedon, Zinc"));

        // Clearing the database alone does not change the widget; refresh re-reads it and shows
        // the empty-history text again.
        MedsDatabase.clearTaken();
        widgets.getViewFor(id).findViewById(R.id.ivRefresh).performClick();
        idle();
        assertEquals(app.getString(R.string.no_meds_taken), text(widgets.getViewFor(id), R.id.tvWidgetMedTakenInfo));

        // The home button starts MainActivity.
        widgets.getViewFor(id).findViewById(R.id.ivHome).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
