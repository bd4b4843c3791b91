/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat: the one call this
 * app makes, handed on to the framework (minSdk 23).
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
