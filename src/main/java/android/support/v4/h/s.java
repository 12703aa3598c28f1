/*
 * Thin wrappers that forward to MenuItem's expandActionView and isActionViewExpanded and return
 * the framework's boolean results unchanged.
 */
package android.support.v4.h;

import android.view.MenuItem;

/**
 * MenuItem expand calls for SDK 14 and up, used by q.
 */
class s {
    public static boolean a(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean b(MenuItem item) {
        return item.isActionViewExpanded();
    }
}
