/*
 * Reads the installed app's version name from the package manager.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionHelper {
    private VersionHelper() {
    }

    /** The app's version name from its package info, "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Looks up the app's own package with flags 0; the result can still be null when the
            // manifest sets no version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
