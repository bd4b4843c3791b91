/*
 * Stand-in for the ad network's loader. This app has no ad network, so nothing loads: the ad
 * container is hidden and the load and refresh calls do nothing.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void loadAd() {
    }
}
