package com.jaldarel.ceramah.tentang.kematian;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market113713: which store the app was built for, and opening a link with a
 * fallback. No Amazon or alternate store is configured for this app.
 */
public final class StoreLinkHelper {

    private StoreLinkHelper() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternate() {
        return false;
    }

    /**
     * Maps a Play sublink to Amazon's form: "details?id=P" gives "android?p=P", "search?q=Q" gives
     * "android?s=Q"; anything else has no mapping and gives "".
     */
    public static String resolveAmazonId(String subLink) {
        // Only the prefix is checked; the rest is copied as is, e.g. "details?id=a.b&x=1" gives
        // "android?p=a.b&x=1".
        if (subLink.startsWith("details?id=")) {
            return "android?p=" + subLink.substring("details?id=".length());
        }
        if (subLink.startsWith("search?q=")) {
            return "android?s=" + subLink.substring("search?q=".length());
        }
        return "";
    }

    /**
     * Neither argument is read; every call gives "".
     */
    public static String resolveAlternateId(Context context, String subLink) {
        return "";
    }

    /**
     * Opens primaryUri; when no app answers it, fallbackUri; when neither opens, a toast says so.
     */
    public static void openStoreLink(Context context, String primaryUri, String fallbackUri) {
        // The fallback is tried only when the primary finds no app, and the toast shows only when
        // both fail.
        if (!startView(context, primaryUri) && !startView(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs a new task, or Android
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
