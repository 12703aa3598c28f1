/*
 * Each listed widget's current host view is changed in place by reapplying the partial
 * RemoteViews. Later reads through getViewFor therefore see the new text next to views that were
 * not touched.
 */
package se.vallavo.medstaken;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host stand-in: Robolectric leaves AppWidgetManager.partiallyUpdateAppWidget empty. As a
 * launcher does, this applies the given views to each placed widget and keeps the rest.
 */
@Implements(AppWidgetManager.class)
public class PartialWidgetUpdateShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            // reapply expects views built from the same layout as the placed widget; the host view
            // object itself is kept.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
