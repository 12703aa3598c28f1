/*
 * Drives HistoryActivity under Robolectric with one stored dose. start seeds the history, builds
 * the activity and drains the main looper so that queued work has run. click presses a button on a
 * DialogFragment's AlertDialog and drains the looper again. The tests cover the menu and the share
 * intent's CSV text. They also follow the save flow from the permission dialog through the
 * filename dialog to files in the public Documents directory, and test the clear-history
 * confirmation.
 */
package se.vallavo.medstaken;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import se.vallavo.medstaken.database.MedsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.vallavo.medstaken.DatabaseTest.reminder;

public class HistoryActivityTest extends RobolectricBase {

    private HistoryActivity start() {
        // A label containing a comma checks that the CSV row keeps it as written; later asserts
        // expect it to end with ", Alvedon, Ipren".
        MedsDatabase.insertTaken(reminder("Alvedon, Ipren"));
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Idling lets posted loading finish before the tests read views or the share intent.
        idle();
        return activity;
    }

    private static void click(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void menuOpensHelpAboutAndHistoryAgain() {
        assertMenuOpensHelpAboutAndHistory(start());
    }

    @Test
    public void shareItemCarriesHistoryCsv() throws Exception {
        HistoryActivity activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The share item must carry a ShareActionProvider, but its intent cannot be read through
        // that class's public API.
        assertTrue(MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.menu_item_share))
                instanceof ShareActionProvider);

        // ShareActionProvider keeps its intent in its package-private chooser model.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        // setAccessible is needed because the model class is package-private in the support
        // library.
        get.setAccessible(true);
        // get is keyed by the history file name, and passing the provider's default name returns
        // the model the activity set its intent on.
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String csv = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(csv, csv.startsWith("Medications taken\nFile created: "));
        // The last row must hold a word, a number, a yyyy-MM-dd HH:mm time and the stored label,
        // then end with a newline. (?s) lets .* span the header lines.
        assertTrue(csv, csv.matches("(?s).*\nMedication, \\d+, \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d, Alvedon, Ipren\n"));
    }

    @Test
    public void saveAsksForPermissionThenWritesCsvToDocuments() throws Exception {
        // A mounted state lets the save path write to external storage; it is unmounted near the
        // end to reach the failure branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HistoryActivity activity = start();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
        click((DialogFragment) activity.getFragmentManager().findFragmentByTag("permissonsdialog"),
                DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to a permission request with code 200, which the test then
        // answers by hand.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial must show the not-saved toast and open no filename dialog.
        activity.onRequestPermissionsResult(200, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.file_not_saved), toast());
        assertNull(activity.getFragmentManager().findFragmentByTag("filesavedialog"));

        // Granting in the shadow app as well as in the callback makes later permission checks
        // pass, so the next save skips the explanation dialog.
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(200, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("filesavedialog");
        ((EditText) dialog.getDialog().findViewById(R.id.filename)).setText("meds");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Expected content: a header, an unchecked line, the version line, then one row per dose.
        List<String> lines = Files.readAllLines(new File(documents, "meds.csv").toPath());
        assertEquals("Medications taken", lines.get(0));
        assertEquals("Version: 1.01", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).endsWith(", Alvedon, Ipren"));
        // The toast names the file without its .csv extension.
        assertEquals("File meds saved", toast());

        // Granted now: save goes straight to the name dialog; an empty name gets a dated one.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
        click((DialogFragment) activity.getFragmentManager().findFragmentByTag("filesavedialog"),
                DialogInterface.BUTTON_POSITIVE);
        String[] names = documents.list();
        assertEquals(2, names.length);
        // The folder now holds meds.csv and a MedsTaken_ name with 14 digits. The listing order is
        // not fixed, so both names are joined before matching.
        assertTrue(String.join(" ", names), (names[0] + names[1]).matches(".*MedsTaken_\\d{14}\\.csv.*"));

        // With no media nothing is written, and the toast says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
        click((DialogFragment) activity.getFragmentManager().findFragmentByTag("filesavedialog"),
                DialogInterface.BUTTON_POSITIVE);
        // The filename dialog still opens while storage is unmounted; the failure shows only after
        // OK.
        assertEquals(activity.getString(R.string.file_save_failed), toast());
    }

    @Test
    public void clearAsksFirstAndOkEmptiesHistory() {
        HistoryActivity activity = start();
        // Clear uses a support-library AlertDialog rather than a DialogFragment, so it is found
        // through ShadowDialog.
        shadowOf(activity).clickMenuItem(R.id.menu_item_clear_database);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the seeded row in place and keeps the screen open.
        assertEquals(1, MedsDatabase.getTakenHistory().size());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.menu_item_clear_database);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MedsDatabase.getTakenHistory().isEmpty());
        // OK both empties the history and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
