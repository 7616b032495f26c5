/*
 * Fixes the store checks for a single-store build: both market tests return false and
 * resolveSecondaryId returns null, while openLink starts a view intent with a web fallback.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for this build, which is for Google Play.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isSecondaryMarket() {
        return false;
    }

    /** The package id that the sublink names ("" when it names none). */
    public static String resolveAmazonId(String sublink) {
        // Prefixing the scheme makes the sublink parse as a URI with a query. For example,
        // "details?id=abc" gives "abc", and a sublink with no id gives "".
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** Only another store's build has a link of its own. */
    public static String resolveSecondaryId(Context context, String sublink) {
        return null;
    }

    /** Opens the store app's link, or the web page when no app handles it. */
    public static void openLink(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no app claimed the store URI, so the same request is
            // retried with the web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
