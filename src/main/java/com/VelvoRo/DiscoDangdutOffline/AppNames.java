/*
 * Finds the string resource that labels the application and turns such a resource id into text;
 * both calls need a context, and getName takes any string resource id.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;

/**
 * The app's name as the screens put it in shared texts.
 */
public final class AppNames {
    private AppNames() {
    }

    /** The string resource the app is named by. */
    public static int nameIdFor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
