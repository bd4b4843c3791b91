/*
 * Launches the app's launcher activity inside Robolectric and prints its visible texts. When the
 * entry property is set, it then clicks that row of the first ListView found in the dashboard's
 * views and prints whatever the click started. Activity classes are loaded by name from intents,
 * so no screen class is referenced directly. findList and printTexts both walk the view tree depth
 * first.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app in Robolectric as its host, launching the manifest's
 * launcher activity and printing what the screen shows. -Dentry=N opens the Dashboard's entry N
 * (from 0) and prints that screen too. Run: mvn -B -q test -Dtest=AppStart [-Dentry=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Application app = host.app;
        // The launcher intent's component names the dashboard class, which is loaded by name and
        // built with that same intent; setup() takes it through create, start and resume, so its
        // views exist before printing.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        print(dashboard);

        // A missing or empty property stops after the dashboard.
        String entry = System.getProperty("entry");
        if (entry == null || entry.isEmpty()) {
            return;
        }
        ListView list = findList(dashboard.getWindow().getDecorView());
        // A non-numeric entry throws NumberFormatException here. getChildAt counts laid-out rows,
        // and an unscrolled list starts them at entry 0, so position serves as child index,
        // adapter position and id alike.
        int position = Integer.parseInt(entry);
        list.performItemClick(list.getChildAt(position), position, position);
        // The click's effect is read from the next activity intent recorded for the dashboard. It
        // is either none, a screen of this app named by component, or an implicit intent such as a
        // link, printed as action and data.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        if (next == null) {
            System.out.println("(nothing opened)");
        } else if (next.getComponent() != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            host.run(0);
            print(screen);
        } else {
            System.out.println("Opened: " + next.getAction() + " " + next.getData());
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        // The content view holds only the activity's own layout, so the title is printed
        // separately.
        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, which is skipped; empty texts are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
