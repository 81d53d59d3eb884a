package com.renmevia.almuslim;

import android.content.Context;

/**
 * The app's name as the manifest labels it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
