package com.renmevia.almuslim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the build's app store (BuildConfig.STORE).
 */
public final class AppStoreHelper {

    private AppStoreHelper() {
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(BuildConfig.STORE);
    }

    public static boolean isOtherStore() {
        return !"google".equals(BuildConfig.STORE) && !isAmazonBuild();
    }

    /**
     * The package id in a store sublink such as details?id=com.example&amp;hl=en, or "" without
     * one.
     */
    public static String getAmazonId(String sublink) {
        int query = sublink.indexOf('?');
        for (String param : sublink.substring(query + 1).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    /**
     * Another store's page for the sublink's package, from that store's link pattern
     * (other_store_link, %1$s for the package id); "" when it has none or there is no id.
     */
    public static String getStoreId(Context context, String sublink) {
        String pattern = context.getString(R.string.other_store_link);
        String id = getAmazonId(sublink);
        return pattern.length() > 0 && id.length() > 0 ? String.format(pattern, id) : "";
    }

    /**
     * Opens the store app's own link, or the web link when no app takes it.
     */
    public static void openLink(Context context, String nativeLink, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webLink));
        }
        context.startActivity(intent);
    }
}
