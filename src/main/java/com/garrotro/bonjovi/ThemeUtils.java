package com.garrotro.bonjovi;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    /** The colour a theme attribute gives, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The primary text colour of a themed context. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }
}
