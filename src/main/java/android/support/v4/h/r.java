package android.support.v4.h;

import android.view.MenuItem;
import android.view.View;

/**
 * MenuItem action-view calls for SDK 11 and up, used by q.
 */
class r {
    public static MenuItem a(MenuItem item, View view) {
        return item.setActionView(view);
    }

    public static MenuItem b(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static View a(MenuItem item) {
        return item.getActionView();
    }

    public static void a(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
