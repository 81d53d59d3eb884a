/*
 * Opens this app's store page from the string resource Market152691_sublink. It picks the Amazon
 * app store, another store's link, or Google Play, depending on AppStoreHelper. Each branch hands
 * a native link and a fallback web link to AppStoreHelper.openLink.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market152691 {
     public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources r = appContext.getResources();
        String urlSubString = r.getString(R.string.Market152691_sublink);
        if(AppStoreHelper.isAmazonBuild()){
            String parsedId = AppStoreHelper.getAmazonId(urlSubString);
            // An empty parsed Amazon id shows a toast instead of opening a link.
            if(parsedId.length() > 0)
            {
                AppStoreHelper.openLink(context, "amzn://apps/" + parsedId,
                         "http://www.amazon.com/gp/mas/dl/" + parsedId);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(AppStoreHelper.isOtherStore())
        {
            String link = AppStoreHelper.getStoreId(context, urlSubString);
            // With no usable link for the other store, nothing happens and no message is shown.
            if(link != null && !link.equals(""))
                AppStoreHelper.openLink(context, link, link);
        }
        else
        {
            String fullUrlSubString;
            String nativeLink;

            fullUrlSubString = (!urlSubString.startsWith("details?") && !urlSubString.startsWith("developer?")) ? urlSubString.startsWith("dev?") ? "https://play.google.com/store/apps/" + urlSubString : "http://play.google.com/store/" + urlSubString : "http://play.google.com/store/apps/" + urlSubString;
            nativeLink = "market://" + urlSubString;


            AppStoreHelper.openLink(context, nativeLink, fullUrlSubString);
        }
    }
}
