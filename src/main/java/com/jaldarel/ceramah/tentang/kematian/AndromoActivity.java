package com.jaldarel.ceramah.tentang.kematian;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content and the action bar (with Up to the parent screen
 * when one is reachable), and hands the toolbar colour to the screen once its views exist.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a parent screen named in getParentClassNamesArray() exists in this app.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * The first answer is cached for the life of this checker, so later changes to the parent
         * list are not seen.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = findParent(activity);
            }
            return reachable;
        }

        private static boolean findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A name counts only if the class loads, is an Activity, is not this screen's
                    // own class, and lies in this package or one below it.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()
                            && name.startsWith(AndromoActivity.class.getPackage().getName() + ".")) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: not a parent.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar() is null when the theme has no action bar. Up is shown only when a parent
        // is reachable, and a disabled toolbar hides the bar.
        if (isToolbarEnabled() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
        // A theme colour of 0 is passed on as -1, which the hook reads as "use the theme's
        // colours". The foreground is always -1.
        onToolbarSwatchReady(color == 0 ? -1 : color, -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen instead of starting the parent, so the screen below in the back
        // stack returns. Without a reachable parent the item goes to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the views exist with the toolbar colour, or -1 for the theme's colours. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook forwards to the custom one, so subclasses override that one. By
        // default it returns null and nothing is retained.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
