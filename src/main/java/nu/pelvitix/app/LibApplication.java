/*
 * Lets library screens reach the app's analytics Tracker, which each subclass must supply.
 */
package nu.pelvitix.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public abstract class LibApplication extends Application {
	public abstract Tracker getTracker();
}
