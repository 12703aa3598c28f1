package se.vallavo.medstaken;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import se.vallavo.medstaken.data.DoseRecord;
import se.vallavo.medstaken.data.Reminder;
import se.vallavo.medstaken.database.MedsDatabase;

/**
 * Home-screen widget that shows the last taken dose, logs the stored checked medications as taken,
 * and opens the app.
 */
public class WidgetProvider extends AppWidgetProvider {

    private final String TAG = "WidgetProvider";

    /**
     * Joins the names of the records flagged as selected. Both the trailing comma and the space are
     * removed, so "A, B, " becomes "A, B".
     */
    private String buildMedNames(ArrayList<DoseRecord> doseRecordList) {
        StringBuilder sbMedsList = new StringBuilder();

        for (DoseRecord doseRecord : doseRecordList) {
            if (doseRecord.selected)
                sbMedsList.append(doseRecord.name.trim() + ", ");
        }

        if (sbMedsList.length() > 0)
            sbMedsList.delete(sbMedsList.length() - 2, sbMedsList.length());
        return sbMedsList.toString();
    }

    /**
     * Widget text: the taken string, the formatted time from dateTaken, and the label on the next
     * line.
     */
    private String buildTakenText(Reminder reminder) {
        Date date = new Date();
        date.setTime(reminder.dateTaken);
        return App.getAppContext().getString(R.string.medication_taken_widget) +
                MainActivity.formatTime(date, true) +
                "\n" +
                reminder.label;
    }

    private ArrayList<DoseRecord> loadMeds(Context context) {
        return MedsDatabase.getMeds();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes APPWIDGET_UPDATE to onUpdate, so that case needs nothing more
        // here.
        super.onReceive(context, intent);
        Log.d("WidgetProvider", "onReceive " + intent.getAction());

        // The widget can run without the activity, so it opens the database itself.
        MedsDatabase.init(context);

        switch (intent.getAction()) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                // refresh data in widget by using inherited onUpdate
                return;
            }
            case "se.vallavo.medstaken.MEDTAKEN": {
                //
                //  Log the checked medications as taken
                //
                ArrayList<DoseRecord> doseRecordList = loadMeds(context);
                Reminder reminder = new Reminder();

                reminder.label = buildMedNames(doseRecordList);

                // With no stored row checked, nothing is logged and only a hint is shown.
                if (reminder.label.length() > 0) {
                    reminder.dateTaken = System.currentTimeMillis();
                    MedsDatabase.insertTaken(reminder);

                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    views.setTextViewText(R.id.tvWidgetMedTakenInfo, buildTakenText(reminder));
                    ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                    // A partial update changes only the text and keeps the buttons' handlers.
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), views);

                    String toastText = App.getAppContext().getString(R.string.medication_taken_widget) + " " +
                            reminder.label;
                    Toast.makeText(App.getAppContext(), toastText, Toast.LENGTH_LONG).show();
                } else {
                    String toastText = App.getAppContext().getString(R.string.no_meds_entered);
                    Toast.makeText(App.getAppContext(), toastText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WidgetProvider", "onUpdate");

        MedsDatabase.init(context);
        Reminder reminder = MedsDatabase.getLastTaken();
        String widgetText;
        // An id of zero is taken to mean that no dose has been recorded yet.
        if (reminder.id > 0)
            widgetText = buildTakenText(reminder);
        else
            widgetText = context.getString(R.string.no_meds_taken);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // apply last taken refresh information
            views.setTextViewText(R.id.tvWidgetMedTakenInfo, widgetText);

            // set handler for refresh of widget

            {
                Intent resultIntent = new Intent(context, WidgetProvider.class);
                // The refresh button sends APPWIDGET_UPDATE with the ids, which leads back into
                // onUpdate through onReceive.
                resultIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                views.setOnClickPendingIntent(R.id.ivRefresh, resultPendingIntent);
            }

            // Set handler for taking of medicin in widget

            {
                Intent resultIntent = new Intent(context, WidgetProvider.class);
                // Both broadcasts use request code 0, but their actions differ, so they stay
                // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras with the
                // current ids.
                resultIntent.setAction("se.vallavo.medstaken.MEDTAKEN");
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                views.setOnClickPendingIntent(R.id.ivWidgetTakingMeds, resultPendingIntent);
            }

            //
            //  Launch application from Home button in widget.
            //
            {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Use the Intent to set the onClickPendingIntent of your remote view's layout's button
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, 0);
                views.setOnClickPendingIntent(R.id.ivHome, pendingIntent);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
