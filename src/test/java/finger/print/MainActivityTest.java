/*
 * Exercises MainActivity's scanner with touches on its image view and a paused main looper. A tap,
 * a gap, then a hold starts a scan after about 300 ms; the scan runs 4000 ms, analysis runs 4000
 * ms, and then the result shows. In these tests the gap between the two touches decides the
 * result: 250 ms gives YES and 300 ms gives NO. The helpers read the media players' shadow states,
 * the Tracker log and which bitmap is shown.
 */
package finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import finger.print.MainActivity.StatusEnum;
import nu.pelvitix.app.MoreAppActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppStart {
	static void touch(MainActivity main, int action) {
		// Down time and event time are both 0, and the point (10, 10) lies inside the view; only
		// the action changes between calls.
		main.scannerImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}
	
	static State state(MediaPlayer sound) {
		return shadowOf(sound).getState();
	}
	
	static String trackerLog() {
		StringBuilder log = new StringBuilder();
		// Analytics hits are read from log entries under the Tracker tag, one message per line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}
	
	static boolean shows(MainActivity main, Object bitmap) {
		// Compares by identity, so it tells which of the activity's own bitmaps is on screen.
		return ((BitmapDrawable) main.scannerImageView.getDrawable()).getBitmap() == bitmap;
	}
	
	/** Touches twice, gapMs apart, holds into the analysis and lets go there. */
	static void scanUntilAnalysis(MainActivity main, long gapMs) {
		touch(main, MotionEvent.ACTION_DOWN);
		touch(main, MotionEvent.ACTION_UP);
		idleFor(gapMs);
		touch(main, MotionEvent.ACTION_DOWN);
		// 4310 ms is the 310 ms the scan needs to begin plus its 4000 ms, as the timings in
		// scanRoundAfterTapThenHoldSaysYes show.
		idleFor(4310);
		assertEquals("...analyzing...", main.messageTextView2.getText().toString());
		touch(main, MotionEvent.ACTION_UP);
	}
	
	@Test
	public void howToDialogReturnsUntilDontShowAgain() throws Exception {
		launchIntoMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Not cancelable, so only its buttons close it.
		assertFalse(shadowOf(dialog).isCancelable());
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals("http://play.google.com/store/apps/details?id=finger.print", links[0].getURL());
		
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// The positive button only closed the dialog, so a new start shows it again.
		Robolectric.buildActivity(MainActivity.class).setup();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		// The negative button stored "don't show again", so after the recorded dialogs are
		// cleared, a new start shows none.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void scanRoundAfterTapThenHoldSaysYes() throws Exception {
		MainActivity main = launchIntoMain();
		touch(main, MotionEvent.ACTION_DOWN);
		touch(main, MotionEvent.ACTION_UP);
		idleFor(250);
		touch(main, MotionEvent.ACTION_DOWN);
		// At 290 ms after the hold the start text remains; by 310 ms scanning has begun.
		idleFor(290);
		assertEquals("Are you human ?", main.messageTextView2.getText().toString());
		idleFor(20);
		assertEquals("...scanning...", main.messageTextView2.getText().toString());
		assertEquals(Color.YELLOW, main.messageTextView2.getCurrentTextColor());
		assertTrue(shows(main, main.bgred));
		assertTrue(main.scannerImageView.isDrawLine);
		assertTrue(main.scanSound.isPlaying());
		
		// After 4000 ms of scanning, the line stops, the scan sound is stopped and rewound to 0,
		// and the analyze sound plays.
		idleFor(4000);
		assertEquals("...analyzing...", main.messageTextView2.getText().toString());
		assertFalse(main.scannerImageView.isDrawLine);
		assertFalse(main.scanSound.isPlaying());
		assertEquals(0, main.scanSound.getCurrentPosition());
		assertTrue(main.analyzeSound.isPlaying());
		// Letting go during analysis does not cancel it.
		touch(main, MotionEvent.ACTION_UP);
		
		idleFor(4000);
		assertEquals("YES", main.messageTextView2.getText().toString());
		assertEquals(Color.GREEN, main.messageTextView2.getCurrentTextColor());
		assertEquals(100f, main.messageTextView2.getTextSize(), 0.01);
		assertEquals(View.VISIBLE, main.moreAppButton.getVisibility());
		assertTrue(trackerLog().contains("action=YES"));
		// played once: it ran its 100 ms to the end and was not started again
		idleFor(300);
		assertEquals(State.PLAYBACK_COMPLETED, state(main.correctSound));
		assertEquals(State.PREPARED, state(main.incorrectSound));
		
		// 2720 ms more, 3020 ms after YES appeared, the screen is back at its start: blue
		// background and the button hidden.
		idleFor(2720);
		assertEquals("Are you human ?", main.messageTextView2.getText().toString());
		assertTrue(shows(main, main.bgblue));
		assertEquals(View.GONE, main.moreAppButton.getVisibility());
	}
	
	@Test
	public void touchesTooFarApartSayNo() throws Exception {
		MainActivity main = launchIntoMain();
		// A 300 ms gap between the touches leads to NO.
		scanUntilAnalysis(main, 300);
		idleFor(4000);
		assertEquals("NO", main.messageTextView2.getText().toString());
		assertEquals(Color.RED, main.messageTextView2.getCurrentTextColor());
		// The third text must match a question with "a" or "an" followed by one lowercase word.
		assertTrue(main.messageTextView3.getText().toString().matches("Are you an? [a-z]+ \\?"));
		assertTrue(trackerLog().contains("action=NO"));
		idleFor(300);
		assertEquals(State.PLAYBACK_COMPLETED, state(main.incorrectSound));
		assertEquals(State.PREPARED, state(main.correctSound));
	}
	
	@Test
	public void lettingGoMidScanStopsIt() throws Exception {
		MainActivity main = launchIntoMain();
		touch(main, MotionEvent.ACTION_DOWN);
		idleFor(1000);
		assertEquals("...scanning...", main.messageTextView2.getText().toString());
		// Letting go 1000 ms into the hold, inside the scan, resets the screen within 5 ms and
		// starts the stop sound.
		touch(main, MotionEvent.ACTION_UP);
		idleFor(5);
		assertEquals("Are you human ?", main.messageTextView2.getText().toString());
		assertTrue(shows(main, main.bgblue));
		assertFalse(main.scannerImageView.isDrawLine);
		assertFalse(main.scanSound.isPlaying());
		assertEquals(0, main.scanSound.getCurrentPosition());
		assertEquals(State.STARTED, state(main.stopSound));
		
		idleFor(500);
		// This hold ends after 250 ms, before the scan would begin at about 300 ms, so the start
		// text stays. By then the 100 ms stop sound has run out.
		touch(main, MotionEvent.ACTION_DOWN);
		idleFor(250);
		touch(main, MotionEvent.ACTION_UP);
		idleFor(1000);
		assertEquals("Are you human ?", main.messageTextView2.getText().toString());
		assertEquals(State.PLAYBACK_COMPLETED, state(main.stopSound));
	}
	
	@Test
	public void scanLineBouncesBetweenTopAndSixtyAboveBottom() throws Exception {
		MainActivity main = launchIntoMain();
		int height = main.scannerImageView.getHeight();
		touch(main, MotionEvent.ACTION_DOWN);
		// 302 ms puts the hold just past the scan's start, so the line is already moving.
		idleFor(302);
		int previous = main.scannerImageView.y;
		int top = previous, bottom = previous, direction = 0, turns = 0;
		for (int tick = 0; tick < 2 * height / 10 + 10; tick++) {
			idleFor(1);
			int step = main.scannerImageView.y - previous;
			assertEquals(10, Math.abs(step));
			// A turn is counted when a step's sign differs from the one before it; the first tick
			// only sets the direction.
			turns += direction != 0 && Integer.signum(step) != direction ? 1 : 0;
			direction = Integer.signum(step);
			previous = main.scannerImageView.y;
			top = Math.min(top, previous);
			bottom = Math.max(bottom, previous);
		}
		assertEquals(2, turns);
		// The line turns only after passing the top, so its lowest value lies within one step
		// below 0. Likewise it turns within one step past height - 60.
		assertTrue(top < 0 && top >= -10);
		assertTrue(bottom > height - 60 && bottom <= height - 50);
	}
	
	@Test
	public void pauseDropsTheBackgroundsAndResumeShowsThemAgain() throws Exception {
		ActivityController<MainActivity> controller = mainController();
		MainActivity main = controller.get();
		controller.pause();
		assertNull(main.bgblue);
		assertNull(main.bgred);
		controller.resume();
		assertNotNull(main.bgred);
		// bgred comes back during resume, while bgblue needs the looper to run before it returns.
		idleFor(10);
		assertNotNull(main.bgblue);
		assertTrue(shows(main, main.bgblue));
	}
	
	@Test
	public void destroyStopsTheScanLoopAndReleasesTheSounds() throws Exception {
		ActivityController<MainActivity> controller = mainController();
		MainActivity main = controller.get();
		controller.pause().stop().destroy();
		// If the scan loop still ran, its next ticks would move y away from 50.
		main.scannerImageView.y = 50;
		idleFor(10);
		assertEquals(50, main.scannerImageView.y);
		for (MediaPlayer sound : new MediaPlayer[] {main.scanSound, main.stopSound, main.analyzeSound, main.correctSound, main.incorrectSound}) {
			// END is the shadow player's state after release.
			assertEquals(State.END, state(sound));
		}
	}
	
	@Test
	public void bannerGoesIntoTheAdsLayout() throws Exception {
		MainActivity main = launchIntoMain();
		LinearLayout ads = main.findViewById(R.id.adsLinearLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
	
	@Test
	public void screenViewIsTrackedAtStart() throws Exception {
		launchIntoMain();
		assertTrue(trackerLog().contains("finger.print.MainActivity {type=screenview}"));
	}
	
	@Test
	public void moreAppButtonOpensMoreApps() throws Exception {
		MainActivity main = launchIntoMain();
		// A 250 ms gap gives YES, and YES shows the more-apps button.
		scanUntilAnalysis(main, 250);
		idleFor(4000);
		main.moreAppButton.performClick();
		assertTrue(trackerLog().contains("action=Click More App"));
		assertNotNull(follow(main, MoreAppActivity.class).get());
	}
	
	@Test
	public void textSizesColoursAndSoundsPerStage() throws Exception {
		MainActivity main = launchIntoMain();
		for (StatusEnum e : StatusEnum.values()) {
			// Only the two result stages use the large size of 100; every other stage uses 40.
			boolean result = e == StatusEnum.CORRECT || e == StatusEnum.NOT_CORRECT;
			assertEquals(result ? 100f : 40f, main.getTextMessageSize(e), 0);
		}
		assertEquals(Color.YELLOW, main.getTextMessageColor(StatusEnum.FIRST_STAGE));
		assertEquals(Color.YELLOW, main.getTextMessageColor(StatusEnum.ANALYZE));
		assertEquals(Color.GREEN, main.getTextMessageColor(StatusEnum.CORRECT));
		assertEquals(Color.RED, main.getTextMessageColor(StatusEnum.NOT_CORRECT));
		assertSame(main.scanSound, main.getSound(StatusEnum.SCANNING));
		assertSame(main.correctSound, main.getSound(StatusEnum.CORRECT));
		assertSame(main.incorrectSound, main.getSound(StatusEnum.NOT_CORRECT));
		// getSound has none for ANALYZE, although the analyze sound plays in that stage.
		assertNull(main.getSound(StatusEnum.ANALYZE));
	}
}
