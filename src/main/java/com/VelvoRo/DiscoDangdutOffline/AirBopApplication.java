package com.VelvoRo.DiscoDangdutOffline;

import android.app.Application;

/**
 * Stand-in for the push-message service's Application base class: the push service is not part
 * of this build, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
