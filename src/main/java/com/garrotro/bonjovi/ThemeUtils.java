package com.garrotro.bonjovi;

import android.content.Context;
import android.view.ContextThemeWrapper;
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

    /** The resource (a style, say) a theme attribute names, or 0 when it names none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with a style. */
    static Context resolveTheme(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The secondary text colour of a themed context, or the given one when it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }

    /** The primary text colour of a themed context. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }
}
