package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;

/**
 * Despite its name, gives the name used in the "listening to" share text: the string with the
 * given id, or the app's label.
 */
public final class ColorNames {

    private ColorNames() {
    }

    public static String getName(Context context, int id) {
        // 0 is never a resource id. The label is then loaded from the package manager, which also
        // works when it is a plain string.
        if (id != 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The string id of the app's label, never -1 (the screens' "unset" value). */
    public static int getDefault(Context context) {
        // labelRes is 0 when the label is not a resource; getName then loads the label itself.
        return context.getApplicationInfo().labelRes;
    }
}
