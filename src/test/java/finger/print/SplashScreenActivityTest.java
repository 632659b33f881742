/*
 * Checks a later launch: once MainActivity has opened once, the splash has an interstitial ad
 * loaded by 900 ms and waits. By 1100 ms the ad has been shown, the splash is finishing and
 * MainActivity has been started.
 */
package finger.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends AppStart {
	@Test
	public void laterLaunchesShowTheAdAfterOneSecondThenOpenMain() throws Exception {
		launchIntoMain();
		SplashScreenActivity splash = (SplashScreenActivity) launch();
		idleFor(900);
		assertTrue(splash.isAdLoaded);
		assertTrue(splash.interstitial.isLoaded());
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse(splash.isFinishing());
		
		idleFor(200);
		// The ad no longer reports itself loaded once it has been shown.
		assertFalse(splash.interstitial.isLoaded());
		assertTrue(splash.isFinishing());
		assertNotNull(follow(splash, MainActivity.class).get());
	}
}
