/*
 * Asks the user for a file name in a dialog, showing which public documents folder is meant, and
 * hands the name to the hosting HistoryActivity's exportHistory when OK is pressed.
 */
package se.vallavo.medstaken.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import se.vallavo.medstaken.HistoryActivity;
import se.vallavo.medstaken.R;

public class FileSaveDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the view only gets its parent when the dialog sets it as its
        // content.
        final View view = inflater.inflate(R.layout.file_save_dialog, null);

        // A missing Documents folder only triggers a warning toast; the dialog is still built.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
            Toast.makeText(getContext(), getString(R.string.folder_doc_missing), Toast.LENGTH_SHORT).show();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView path = (TextView) view.findViewById(R.id.path);
        path.setText(String.format("%s%s", getString(R.string.savefolder), Environment.DIRECTORY_DOCUMENTS));

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText txtName;
                        String fileName;

                        // The field is read when OK is tapped, so the name typed last is used. The
                        // cast requires the dialog to be shown from a HistoryActivity.
                        txtName = (EditText) view.findViewById(R.id.filename);
                        fileName = txtName.getText().toString();
                        ((HistoryActivity) getActivity()).exportHistory(fileName);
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
