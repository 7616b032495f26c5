package com.VelvoRo.DiscoDangdutOffline;

import android.os.AsyncTask;

/**
 * A background lookup of what is known of a track, reported on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
