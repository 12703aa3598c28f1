/*
 * Routes MenuItem action-view and show-as-action calls either straight to the item or through a
 * version-specific helper. Each public static method first tests whether the item is an
 * android.support.v4.internal.view.SupportMenuItem and, if so, calls it directly; otherwise it
 * calls the matching method on the shared field a. That field is chosen once in the static
 * initializer from the running SDK level, so every later call uses the same implementation. Action
 * providers are the exception: they work only for SupportMenuItem items and have no version
 * fallback.
 */
package android.support.v4.h;

import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public final class q {
    /**
     * Set once by the static initializer before any static method can run, and read by every
     * fallback path below.
     */
    static d a;

    interface d {
        MenuItem a(MenuItem menuItem, View view);

        View a(MenuItem menuItem);

        void a(MenuItem menuItem, int i);

        MenuItem b(MenuItem menuItem, int i);

        boolean b(MenuItem menuItem);

        boolean c(MenuItem menuItem);
    }

    public interface e {
        boolean a(MenuItem menuItem);

        boolean b(MenuItem menuItem);
    }

    /**
     * Used below Honeycomb: setters hand back the item unchanged, the action view is null, expand
     * and expanded-state report false, and show-as-action is ignored.
     */
    static class a implements d {
        public MenuItem a(MenuItem item, View actionView) {
            return item;
        }

        public View a(MenuItem item) {
            return null;
        }

        public void a(MenuItem item, int actionEnum) {
        }

        public MenuItem b(MenuItem item, int resId) {
            return item;
        }

        public boolean b(MenuItem item) {
            return false;
        }

        public boolean c(MenuItem item) {
            return false;
        }
    }

    /**
     * Used from Honeycomb up to below Ice Cream Sandwich: action-view and show-as-action calls go
     * to r, while expand and expanded-state still report false.
     */
    static class b implements d {
        b() {
        }

        public MenuItem a(MenuItem item, View actionView) {
            return r.a(item, actionView);
        }

        public MenuItem b(MenuItem item, int resId) {
            return r.b(item, resId);
        }

        public View a(MenuItem item) {
            return r.a(item);
        }

        public boolean b(MenuItem item) {
            return false;
        }

        public void a(MenuItem item, int show) {
            r.a(item, show);
        }

        public boolean c(MenuItem item) {
            return false;
        }
    }

    /**
     * Keeps the inherited methods and sends only expand and expanded-state to s.
     */
    static class c extends b {
        c() {
        }

        public boolean b(MenuItem item) {
            return s.a(item);
        }

        public boolean c(MenuItem item) {
            return s.b(item);
        }
    }

    static {
        // Checks run from the highest level down, so the first match wins: SDK 14 gets c, SDK 11
        // gets b, and SDK 10 gets a.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            a = new c();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            a = new b();
        } else {
            a = new a();
        }
    }

    /**
     * Items of type android.support.v4.internal.view.SupportMenuItem answer directly and skip the
     * version helper; every method below checks this first.
     */
    public static boolean d(MenuItem item) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).isActionViewExpanded();
        }
        return a.c(item);
    }

    public static boolean c(MenuItem item) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).expandActionView();
        }
        return a.b(item);
    }

    public static MenuItem b(MenuItem item, int resId) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).setActionView(resId);
        }
        return a.b(item, resId);
    }

    public static MenuItem a(MenuItem item, View view) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).setActionView(view);
        }
        return a.a(item, view);
    }

    public static View a(MenuItem item) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).getActionView();
        }
        return a.a(item);
    }

    /**
     * On an item of another type below Honeycomb this has no effect, since the fallback method is
     * empty.
     */
    public static void a(MenuItem item, int actionEnum) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            ((android.support.v4.internal.view.SupportMenuItem) item).setShowAsAction(actionEnum);
        } else {
            a.a(item, actionEnum);
        }
    }

    /**
     * Only items of type android.support.v4.internal.view.SupportMenuItem can hold a provider; any
     * other item is logged and returned unchanged.
     */
    public static MenuItem a(MenuItem item, android.support.v4.view.ActionProvider provider) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).setSupportActionProvider(provider);
        }
        Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
        return item;
    }

    /**
     * Callers must handle null, which every item of another type yields.
     */
    public static android.support.v4.view.ActionProvider b(MenuItem item) {
        if (item instanceof android.support.v4.internal.view.SupportMenuItem) {
            return ((android.support.v4.internal.view.SupportMenuItem) item).getSupportActionProvider();
        }
        Log.w("MenuItemCompat", "getActionProvider: item does not implement SupportMenuItem; returning null");
        return null;
    }
}
