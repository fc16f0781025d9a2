package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;

/** The app's name, which the share text falls back on when a track has nothing to share. */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /** The string with this resource id, such as the one from {@link #getAppNameId}. */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
