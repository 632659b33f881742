/*
 * Follows the very first launch. The launcher activity must be the splash, which starts nothing
 * before 1500 ms and then finishes into MainActivity. The scanner screen's texts, the more-apps
 * button's visibility and the dialog title are printed to standard output, then checked for the
 * start text and the how-to dialog.
 */
package finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: the launcher's splash runs out into MainActivity, whose screen is printed.
 * Run it alone with: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppStart {
	@Test
	public void firstLaunchOpensTheScannerAfterTheSplash() throws Exception {
		Activity splash = launch();
		assertTrue(splash instanceof SplashScreenActivity);
		idleFor(1400);
		// 1400 ms is still inside the splash delay; 100 ms more reaches 1500.
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		idleFor(100);
		assertTrue(splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class).get();
		
		String screen = "messageTextView: " + main.messageTextView.getText()
				+ "\nmessageTextView2: " + main.messageTextView2.getText()
				+ "\nmessageTextView3: " + main.messageTextView3.getText()
				+ "\nstatusTextView: " + main.statusTextView.getText()
				+ "\nmoreAppButton shown: " + (main.moreAppButton.getVisibility() == View.VISIBLE)
				+ "\ndialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
		// Printed so that a run shows the whole start screen, not only the parts asserted below.
		System.out.println(screen);
		assertTrue(screen.contains("messageTextView2: Are you human ?"));
		assertTrue(screen.contains("dialog: How to use"));
		// The more-apps button stays hidden until a scan ends in YES.
		assertFalse(main.moreAppButton.getVisibility() == View.VISIBLE);
	}
}
