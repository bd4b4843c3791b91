/*
 * Drives the Dashboard activity under Robolectric by clicking rows of the list that is the first
 * child of its content view, then checks what each click starts. Every row but the last must start
 * a screen whose simple class name plus "_activity_title" names the string resource the row shows.
 * The last row is the store entry. The store tests change what the shadow package manager can
 * resolve, so the click ends in one of three outcomes: the market link, the web link, or a toast
 * with nothing started.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up a fresh Dashboard, checks that its last row shows the store title, and
     * clicks that row. Callers then read the started intent or the latest toast.
     */
    private Dashboard openStoreEntry() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The list is found as child 0 of android.R.id.content, so this breaks if the activity
        // puts anything before it.
        ListView entries = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int last = entries.getAdapter().getCount() - 1;
        assertEquals(app.getString(R.string.Market113713_title), entries.getAdapter().getItem(last));
        // The row index is passed as both position and id. A null view is enough because only the
        // click listener's handling is exercised.
        entries.performItemClick(null, last, last);
        return dashboard;
    }

    @Test
    public void screenEntriesOpenTheirScreens() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        // Stops one row short because the last row is the store entry, which the other tests check
        // on their own.
        for (int i = 0; i < entries.getAdapter().getCount() - 1; i++) {
            entries.performItemClick(null, i, i);
            String screen = shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName();
            // For a started class ending in ".Foo", the resource name becomes
            // "Foo_activity_title", looked up as a string in the app's package.
            String title = screen.substring(screen.lastIndexOf('.') + 1) + "_activity_title";
            assertEquals(app.getString(app.getResources().getIdentifier(title, "string", app.getPackageName())),
                    entries.getAdapter().getItem(i));
        }
    }

    @Test
    public void storeEntryOpensMarketLink() {
        Dashboard dashboard = openStoreEntry();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + app.getString(R.string.Market113713_sublink), intent.getDataString());
    }

    @Test
    public void webLinkIsTheFallbackWhenNoStoreAppAnswers() {
        // With activity checking on, an intent that no activity resolves cannot be started. This
        // makes the market link fail, leaving only the web URL registered below.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/" + app.getString(R.string.Market113713_sublink);
        // A bare ResolveInfo with a package and class name is enough for the shadow package
        // manager to treat the web intent as resolvable.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        Dashboard dashboard = openStoreEntry();
        assertEquals(web, shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void toastWhenNoLinkOpens() {
        shadowOf(app).checkActivities(true);
        Dashboard dashboard = openStoreEntry();
        // Neither link resolves, so nothing is recorded as started and the dashboard shows a toast
        // instead.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
