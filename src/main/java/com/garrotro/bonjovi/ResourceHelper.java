package com.garrotro.bonjovi;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names to show when nothing better is known.
 */
public final class ResourceHelper {

    /** The string with this id, or the app's name when there is none. */
    public static String getName(Context context, int stringId) {
        try {
            return context.getString(stringId);
        } catch (Resources.NotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }

    /** The id of the name to show when nothing better is known: the app's name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }
}
