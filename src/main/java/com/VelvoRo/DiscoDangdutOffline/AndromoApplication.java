/*
 * Sets up process-wide state. attachBaseContext installs multidex before onCreate runs. onCreate
 * disables the leak watcher, keeps the application Context and Resources in static fields, and
 * reads the helper and manager Holder instances at startup. The locals that hold those reads are
 * never used afterward.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private RefWatcher refWatcher;

    // Static references to the application Context and Resources
    private static Context context;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is installed here, before onCreate, so classes in secondary dex files can be loaded
        // by the startup code.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Touch the shared helper instances so they are created at startup
        AppHelper xee = AppHelper.Holder.INSTANCE;

        AppHelper purchases = AppHelper.Holder.INSTANCE;

        AppHelper analytics = AppHelper.Holder.INSTANCE;

        AppHelper feedback = AppHelper.Holder.INSTANCE;

        AdHelper.getInstance();

        AppManager remoteConfig = AppManager.Holder.INSTANCE;

        AppManager remoteCache = AppManager.Holder.INSTANCE;
    }
}
