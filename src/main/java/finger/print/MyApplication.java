/*
 * Sets up the application process: onCreate initialises the Parse client from string resources
 * before any activity runs, and getTracker hands out a single analytics tracker, created on first
 * request and kept for all later callers.
 */
package finger.print;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import nu.pelvitix.app.LibApplication;

public class MyApplication extends LibApplication {
	private static final String PROPERTY_ID = "UA-00000000-1";
	
	Tracker tracker = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The backend's address and keys ship in res/values/parse.xml.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());
	}
	
	@Override
	public synchronized Tracker getTracker() {
		// The method is synchronized, so two threads asking at once get the same tracker rather
		// than two.
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		}
		return tracker;
	}
}
