/*
 * Stand-in for the support library's android.support.v4.view.MenuItemCompat: the action-view
 * calls this app makes, handed on to the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
