/*
 * Builds a two-button alert whose positive button calls back into the hosting activity. That
 * activity must be a HistoryActivity, or the cast throws ClassCastException. The negative button
 * does nothing, so the dialog just closes.
 */
package se.vallavo.medstaken.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import se.vallavo.medstaken.HistoryActivity;
import se.vallavo.medstaken.R;

/**
 * Tells why the storage permission is needed; OK asks the host activity to request it.
 */
public class PermissionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.permission_title)
                .setMessage(R.string.permission_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // getActivity() is read at click time, so the fragment must still be attached
                    // to its activity when OK is pressed.
                    public void onClick(DialogInterface dialog, int id) {
                        ((HistoryActivity) getActivity()).requestStoragePermission();
                    }
                })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Don't bother
            }
        });
        return builder.create();
    }

}
