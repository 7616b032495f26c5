/*
 * Opens a store page for the sublink string resource, picking the store from MarketLinks checks:
 * an Amazon app link with a web fallback, a secondary-market link, or a Play Store market URI with
 * a web URL.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market139975 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Market139975_sublink);
        if (MarketLinks.isAmazonMarket()) {
            final String pkg = MarketLinks.resolveAmazonId(sublink);
            // An empty resolved Amazon id shows a toast instead of opening a link.
            if (pkg.length() > 0) {
                MarketLinks.openLink(
                        context, "amzn://apps/"+pkg, "http://www.amazon.com/gp/mas/dl/"+pkg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isSecondaryMarket()) {
            String pkg = MarketLinks.resolveSecondaryId(context, sublink);
            // A null or empty secondary id opens nothing and shows no message.
            if (pkg != null && !pkg.equals("")) {
                MarketLinks.openLink(context, pkg, pkg);
            }
        }
        else {
            String market = "market://"+sublink;
            String web = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                web += "apps/";
            }
            web += sublink;
            MarketLinks.openLink(context, market, web);
        }
    }
}
