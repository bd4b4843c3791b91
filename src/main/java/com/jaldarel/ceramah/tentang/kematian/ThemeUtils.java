package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups for the audio screens' control colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it does not resolve. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute pointing at another attribute gives
        // the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper applies themeRes on top of the base context and leaves the base context's
        // theme unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, the colour of active controls. */
    public static int getActiveColor(Context themed) {
        int[] attrs = {android.R.attr.textColorPrimary};
        TypedArray a = themed.obtainStyledAttributes(attrs);
        try {
            // Fallback 0xdfffffff is white at alpha 0xdf, used when the theme has no primary text
            // colour.
            return a.hasValue(0) ? a.getColor(0, 0xdfffffff) : 0xdfffffff;
        } finally {
            a.recycle();
        }
    }

    /** The active colour at the alpha of the theme's secondary text colour. */
    public static int getInactiveColor(Context themed, int active) {
        int[] attrs = {android.R.attr.textColorSecondary};
        TypedArray a = themed.obtainStyledAttributes(attrs);
        int alpha;
        try {
            // >>> 24 takes the alpha byte unsigned, e.g. 0x8a000000 gives 0x8a; 0x8a is also the
            // fallback.
            alpha = a.hasValue(0) ? a.getColor(0, 0) >>> 24 : 0x8a;
        } finally {
            a.recycle();
        }
        // Active 0xdfffffff with alpha 0x8a gives 0x8affffff.
        return (alpha << 24) | (active & 0x00ffffff);
    }

    /** The colour value of an attribute of the context's theme, or 0 when it does not resolve. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour literal carries its value in data; otherwise the referenced resource is read,
        // and a colour state list gives its default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : 0;
    }
}
