package se.vallavo.medstaken;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.vallavo.medstaken.View.About;
import se.vallavo.medstaken.View.Help;
import se.vallavo.medstaken.adapter.TakenMedsAdapter;
import se.vallavo.medstaken.database.MedsDatabase;
import se.vallavo.medstaken.dialog.FileSaveDialog;
import se.vallavo.medstaken.dialog.PermissionDialog;
import se.vallavo.medstaken.data.Reminder;

public class HistoryActivity extends AppCompatActivity {
    private final String writeStoragePermission;

    private ShareActionProvider shareActionProvider;
    String fileName;
    private SharedPreferences preferences;

    ArrayList<Reminder> takenMeds;

    public HistoryActivity(){
        writeStoragePermission=  android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }
    /**
     * Give a millisecond time stamp, create a formatted string yyyy-MM-dd HH:mm
     *
     * @return formatted time as a string
     */
    private String formatDate(long ts) {
        // A new formatter is made per call in the default zone. A timestamp of 0 in UTC prints
        // "1970-01-01 00:00".
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setTimeZone(tz);
        Date date = new Date();
        date.setTime(ts);
        return fmt.format(date);
    }

    /**
     * Builds the taken medication history CSV file
     *
     * @param meds as an ArrayList<Reminder>
     * @return String that can be written to an CSV file
     */
    private String buildHistoryText(ArrayList<Reminder> meds)
    {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(getString(R.string.meds_taken_file));
        logBuilder.append(getString(R.string.file_created)+currentTimestamp()+"\n");
        logBuilder.append("Version: 1.01\n");
        for(Reminder r: meds) {
            // Each row is the id written raw with %d, which needs an integer type, then the
            // dateTaken as yyyy-MM-dd HH:mm, then the label. The label is written unquoted.
            logBuilder.append(String.format("Medication, %d, %s, %s\n",
                    r.id, formatDate(r.dateTaken), r.label));
        }
        return  logBuilder.toString();
    }

    /**
     * Returns true if the Manifest.permission is granted or if
     * the android OS does not require runtime permissions
     * @param permission as a string
     * @return boolean
     */
    private boolean hasStoragePermission(String permission){
        // Short-circuits on SDK 22 and below, where the permission is granted at install, so
        // checkSelfPermission is only reached on SDK 23 and up.
        return(!requiresRuntimePermission() || checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED);
    }

    /**
     * @param permission
     * @return always true
     */
    private boolean shouldShowPermissionRationale(String permission){
        // Because this always returns true, a missing permission always brings up the permission
        // dialog.
        return true;
    }

    /**
     * stores a false flag in SharedPreferences
     * @param permission permission name
     */
    private void resetPermissionFlag(String permission){
        // The permission name itself is the preference key.
        preferences.edit().putBoolean(permission,false).apply();
    }

    /**
     * Show the file save dialog
     */
    private void showFileSaveDialog(){
       FileSaveDialog saveDialog = new FileSaveDialog();
       saveDialog.show(getFragmentManager(), "filesavedialog");
    }

    /**
     * Returns true if the OS version requires runtime permissions
     * @return boolean
     */
    private boolean requiresRuntimePermission(){
        // LOLLIPOP_MR1 is API 22, so this is true from API 23.
        return (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * @return boolean indicating if the media is mounted and available
     */
    private boolean isExternalStorageMounted(){
        // Only MEDIA_MOUNTED counts, so read-only media reports false.
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }else{
            return false;
        }
    }
    /**
     * @return current timestamp as string
     */
    private String currentTimestamp(){
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(tz);
        return fmt.format(new Date());
    }
    /**
     * Stores the file name and starts the SaveHistoryTask that creates
     * and saves the file on the disk
     */
    public void exportHistory(String fileN) {
        fileName = fileN;
        // The task reads this field, not an argument, so it uses whatever name is set when
        // onPostExecute runs.
        new SaveHistoryTask().execute();
    }

    /**
     * Writes Meds taken to a CSV file to the disk, if the fileName is empty
     * a formatted file name will be created.
     * @param fileName as string
     * @param content as string
     * @return the name of the written file
     * @throws IOException also when the media or the Documents directory is missing
     */
    public String writeCsvFile(String fileName, String content) throws IOException
    {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(tz);
        Date currentTime = new Date();
        // A zero-length name gets an automatic one such as MedsTaken_ plus 14 digits of
        // yyyyMMddHHmmss. A null name throws on the length check.
        String fn = null;
        // if filename is not set - use an auto generated file name
        if(fileName.length()==0) {
            fn = String.format("MedsTaken_%s.csv", fmt.format(currentTime));
        }else{
            // The extension is always appended, so "meds" becomes "meds.csv" and "meds.csv"
            // becomes "meds.csv.csv".
            fn =fileName+".csv";
        }
        // If storage is not mounted or the directory is missing, nothing is written and the
        // method throws.
        if( !isExternalStorageMounted() ) {
            Log.v("HistoryActivity","External media not available");
            throw new IOException("External media not available");
        } else {
            // Get the user's public documents directory.
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS);
                // The documents directory is only checked, never created here.
                if (!path.isDirectory()) {
                    Log.e("HistoryActivity", "Directory does not exist");
                    throw new IOException("Directory does not exist");
                } else {
                    File file = new File(path.getPath(),fn);
                    FileWriter fWriter = new FileWriter(file, false); // "false" overwrites if file exists
                    try {
                        fWriter.write(content);
                        fWriter.flush();
                    } finally {
                        fWriter.close();
                    }
                }
        }
        return fn;
    }
    /**
     * Read and write file to the disk is an async task
     *
     */
    private class SaveHistoryTask extends AsyncTask< Void, Reminder, ArrayList<Reminder> > {

        /**
         * Read the taken meds history
         * @return the taken meds as an ArrayList<Reminder>
          */
        protected ArrayList<Reminder> loadHistory(Void... params){
            return  MedsDatabase.getTakenHistory();
        }

        /**
         * Build the CSV content String and call writeCsvFile()
         *
         * @param history ArrayList<Reminder>
         */
        protected void saveHistory(ArrayList<Reminder> history){

            try {
                String written = writeCsvFile(fileName,buildHistoryText(history));
                // The toast shows fileName as passed in, or the automatic name when it is empty.
                Toast.makeText(App.getAppContext(),String.format(getString(R.string.file_name_saved),fileName.length()==0 ? written : fileName),Toast.LENGTH_SHORT).show();
            }catch(IOException ioException){
                ioException.printStackTrace();
                Toast.makeText(App.getAppContext(),getString(R.string.file_save_failed),Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected ArrayList<Reminder> doInBackground(Void... params) {
            // Only the database read runs on the background thread. onPostExecute, and with it the
            // CSV build, file write and toast, runs on the UI thread.
            return loadHistory(params);
        }
        @Override
        protected void onPostExecute(ArrayList<Reminder> history) {
            saveHistory(history);
        }


    }

    /**
     * Request user's permission to save data to external storage
     */
    public void requestStoragePermission(){
        // Request code 200 must match the case in onRequestPermissionsResult, or the result is
        // ignored.
        requestPermissions(new String[] { writeStoragePermission }, 200);
    }
    /**
     * Called when an activity is launched, calls the setContentView() method
     * to inflate the user interface of the activity
     * Fires up an RecyclerView using the TakenMedsAdapter
     * Views
     *  rvTakenMeds - RecylerView containing Rows for each Medication taken
     *  Toolbar
     *
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HistoryActivity", "onCreate");

        setContentView(R.layout.activity_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Retrieve the SharedPreferences as we need that some times
        preferences=getSharedPreferences("medstakensharedprefs",MODE_PRIVATE);

        // Initialize the database
        MedsDatabase.init(App.getAppContext());

        // Load the taken meds history
        takenMeds = MedsDatabase.getTakenHistory();


        // Create adapter passing in the taken meds
        TakenMedsAdapter adapter = new TakenMedsAdapter(getApplicationContext(), takenMeds);

        RecyclerView rvTakenList = (RecyclerView) findViewById(R.id.rvTakenMeds);

        // Attach the adapter to the recyclerview to populate items
        rvTakenList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvTakenList.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_history, menu);

        // Fetch and store ShareActionProvider
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        // Set the share intent with the history text
        if(shareActionProvider != null) {
            // The shared text is built when the menu is created, so it reflects takenMeds at that
            // moment. The null check covers items of any other type, for which getActionProvider
            // returns null.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildHistoryText(takenMeds));
            shareActionProvider.setShareIntent(shareIntent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.menu_item_show_history:
                // Starts another HistoryActivity on top of this one.
                startActivity(new Intent(HistoryActivity.this,HistoryActivity.class));
                retVal=true;
                break;
            case R.id.menu_item_share:
                // Returns true without acting; the attached share provider handles the item.
                retVal=true;
                break;
            case R.id.menu_item_save:
                if( hasStoragePermission(writeStoragePermission)){
                    // Permission already granted, show the save history to CSV dialog
                    showFileSaveDialog();

                }else {
                    // Permission not granted, show the permission dialog
                    if(shouldShowPermissionRationale(writeStoragePermission)) {
                        PermissionDialog permissionDialog = new PermissionDialog();
                        permissionDialog.show(getFragmentManager(), "permissonsdialog");
                    }
                }
                // Whichever dialog was shown, the return value comes from the superclass.
                retVal = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_item_help:
                    startActivity(new Intent(HistoryActivity.this, Help.class));
                    retVal=true;
                break;
            case R.id.menu_item_about:
                startActivity(new Intent(HistoryActivity.this, About.class));
                retVal=true;
                break;
            case R.id.menu_item_clear_database:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.click_ok__to_clear_history));
                builder.setTitle(getString(R.string.clear_history));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears the taken history and then leaves the screen instead of
                        // refreshing the list.
                        MedsDatabase.clearTaken();
                        onBackPressed();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog - do nothing
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                retVal=true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // Guards against empty grantResults, which a cancelled request produces.
        Log.d("HistoryActivity","onrequestpermissionresult"+(grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none")+" "+requestCode);
        boolean permission = false;
        switch(requestCode){
            // If request is cancelled, the result arrays are empty.
            case 200:
                    // Only one permission is requested, so only the first result is checked. A
                    // cancelled request gives empty arrays and counts as denied.
                    permission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // Each permission's flag is reset to false whether or not it was granted.
                    for(String s: permissions) {
                        resetPermissionFlag(s);
                    }
                    if (permission) {
                        showFileSaveDialog();
                    } else {
                        Toast.makeText(App.getAppContext(),getString(R.string.file_not_saved),Toast.LENGTH_SHORT).show();
                    }
                break;

        }
    }

}
