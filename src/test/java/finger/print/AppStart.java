/*
 * Base for the Robolectric tests. Before each test it gives every media source a fixed length, and
 * after each it resets Parse. Its helpers start the app from its launcher entry, advance the
 * paused main looper by set times, and follow one started activity to the next. launchIntoMain and
 * mainController chain these in the order the app needs: launch the splash, wait out its 1.5 s,
 * then build MainActivity from the intent the splash started.
 */
package finger.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Starts the app as its launcher does, and follows it from one screen to the next. */
public abstract class AppStart {
	@Before
	public void registerSounds() {
		// Each sound lasts 100 ms but the scan sound, which lasts through a scan.
		String scanSound = "android.resource://finger.print/" + R.raw.scan_sound;
		// The provider answers for every source. 60000 ms keeps the scan sound playing past any
		// scan, while 100 ms sounds finish within a short idle.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
				new ShadowMediaPlayer.MediaInfo(dataSource.equals(DataSource.toDataSource(scanSound)) ? 60000 : 100, 0));
	}
	
	@After
	public void resetParse() {
		// Each test creates a new application whose onCreate initialises Parse again, and that
		// needs the previous state cleared.
		ParseReset.reset();
	}
	
	public static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent, so tests follow whichever activity the manifest
		// marks as launcher. setup runs create, start and resume.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}
	
	/** Lets the main looper run for the given time. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	/** Presses one of the dialog's buttons and lets its click run. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The button's click handler runs through the main looper, so one millisecond of idling
		// lets it take effect before the caller checks.
		idleFor(1);
	}
	
	/** Starts the activity that from asked for, which must be of the given class. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}
	
	/** The first launch: the splash, then MainActivity after 1.5 s. */
	public static MainActivity launchIntoMain() throws ClassNotFoundException {
		return mainController().get();
	}
	
	/** As launchIntoMain, keeping the controller that pauses, resumes or destroys MainActivity. */
	public static ActivityController<MainActivity> mainController() throws ClassNotFoundException {
		Activity splash = launch();
		// The splash starts MainActivity after 1500 ms; following any earlier would find no
		// started intent.
		idleFor(1500);
		return follow(splash, MainActivity.class);
	}
}
