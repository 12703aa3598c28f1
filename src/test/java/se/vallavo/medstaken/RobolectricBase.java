/*
 * Base for the app's Robolectric tests; subclasses get app and the helpers. Before each test, the
 * application is fetched, AsyncTasks are set to run on the calling thread, the clock is moved and
 * the database is opened. After each test the database is closed. Tests call idle to run work
 * posted to the main looper, such as AsyncTask results, before asserting.
 */
package se.vallavo.medstaken;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import se.vallavo.medstaken.View.About;
import se.vallavo.medstaken.View.Help;
import se.vallavo.medstaken.database.MedsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: AsyncTasks run inline, and the static database is closed after
 * each test so that the next one opens its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Running AsyncTask bodies on the calling thread keeps background work in step with the
        // test, so one idle call delivers the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's clock starts at 1970; a phone's shows today.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        MedsDatabase.init(app);
    }

    @After
    public void closeDatabase() {
        MedsDatabase.close();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each menu item must be handled (clickMenuItem returns true) and must start the matching
     * screen, paired by position in the two arrays.
     */
    protected static void assertMenuOpensHelpAboutAndHistory(Activity activity) {
        int[] items = {R.id.menu_item_help, R.id.menu_item_about, R.id.menu_item_show_history};
        Class<?>[] screens = {Help.class, About.class, HistoryActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Returns the latest toast's text, or null if none was shown.
     */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
