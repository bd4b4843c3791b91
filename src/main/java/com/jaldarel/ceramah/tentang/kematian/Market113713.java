/*
 * Opens a store page for the item named by the Market113713_sublink string resource.
 * StoreLinkHelper picks the store: Amazon, an alternate store, or otherwise Google Play. Each
 * branch hands openStoreLink two links, and only the alternate branch passes the same link twice.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.widget.Toast;

/**
 * Launch an intent for a specific Market item
 */
public class Market113713 {
    public void runIntent(Context activity) {

        String altLink;

        Context appContext = activity.getApplicationContext();
        String subLink = appContext.getResources().getString(R.string.Market113713_sublink);

        if (StoreLinkHelper.isAmazon()) {
            String pkgName = StoreLinkHelper.resolveAmazonId(subLink);

            // An empty resolved Amazon id shows a short toast instead of opening any link.
            if (pkgName.length() > 0) {
                StoreLinkHelper.openStoreLink(
                        activity,
                        "amzn://apps/" + pkgName,
                        "http://www.amazon.com/gp/mas/dl/" + pkgName);
            }
            else {
                Toast.makeText(activity,
                               R.string.unable_to_open_market_link,
                               Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreLinkHelper.isAlternate()) {
            altLink = StoreLinkHelper.resolveAlternateId(activity, subLink);
            // A null or empty alternate link silently does nothing, with no toast.
            if (altLink != null && !altLink.equals("")) {
                StoreLinkHelper.openStoreLink(activity, altLink, altLink);
            }
        }
        else {
            StoreLinkHelper.openStoreLink(
                    activity,
                    "market://"+subLink,
                    subLink.startsWith("details?") || subLink.startsWith("developer?") ?
                    "http://play.google.com/store/apps/" + subLink:
                    "http://play.google.com/store/" + subLink);
        }

    }
}
