/*
 * Feeds a RecyclerView with rows of taken doses, each showing the time taken and the medication
 * label, with a delete button. A tap on delete removes the row from the database and from the
 * list, refreshes the home-screen widget text from the newest remaining database row, and rebinds
 * the list. The list is kept by reference, so these removals also change the caller's list.
 */
package se.vallavo.medstaken.adapter;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import se.vallavo.medstaken.App;
import se.vallavo.medstaken.MainActivity;
import se.vallavo.medstaken.R;
import se.vallavo.medstaken.WidgetProvider;
import se.vallavo.medstaken.database.MedsDatabase;
import se.vallavo.medstaken.data.Reminder;

public class TakenMedsAdapter extends RecyclerView.Adapter
{
    private ArrayList<Reminder> takenMeds;
    private String logTag = "MedsTakenAdapter";
    private Context context;


    public static class RowHolder extends RecyclerView.ViewHolder
    {
        public Button deleteButton;
        public TextView medicationText;

        public RowHolder(View itemView) {
            super(itemView);
            deleteButton = (Button) itemView.findViewById(R.id.btnDeleteTakenMeds);
            medicationText = (TextView) itemView.findViewById(R.id.tvMedicationTaken);
        }
    }


    public TakenMedsAdapter(Context context, ArrayList<Reminder> takenMeds) {
        this.context = context;
        this.takenMeds = takenMeds;
    }


    /**
     * Builds the widget text from the row with the highest _id: the taken prefix string, that
     * row's formatted time and its label on a new line. When the returned Reminder has no positive
     * id, the no-meds string is used instead. The text is then pushed to every placed instance of
     * WidgetProvider.
     */
    private void updateWidget() {

        Reminder rem = MedsDatabase.getLastTaken();
        String appWidgetText;
        Date d;

        // id holds the row _id and dateTaken holds the taken timestamp in milliseconds, as
        // getLastTaken fills them.
        if (rem.id > 0) {
            d = new Date();
            d.setTime(rem.dateTaken);
            appWidgetText = App.getAppContext().getString(R.string.medication_taken_widget) +
                    MainActivity.formatTime(d, true) + "\n" + rem.label;
        } else
            appWidgetText = App.getAppContext().getString(R.string.no_meds_taken);

        Context context = App.getAppContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);


        Log.d(logTag, "update widget: " + appWidgetText);

        remoteViews.setTextViewText(R.id.tvWidgetMedTakenInfo, appWidgetText);
        // partiallyUpdateAppWidget merges this change into each widget's current views, so the
        // other views in the widget layout stay as they were.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }


    @Override
    public int getItemCount() {
        return takenMeds.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindRow((RowHolder) holder, position);
    }


    public void bindRow(final RowHolder holder, final int position)
    {
        Button delete = holder.deleteButton;
        TextView med = holder.medicationText;
        Date d = new Date();

        d.setTime(takenMeds.get(position).dateTaken);


        med.setText(MainActivity.formatTime(d, false) + "\n" + takenMeds.get(position).label);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "ID to delete=" + takenMeds.get(position).id + " " +  takenMeds.get(position).label);
                // id is the row _id, so this deletes exactly the database row shown.
                MedsDatabase.deleteTaken(takenMeds.get(position).id);
                // The database row is deleted before the list entry because the id is read from
                // the list at this position. The widget is refreshed after the delete, so
                // getLastTaken already sees the row gone.
                takenMeds.remove(position);
                updateWidget();
                Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.taken_med_removed), Toast.LENGTH_SHORT).show();
                // Every row has to be rebound because each listener captures its position. For
                // example, after position 1 of three rows is deleted, the former row 2 moves to 1
                // and gets a new listener with position 1.
                notifyDataSetChanged();
            }
        });
    }


    public RowHolder createRow(ViewGroup parent, int position)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the row's layout parameters are resolved.
        View view = layoutInflater.inflate(R.layout.taken_meds_row, parent, false);
        return new RowHolder(view);
    }
}
