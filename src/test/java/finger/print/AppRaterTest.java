/*
 * Drives the rating prompt through repeated MainActivity starts, with each start counted as one
 * launch. startMain clears the recorded dialogs before each start, so it sees only that start's
 * dialog. daysPass moves the wall clock forward. launchUntilOneShort leaves the count one below
 * the threshold, so the next start in each test is the one that may prompt.
 */
package finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import nu.pelvitix.app.AppRater;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends AppStart {
	/** Starts MainActivity again and returns the rating dialog it shows, or null. */
	static AlertDialog startMain() {
		ShadowAlertDialog.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean rating = main.getString(R.string.rate_title).equals(shadowOf(dialog).getTitle().toString());
		return rating ? dialog : null;
	}
	
	static void daysPass(int days) {
		// Sets the wall clock the rater reads to the uptime clock plus the given days. The
		// elapsed-days check compares this time with the first-launch time stored earlier.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + TimeUnit.DAYS.toMillis(days));
	}
	
	/** The first launch through the app's start, days pass, then starts up to one short of the prompt. */
	static MainActivity launchUntilOneShort(int days) throws Exception {
		MainActivity main = launchIntoMain();
		daysPass(days);
		// The first launch counts as 1, so with LAUNCHES_UNTIL_PROMPT at 7 this loop runs launches
		// 2 to 6, none of which may prompt.
		for (int launch = 2; launch < AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
			assertNull(startMain());
		}
		return main;
	}
	
	@Test
	public void rateOpensTheStorePageAndNeverAsksAgain() throws Exception {
		MainActivity first = launchUntilOneShort(AppRater.DAYS_UNTIL_PROMPT);
		AlertDialog dialog = startMain();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(first.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=finger.print", store.getDataString());
		// The rate button set the never-again flag, so the eighth start shows nothing.
		assertNull(startMain());
	}
	
	@Test
	public void noPromptBeforeTheDaysHavePassed() throws Exception {
		launchUntilOneShort(AppRater.DAYS_UNTIL_PROMPT - 1);
		// With 2 of 3 days passed, launches 7 and 8 both meet the count but not the time.
		assertNull(startMain());
		assertNull(startMain());
	}
	
	@Test
	public void laterAsksAgainAndNoThanksNeverAgain() throws Exception {
		launchUntilOneShort(AppRater.DAYS_UNTIL_PROMPT);
		click(startMain(), DialogInterface.BUTTON_NEUTRAL);
		// Later leaves the flag unset, so launch 8 prompts again. No thanks sets the flag, so
		// launch 9 is silent.
		click(startMain(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(startMain());
	}
}
