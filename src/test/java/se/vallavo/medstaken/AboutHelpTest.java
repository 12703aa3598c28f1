/*
 * Robolectric tests of the About and Help screens. The first test checks the About version line,
 * then clicks the Swish image twice. Before any package is registered it expects a toast and no
 * started activity. After a fake package with a launcher activity is registered in the shadow
 * package manager, it expects that activity to be started. The second test checks that Help shows
 * its text once and that the toolbar's navigation button finishes both screens.
 */
package se.vallavo.medstaken;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

import se.vallavo.medstaken.View.About;
import se.vallavo.medstaken.View.Help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutHelpTest extends RobolectricBase {

    private static final String SWISH = "se.bankgirot.swish";

    @Test
    public void aboutShowsVersionAndOpensSwishOnlyWhenInstalled() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version 1.0 (build 1)", text(about.getWindow().getDecorView(), R.id.about_version));

        about.findViewById(R.id.swish_image).performClick();
        assertEquals("Swish not present on your device", toast());
        assertNull(shadowOf(about).getNextStartedActivity());

        // Registering the package alone is not enough: its activity and a MAIN/LAUNCHER filter are
        // added too, so a launcher query for the package resolves to main.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo swish = new PackageInfo();
        swish.packageName = SWISH;
        pm.installPackage(swish);
        ComponentName main = new ComponentName(SWISH, SWISH + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        about.findViewById(R.id.swish_image).performClick();
        assertEquals(main, shadowOf(about).getNextStartedActivity().getComponent());
    }

    @Test
    public void helpShowsTextAndBothBackArrowsClose() {
        Activity help = Robolectric.buildActivity(Help.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(shown, help.getString(R.string.help_text),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must show the help text, so it is neither missing nor duplicated.
        assertEquals(1, shown.size());
        for (Activity screen : new Activity[] {help, Robolectric.buildActivity(About.class).setup().get()}) {
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            // The navigation arrow is an ImageButton that Toolbar creates with no id of its own,
            // so every ImageButton child is clicked.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            assertTrue(screen.isFinishing());
        }
    }
}
