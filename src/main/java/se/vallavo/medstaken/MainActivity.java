/*
 * Main screen of the medication tracker: it edits a list of medication rows and records a dose
 * when the take button is pressed. Each row is a checkbox, a name field and a delete button, and
 * rows exist only as views in llMyMeds. saveMeds reads the rows back by child position and writes
 * the whole list to MedsDatabase whenever a row is toggled, deleted or left after editing, and
 * whenever a dose is taken. Database reads and writes run in AsyncTask subclasses whose
 * onPostExecute updates the rows, the taken list and the last-taken text on the UI thread. The
 * database is opened in onCreate and onResume and closed in onDestroy.
 */
package se.vallavo.medstaken;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import se.vallavo.medstaken.View.About;
import se.vallavo.medstaken.View.Help;
import se.vallavo.medstaken.adapter.TakenMedsAdapter;
import se.vallavo.medstaken.data.DoseBackup;
import se.vallavo.medstaken.data.DoseRecord;
import se.vallavo.medstaken.data.Reminder;
import se.vallavo.medstaken.database.MedsDatabase;

public class MainActivity extends AppCompatActivity {

    /**
     * Frame animation of the take button, fetched once in onCreate and replayed for each recorded
     * dose.
     */
    AnimationDrawable checkAnimation;

    /**
     * Chooses among three patterns in the default time zone. With appendWeekDay true, a time today
     * gives the today string, a space and "HH:mm"; a time elsewhere in the current week gives the
     * weekday name and time, such as "Monday 09:30", but only above API level M. Any other time,
     * or appendWeekDay false, gives year-month-day and "HH:mm". It is static and uses the
     * application context, so the widget can call it without an activity.
     */
    public static String formatTime(Date date, Boolean appendWeekDay) {
        TimeZone tz = TimeZone.getDefault();

        if (appendWeekDay && DateUtils.isToday(date.getTime())) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(tz);
            return App.getAppContext().getString(R.string.today) + " " + sdf.format(date);
        } else if (appendWeekDay && isNougatOrLater()) {
            Calendar now = Calendar.getInstance();
            // The week-based year is compared as well as the week number, so week 1 of one
            // week-year never matches week 1 of another.
            int currentWeekYear = now.getWeekYear();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date.getTime());
            int dateWeekYear = cal.getWeekYear();
            // only show the weekday for dates in the current week
            if (currentWeekYear == dateWeekYear
                    && now.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR)) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE HH:mm");
                sdf.setTimeZone(tz);
                return sdf.format(date);
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(tz);
        return sdf.format(date);

    }

    /**
     * Each listener saves the entire list asynchronously, so any single change rewrites every row
     * in the database.
     */
    private void addRowListeners(final LinearLayout llRow, final EditText et, final CheckBox cb,
                                 Button btnDelete) {
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the button being a direct child of the row and the row a direct child
                // of the list; the row is removed before saving so saveMeds no longer sees it.
                LinearLayout row = (LinearLayout) view.getParent();
                LinearLayout parent = (LinearLayout) row.getParent();
                parent.removeView(row);
                saveMeds(true);
            }
        });

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveMeds(true);
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Saves only when the field loses focus, so typing does not trigger a write per
                // keystroke.
                if (!hasFocus) {
                    saveMeds(true);
                }
            }
        });
    }

    /**
     * Sets this text in every widget instance; its buttons keep their handlers.
     */
    private void updateWidget(String text) {
        Context context = getBaseContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        // The ids of every placed instance of WidgetProvider are looked up, so all copies of the
        // widget get the same text.
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        views.setTextViewText(R.id.tvWidgetMedTakenInfo, text);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }

    /**
     * Replaces all rows with one row per record in list order; a null list leaves the current rows
     * as they are.
     */
    private void buildMedRows(ArrayList<DoseRecord> doseRecordList) {
        if (doseRecordList != null) {
            //
            //  Create an EditText with associated CheckBox and Button for deletion
            //
            LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);
            Log.d("MainActivity", "build meds count: " + doseRecordList.size());
            // Clearing first matters because this runs on every resume; without it the rows would
            // be duplicated each time.
            llMedList.removeAllViews();
            for (DoseRecord doseRecord : doseRecordList) {
                // create new row
                LinearLayout llRow = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.my_meds_row, null);

                CheckBox cb = (CheckBox) llRow.findViewById(R.id.cbMedToTake);
                EditText et = (EditText) llRow.findViewById(R.id.etMedication);
                Button btnDelete = (Button) llRow.findViewById(R.id.btnDelete);
                Log.d("MainActivity", "build meds: " + doseRecord.name);

                //
                //  One row consists of check box, edit text and delete button
                //
                llRow.setId(View.generateViewId());
                // Every inflated row reuses the same ids from the row layout; freshly generated
                // ids keep the controls of different rows distinct.
                cb.setId(View.generateViewId());
                et.setId(View.generateViewId());
                btnDelete.setId(View.generateViewId());

                cb.setChecked(doseRecord.selected);
                et.setText(doseRecord.name);
                // Listeners are attached after the checked state and text are set, so filling the
                // row does not itself trigger saveMeds.
                addRowListeners(llRow, et, cb, btnDelete);
                llRow.setFocusableInTouchMode(true);
                llMedList.addView(llRow);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(llMedList.getRootView().getWindowToken(), 0);
        }
    }

    //
    //  Save all edited medicine reminders
    //
    private void saveMeds(boolean async) {
        // With async true the insert runs on a worker thread through SaveMedsTask; with false it
        // runs on the calling thread. Either way the full list, rebuilt from the views in display
        // order, is passed.
        LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);

        //
        //  Cycle through row of CheckBox, EditText and Button
        //
        ArrayList<DoseRecord> doseRecordList = new ArrayList<DoseRecord>();
        for (int i = 0; i < llMedList.getChildCount(); i++) {
            DoseRecord doseRecord = new DoseRecord();
            LinearLayout llMedRow = (LinearLayout) llMedList.getChildAt(i);
            // Depends on the row layout order: child 0 must be the CheckBox and child 1 the
            // EditText, or these casts fail.
            CheckBox cb = (CheckBox) llMedRow.getChildAt(0);
            doseRecord.selected = cb.isChecked();
            doseRecord.name = ((EditText) llMedRow.getChildAt(1))
                    .getText().toString();
            doseRecordList.add(doseRecord);
        }

        if (async) {
            SaveMedsTask task = new SaveMedsTask();
            task.execute(doseRecordList);
        } else {
            MedsDatabase.insertMeds(doseRecordList);
        }
    }

    /**
     * A null list clears the recycler's child views; otherwise a new adapter and layout manager
     * are installed on each call.
     */
    private void showTakenMeds(ArrayList<Reminder> takenList) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvTakenMeds);

        if (recyclerView != null) {
            if (takenList == null)
                recyclerView.removeAllViews();
            else {
                TakenMedsAdapter adapter = new TakenMedsAdapter(getApplicationContext(), takenList);
                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Joins the trimmed names of the checked rows. An empty result means nothing usable is
     * checked, and the take handler relies on that to refuse.
     */
    private String getCheckedMedNames() {
        StringBuilder sbMedsList = new StringBuilder();
        LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);
        //
        //  Cycle through row of CheckBox, EditText and Button
        //
        for (int i = 0; i < llMedList.getChildCount(); i++) {
            Log.d("MainActivity", "i:" + i);

            LinearLayout llMedRow = (LinearLayout) llMedList.getChildAt(i);
            CheckBox cb = (CheckBox) llMedRow.getChildAt(0);
            if (cb.isChecked()) {
                // A checked row with a blank name adds only the separator, so a lone blank checked
                // row still yields an empty string after the final trim.
                sbMedsList.append(((TextView) llMedRow.getChildAt(1))
                        .getText().toString().trim() + ", ");
            }
        }

        // The deletion removes only the comma: "A, B, " becomes "A, B " and the trim on return
        // gives "A, B".
        if (sbMedsList.length() > 0) {
            // remove last comma field
            sbMedsList.delete(sbMedsList.length() - 2, sbMedsList.length() - 1);
        }
        Log.d("MainActivity", "combined medslist='" + sbMedsList.toString() + "'");
        return sbMedsList.toString().trim();
    }

    /**
     * True from API 24 upward; it gates the weekday branch of formatTime, which calls
     * Calendar.getWeekYear.
     */
    private static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
    }

    /**
     * Only the first element is shown as the last-taken time, so the history list is expected to
     * be ordered newest first. A null or empty list shows the plain medication string instead.
     */
    public void showLastTaken(ArrayList<Reminder> lastTakenList) {
        String infoText;
        if ( lastTakenList != null && lastTakenList.size() > 0) {
            Date date = new Date();
            // dateTaken holds epoch milliseconds, as set from System.currentTimeMillis() when a
            // dose is logged.
            date.setTime(lastTakenList.get(0).dateTaken);
            infoText = getString(R.string.medication_taken_info) + " " + formatTime(date, true);
        } else {
            infoText = getString(R.string.medication);
        }
        TextView infoTextView = (TextView) findViewById(R.id.etMedTakenInfo);
        infoTextView.setText(infoText);
    }

    /**
     * Sets up the toolbar, database, animation and button handlers; the stored data is loaded in
     * onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        //
        //  Initialize database
        //
        MedsDatabase.init(getBaseContext());
        Log.d("MainActivity", "onCreate");

        final ImageView taking = (ImageView) findViewById(R.id.btnTakingMeds);

        Drawable d = getResources().getDrawable(R.drawable.animate_check, null);
        taking.setImageDrawable(d);

        // The cast requires animate_check to be an animation-list drawable.
        checkAnimation = (AnimationDrawable) taking.getDrawable();

        final TextView editMedTakenInfo = (TextView) findViewById(R.id.etMedTakenInfo);
        editMedTakenInfo.setFocusableInTouchMode(true);
        // The info text takes initial focus so that no name field starts focused with the keyboard
        // open.
        editMedTakenInfo.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(taking.getRootView().getWindowToken(), 0);


        //
        //  Add medication button and handler
        //
        View btnAdd = findViewById(R.id.btnAddMedicin);
        // A new row starts checked and unsaved; it reaches the database only when a later toggle,
        // delete or loss of focus calls saveMeds.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);
                LinearLayout llRow = (LinearLayout) getLayoutInflater().inflate(R.layout.my_meds_row, null);

                //
                //  Get EditText and CheckBox of the new row and add row
                //
                EditText et = (EditText) llRow.findViewById(R.id.etMedication);
                CheckBox cb = (CheckBox) llRow.findViewById(R.id.cbMedToTake);
                Button btnDelete = (Button) llRow.findViewById(R.id.btnDelete);
                cb.setChecked(true);
                Log.d("MainActivity", "rows: " + llMedList.getChildCount());

                et.setHint(R.string.medication_hint);
                addRowListeners(llRow, et, cb, btnDelete);
                llMedList.addView(llRow);

                // Focusing the new field and showing the keyboard lets the user type the name at
                // once.
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        //
        //  "Medications taken" button and handler
        //
        View btnTaking = findViewById(R.id.btnTakingMeds);
        btnTaking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MainActivity", "click");
                LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);
                String checkedMedNames = getCheckedMedNames();

                // Either check alone refuses the dose; with no rows the joined names are already
                // empty.
                if (llMedList.getChildCount() == 0 || checkedMedNames.isEmpty()) {
                    //
                    //  Medications not added or checked yet!
                    //
                    Toast.makeText(getBaseContext(), getString(R.string.add_meds_first), Toast.LENGTH_SHORT).show();
                } else {
                    // Stopping and rewinding to frame 0 before start replays the animation from
                    // the beginning; start alone has no effect while the animation is still
                    // running.
                    checkAnimation.stop();
                    checkAnimation.selectDrawable(0);
                    checkAnimation.start();

                    //
                    //  Add entry to taken medications table
                    //
                    Reminder reminder = new Reminder();
                    reminder.label = checkedMedNames;
                    // Epoch milliseconds, the same unit that showLastTaken and the widget turn
                    // back into a Date.
                    reminder.dateTaken = System.currentTimeMillis();
                    // When the insert finishes, the task's onPostExecute starts a reload of the
                    // taken list. saveMeds then persists the current checkbox states as well.
                    SaveTakenMedTask task = new SaveTakenMedTask();
                    task.execute(reminder);
                    saveMeds(true);

                    // Shown at once without waiting for the reload; when the reload finishes,
                    // showLastTaken rewrites this same view from the stored record.
                    String infoText = getString(R.string.medication_taken_main) +
                            formatTime(new Date(), true);

                    TextView infoTextView = (TextView) findViewById(R.id.etMedTakenInfo);
                    infoTextView.setText(infoText);

                    // Same layout as the widget's own taken text: taken string, time, a newline,
                    // then the label.
                    String widgetText = getString(R.string.medication_taken_widget) +
                            formatTime(new Date(), true) + "\n" +
                            reminder.label;
                    updateWidget(widgetText);

                    //
                    //  Clear the current focus to hide keyboard and
                    //  move focus over to the take button
                    //
                    if (MainActivity.this.getCurrentFocus() != null)
                        MainActivity.this.getCurrentFocus().clearFocus();
                    // The take button takes over the focus so that no name field keeps the
                    // keyboard open.
                    taking.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy");
        //
        //  Close database
        //
        MedsDatabase.close();
        super.onDestroy();
    }

    /**
     * Handled items return true after starting their activity; any other id is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_help: {
                Intent intent = new Intent(this, Help.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_item_about: {
                Intent intent = new Intent(this, About.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_item_show_history: {
                Intent intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity", "onResume");
        super.onResume();
        // Opening the database here as well as in onCreate ensures it is open before LoadDataTask
        // reads it on each return to the foreground.
        MedsDatabase.init(getBaseContext());

        // Reloading on every resume picks up doses logged meanwhile, for example from the widget.
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute();

        LinearLayout llMedList = (LinearLayout) findViewById(R.id.llMyMeds);
        llMedList.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(llMedList.getRootView().getWindowToken(), 0);
    }

    /**
     * Only the first list of the varargs is written; the count returned by insertMeds is not read
     * anywhere, since the task has no onPostExecute.
     */
    private class SaveMedsTask extends AsyncTask<ArrayList<DoseRecord>, Void, Integer> {

        protected Integer saveMedList(ArrayList<DoseRecord>... doseRecordLists) {
            return MedsDatabase.insertMeds(doseRecordLists[0]);
        }

        @Override
        protected Integer doInBackground(ArrayList<DoseRecord>... doses) {
            return saveMedList(doses);
        }
    }

    /**
     * Inserts every given reminder on the worker thread and returns how many were passed;
     * onPostExecute then starts the reload on the UI thread.
     */
    private class SaveTakenMedTask extends AsyncTask<Reminder, Void, Integer> {

        protected Integer saveTakenMeds(Reminder... reminders) {
            for (Reminder reminder : reminders)
                MedsDatabase.insertTaken(reminder);
            return reminders.length;
        }

        protected void refreshAfterSave(Integer integer) {
            LoadTakenMedsTask loadTakenMedsTask = new LoadTakenMedsTask();
            // The empty string only feeds the filter count in a log line, because getTakenHistory
            // takes no filter.
            loadTakenMedsTask.execute("");
        }

        @Override
        protected Integer doInBackground(Reminder... doses) {
            return saveTakenMeds(doses);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            refreshAfterSave(integer);
        }
    }

    private class LoadTakenMedsTask extends AsyncTask<String, Void, ArrayList<Reminder>> {

        protected ArrayList<Reminder> loadTakenMeds(String... filters) {
            Log.d("MainActivity", "filters: " + filters.length);
            return MedsDatabase.getTakenHistory();
        }

        /**
         * Runs on the UI thread: the last-taken text is updated before the list.
         */
        protected void applyTakenMeds(ArrayList<Reminder> takenMeds) {
            Log.d("MainActivity", "GetTakenMeds done rows: " + takenMeds.size());
            showLastTaken(takenMeds);
            showTakenMeds(takenMeds);
        }

        @Override
        protected ArrayList<Reminder> doInBackground(String... strings) {
            return loadTakenMeds(strings);
        }

        @Override
        protected void onPostExecute(ArrayList<Reminder> takenList) {
            applyTakenMeds(takenList);
        }
    }

    /**
     * Both reads happen in one background pass, and DoseBackup carries the two results to the UI
     * thread together.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, DoseBackup> {

        protected DoseBackup loadData(Void... voids) {
            DoseBackup backup = new DoseBackup();
            backup.doses = MedsDatabase.getMeds();
            backup.reminders = MedsDatabase.getTakenHistory();
            return backup;
        }

        protected void applyData(DoseBackup backup) {
            // Rows are rebuilt from the stored list before the taken history and last-taken text
            // are refreshed.
            buildMedRows(backup.doses);
            showTakenMeds(backup.reminders);
            showLastTaken(backup.reminders);
        }

        @Override
        protected DoseBackup doInBackground(Void... voids) {
            return loadData(voids);
        }

        @Override
        protected void onPostExecute(DoseBackup backup) {
            applyData(backup);
        }
    }
}
