/*
 * Runs a mock fingerprint scanner screen: a Handler loop reposted every millisecond drives a
 * five-state machine (StatusEnum) from touch state that the scanner view's touch listener records.
 * The listener only stores touch-down times and whether a finger is held. The loop reads those
 * fields and writes nextStatus, and on the next tick copies it into currentStatus and calls
 * setStatusMessage once per change. The verdict comes from no image: the last two touch-downs
 * recorded outside ANALYZE being less than DOUBLE_TOUCH_TIME_MS apart gives YES, otherwise NO.
 * Sounds and background bitmaps are fields shared by the lifecycle methods and the loop; onPause
 * drops the bitmaps and onResume decodes them again.
 */
package finger.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

import nu.pelvitix.app.AdsUtils;
import nu.pelvitix.app.AppRater;
import nu.pelvitix.app.BitmapUtil;
import nu.pelvitix.app.DownloadMoreAppBackground;
import nu.pelvitix.app.MoreAppActivity;

public class MainActivity extends Activity {
	
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Public so SplashScreenActivity can pass it to AdsUtils.prepareInterstitialAd for its
	 * interstitial.
	 */
	public static final String AD_UNIT_ID2 = "ca-app-pub-0000000000000000/1111111111";
	AdRequest adRequest2;
	
	// Ad
	private AdView adView;
	
	/**
	 * States in the order of a normal run: FIRST_STAGE waits for a held touch, SCANNING lasts
	 * SCANNING_TIME_MS, ANALYZE lasts ANALYZING_TIME_MS, then CORRECT or NOT_CORRECT stays for
	 * SHOW_RESULT_TIME_MS before the loop returns to FIRST_STAGE.
	 */
	public enum StatusEnum {
		FIRST_STAGE, // 0
		SCANNING, // 1
		ANALYZE, // 2
		CORRECT, // 3
		NOT_CORRECT, // 4
	}
	
	Handler handler = new Handler();
	long postDelayedTimeMS = 1;
	/**
	 * isDown is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; isMax holds the scan
	 * line's direction and is true while y is decreasing.
	 */
	boolean isDown = false;
	boolean isMax = false;
	boolean isFinger = true;
	
	MyImageView scannerImageView;
	TextView statusTextView;
	/**
	 * The loop writes only nextStatus; currentStatus catches up at the start of the next tick, and
	 * that is when setStatusMessage runs, so the texts change once per transition rather than on
	 * every tick.
	 */
	StatusEnum currentStatus = StatusEnum.FIRST_STAGE;
	StatusEnum nextStatus = StatusEnum.FIRST_STAGE;
	
	Bitmap bgblue = null;
	Bitmap bgred = null;
	
	public static final long DOUBLE_TOUCH_TIME_MS = 299;
	public static final long WAIT_FOR_SCAN_AFTER_START_TIME_MS = 300;
	public static final long SCANNING_TIME_MS = 4000;
	public static final long ANALYZING_TIME_MS = 4000;
	public static final long SHOW_RESULT_TIME_MS = 3000;
	
	/**
	 * startTouchTimeLong is the latest touch-down. aTimeLong and bTimeLong are filled alternately
	 * as isATimeJustSet flips, so their difference is the gap between the two most recent recorded
	 * taps, whichever slot holds the newer one.
	 */
	long startTouchTimeLong = 0;
	long aTimeLong = 0;
	long bTimeLong = 0;
	boolean isATimeJustSet = false;
	
	/**
	 * -1 means the phase timer is not running; the loop sets each timer on the first tick of its
	 * phase and resets it to -1 when the phase ends.
	 */
	long scanningStartTime = -1;
	long analyzingStartTime = -1;
	long resultStartTime = -1;
	
	MediaPlayer scanSound = null;
	MediaPlayer stopSound = null;
	MediaPlayer analyzeSound = null;
	MediaPlayer correctSound = null;
	MediaPlayer incorrectSound = null;
	
	TextView messageTextView;
	TextView messageTextView2;
	TextView messageTextView3;
	
	boolean isAdClosed = true;
	int doneCount = 4;
	
	/**
	 * The banner goes into the adsLinearLayout container, so setContentView must already have run,
	 * as it has when onCreate calls this.
	 */
	public void addAds() {
		LinearLayout linearLayout = findViewById(R.id.adsLinearLayout);
		AdsUtils.showAdView(AdsUtils.getAdRequest(), this, AD_UNIT_ID, linearLayout);
	}
	
	/**
	 * MediaPlayer.create returns null when a resource can't be prepared; the loop and onDestroy
	 * check every sound for null, so a sound that fails to load is skipped without error.
	 */
	public void initSound(Context context) {
		scanSound = MediaPlayer.create(context, R.raw.scan_sound);
		if (scanSound != null) {
			scanSound.setLooping(false);
		}
		
		stopSound = MediaPlayer.create(context, R.raw.stop_sound);
		if (stopSound != null) {
			stopSound.setLooping(false);
		}
		
		correctSound = MediaPlayer.create(context, R.raw.correct_sound);
		if (correctSound != null) {
			correctSound.setLooping(false);
		}
		
		incorrectSound = MediaPlayer.create(context, R.raw.incorrect_sound);
		if (incorrectSound != null) {
			incorrectSound.setLooping(false);
		}
		
		analyzeSound = MediaPlayer.create(context, R.raw.analyze_sound);
		if (analyzeSound != null) {
			analyzeSound.setLooping(false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the bitmap references while paused; onResume decodes both again.
		bgblue = null;
		bgred = null;
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan loop and frees the sounds; a new instance makes its own in onCreate.
		handler.removeCallbacksAndMessages(null);
		for (MediaPlayer sound : new MediaPlayer[] {scanSound, stopSound, analyzeSound, correctSound, incorrectSound}) {
			if (sound != null) {
				sound.release();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After onCreate both bitmaps are already decoded and this is skipped; it reloads only
		// after onPause has nulled them.
		if (bgblue == null) {
			bgblue = BitmapUtil.decodeBitmap(getResources(), R.drawable.bgblue);
		}
		if (bgred == null) {
			bgred = BitmapUtil.decodeBitmap(getResources(), R.drawable.bgred);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Get tracker.
		Tracker t = ((MyApplication)getApplication()).getTracker();
		t.setScreenName("finger.print.MainActivity");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		new DownloadMoreAppBackground(this).downloadMoreApp();
		
		setContentView(R.layout.activity_main);
		
		// The how-to dialog reappears on every launch until its negative button stores
		// showed_howto; the positive button only dismisses it. Because setCancelable(false) is
		// set, one of the two buttons must be pressed.
		final SharedPreferences prefs = getSharedPreferences("smart_fingerprint", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("showed_howto", false)) {
			SpannableString message = new SpannableString(getString(R.string.howto_message));
			Linkify.addLinks(message, Linkify.WEB_URLS);
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setPositiveButton(getString(R.string.howto_positive), null)
			.setNegativeButton(getString(R.string.howto_negative), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("showed_howto", true).commit();
				}
			})
			.setTitle(getString(R.string.howto_title))
			.setMessage(message)
			.setCancelable(false)
			.create();
			// The message view is looked up after show() because the dialog's views exist only
			// once it is shown; setting LinkMovementMethod makes the URLs added by Linkify
			// tappable.
			dialog.show();
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// app rate
		AppRater.app_launched(this);
		
		addAds();
		
		initSound(this);
		
		bgblue = BitmapUtil.decodeBitmap(getResources(), R.drawable.bgblue);
		bgred = BitmapUtil.decodeBitmap(getResources(), R.drawable.bgred);
		
		scannerImageView = findViewById(R.id.scannerImageView);
		statusTextView = findViewById(R.id.statusTextView);
		statusTextView.setText("");
		Typeface font = Typeface.createFromAsset(getAssets(), "digital-7.ttf");
		messageTextView = findViewById(R.id.messageTextView);
		messageTextView.setTypeface(font);
		messageTextView2 = findViewById(R.id.messageTextView2);
		messageTextView2.setTypeface(font);
		messageTextView3 = findViewById(R.id.messageTextView3);
		messageTextView3.setTypeface(font);
		
		// setStatusMessage toggles its visibility: hidden in FIRST_STAGE, shown with either
		// result.
		moreAppButton = findViewById(R.id.moreAppButton);
		moreAppButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Get tracker.
				Tracker t = ((MyApplication) getApplication()).getTracker();
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder().setCategory("SmartFingerprint").setAction("Click More App").build());
				
				startActivity(new Intent(MainActivity.this, MoreAppActivity.class));
			}
		});
		
		scannerImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getSize() > 0.4f) {
					isFinger = true;
				}
				else {
					isFinger = true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// This also restarts the WAIT_FOR_SCAN_AFTER_START_TIME_MS delay that the loop
					// counts before it reacts to a held touch.
					startTouchTimeLong = System.currentTimeMillis();
					
					// Remember the times of the last two touches, alternating between them
					if (currentStatus != StatusEnum.ANALYZE) {
						// Example: taps at 10000 and 10200 ms leave 10000 in aTimeLong and 10200
						// in bTimeLong; a third tap at 15000 overwrites aTimeLong, which leaves a
						// 4800 ms gap. Taps during ANALYZE are not recorded, so they can't change
						// the pending verdict.
						if (!isATimeJustSet) {
							aTimeLong = startTouchTimeLong;
							isATimeJustSet = true;
						}
						else {
							bTimeLong = startTouchTimeLong;
							isATimeJustSet = false;
						}
					}
					
					isDown = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					isDown = false;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getX() < 0
							|| event.getY() < 0
							|| event.getX() > scannerImageView.getWidth()
							|| event.getY() > scannerImageView.getHeight()) {
					}
				}
				// Returning true keeps ACTION_UP (or ACTION_CANCEL) arriving after ACTION_DOWN,
				// which is what clears isDown.
				return true;
			}
		});
		
		// Runs on the main thread and reposts itself after 1 ms until onDestroy removes it. Each
		// tick applies any pending state change, updates sounds and the scan line, and redraws the
		// scanner view.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (currentStatus != nextStatus) {
					currentStatus = nextStatus;
					setStatusMessage(currentStatus);
				}
				
				if (currentStatus == StatusEnum.ANALYZE) {
					// Cleared on every ANALYZE tick, so each following result sound plays at most
					// once.
					alreadyPlaySound = false;
					
					scannerImageView.isDrawLine = false;
					// The first ANALYZE tick only starts the timer; the verdict comes on the first
					// tick after ANALYZING_TIME_MS has passed.
					if (analyzingStartTime == -1) {
						analyzingStartTime = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - analyzingStartTime > ANALYZING_TIME_MS) {
						// Two touches close together count as a positive result
						if (Math.abs(aTimeLong - bTimeLong) < DOUBLE_TOUCH_TIME_MS) {
							// Example: taps at 1000 and 1200 ms give |1000 - 1200| = 200 < 299, so
							// YES. After a single tap the other slot still holds 0 or an old tap,
							// so the gap is large and the result is NO.
							nextStatus = StatusEnum.CORRECT;
							// Get tracker.
							Tracker t = ((MyApplication) getApplication()).getTracker();
							// Build and send an Event.
							t.send(new HitBuilders.EventBuilder().setCategory("SmartFingerprint").setAction("YES").build());
						}
						else {
							nextStatus = StatusEnum.NOT_CORRECT;
							// Get tracker.
							Tracker t = ((MyApplication) getApplication()).getTracker();
							// Build and send an Event.
							t.send(new HitBuilders.EventBuilder().setCategory("SmartFingerprint").setAction("NO").build());
						}
						analyzingStartTime = -1;
					}
					// Rewinding scanSound here makes the next scan play its sound from the start.
					if (scanSound != null) {
						scanSound.pause();
						scanSound.seekTo(0);
					}
					if (analyzeSound != null) {
						analyzeSound.start();
					}
					
					postDelayedTimeMS = 1000;
				}
				else if (currentStatus == StatusEnum.CORRECT || currentStatus == StatusEnum.NOT_CORRECT) {
					// Uses the same start-then-compare timer as ANALYZE: the result stays on
					// screen for SHOW_RESULT_TIME_MS, then the loop returns to FIRST_STAGE.
					if (resultStartTime == -1) {
						resultStartTime = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - resultStartTime > SHOW_RESULT_TIME_MS) {
						if (currentStatus == StatusEnum.CORRECT) {
							nextStatus = StatusEnum.FIRST_STAGE;
							postDelayedTimeMS = 2000;
						}
						else if (currentStatus == StatusEnum.NOT_CORRECT) {
							nextStatus = StatusEnum.FIRST_STAGE;
							postDelayedTimeMS = 3000;
						}
						resultStartTime = -1;
					}
					// analyzeSound was started on every ANALYZE tick; the result phase stops and
					// rewinds it for the next run.
					if (analyzeSound != null) {
						analyzeSound.pause();
						analyzeSound.seekTo(0);
					}
					if (currentStatus == StatusEnum.CORRECT && !alreadyPlaySound) {
						if (correctSound != null) {
							correctSound.start();
						}
						alreadyPlaySound = true;
					}
					else if (currentStatus == StatusEnum.NOT_CORRECT && !alreadyPlaySound) {
						if (incorrectSound != null) {
							incorrectSound.start();
						}
						alreadyPlaySound = true;
					}
				}
				else {
					// Covers FIRST_STAGE and SCANNING. Nothing changes until 300 ms after the
					// latest touch-down, so a tap released within that time leaves the state as it
					// was.
					if (System.currentTimeMillis() - startTouchTimeLong > WAIT_FOR_SCAN_AFTER_START_TIME_MS) {
						if (isDown && isFinger && currentStatus != StatusEnum.ANALYZE) {
							nextStatus = StatusEnum.SCANNING;
							postDelayedTimeMS = 1;
							
							// The start time survives across ticks only while the finger stays
							// down; lifting resets it to -1 below, so the scan time must be one
							// continuous hold.
							if (scanningStartTime == -1) {
								scanningStartTime = System.currentTimeMillis();
							}
							// Sound
							if (scanSound != null) {
								scanSound.start();
							}
							// Draw
							scannerImageView.setImageBitmap(bgred);
							scannerImageView.isDrawLine = true;
							// The line moves 10 pixels per tick, going down until y passes height
							// - 60 and then up until y drops below 0. Example: height 500 gives y
							// = 0, 10, ..., 450, then 440 down to -10, then down again.
							if (scannerImageView.y > scannerImageView.getHeight() - 60) {
								isMax = true;
							}
							else if (scannerImageView.y < 0) {
								isMax = false;
							}
							
							if (isMax) {
								scannerImageView.y -= 10;
							}
							else {
								scannerImageView.y += 10;
							}
							// After SCANNING_TIME_MS of continuous hold the next tick enters
							// ANALYZE.
							if (scanningStartTime != -1 && (System.currentTimeMillis() - scanningStartTime) > SCANNING_TIME_MS) {
								nextStatus = StatusEnum.ANALYZE;
								scanningStartTime = -1;
							}
							
						}
						else {
							// With no finger held the state goes back to FIRST_STAGE. The stop
							// sound plays only if the scan sound was playing, that is, when a scan
							// was cut short.
							nextStatus = StatusEnum.FIRST_STAGE;
							scanningStartTime = -1;
							
							if (scanSound != null && scanSound.isPlaying()) {
								scanSound.pause();
								scanSound.seekTo(0);
								if (stopSound != null) {
									stopSound.start();
								}
							}
							
							scannerImageView.setImageBitmap(bgblue);
							scannerImageView.isDrawLine = false;
							// The next scan starts its line at the top.
							scannerImageView.y = 0;
						}
					}
				}
				
				scannerImageView.invalidate();
				
				handler.postDelayed(this, 1);
			}
		});
	}
	
	/**
	 * The loop calls this only when currentStatus changes. SCANNING and ANALYZE resize only the
	 * middle text, so the other two keep the sizes set by the previous state.
	 */
	public void setStatusMessage(StatusEnum e) {
		switch (e) {
		case FIRST_STAGE:
			messageTextView.setText("");
			messageTextView2.setText("Are you human ?");
			messageTextView3.setText("");
			
			messageTextView.setTextSize(getTextMessageSize(e));
			messageTextView2.setTextSize(getTextMessageSize(e));
			messageTextView3.setTextSize(getTextMessageSize(e));
			
			messageTextView.setTextColor(getTextMessageColor(e));
			messageTextView2.setTextColor(getTextMessageColor(e));
			messageTextView3.setTextColor(getTextMessageColor(e));
			
			moreAppButton.setVisibility(View.GONE);
			break;
			
		case SCANNING:
			messageTextView.setText("");
			messageTextView2.setText("...scanning...");
			messageTextView3.setText("");
			
			messageTextView2.setTextSize(getTextMessageSize(e));
			
			messageTextView.setTextColor(getTextMessageColor(e));
			messageTextView2.setTextColor(getTextMessageColor(e));
			messageTextView3.setTextColor(getTextMessageColor(e));
			break;
			
		case ANALYZE:
			messageTextView.setText("");
			messageTextView2.setText("...analyzing...");
			messageTextView3.setText("");
			
			messageTextView2.setTextSize(getTextMessageSize(e));
			
			messageTextView.setTextColor(getTextMessageColor(e));
			messageTextView2.setTextColor(getTextMessageColor(e));
			messageTextView3.setTextColor(getTextMessageColor(e));
			break;
			
		case CORRECT:
			messageTextView.setText("");
			messageTextView2.setText("YES");
			messageTextView3.setText("");
			
			messageTextView.setTextSize(10);
			messageTextView2.setTextSize(getTextMessageSize(e));
			messageTextView3.setTextSize(10);
			
			messageTextView2.setTextColor(getTextMessageColor(e));
			moreAppButton.setVisibility(View.VISIBLE);
			break;
			
		case NOT_CORRECT:
			messageTextView.setText("");
			messageTextView2.setText("NO");
			Random r = new Random();
			// nextInt(animals.length) gives an index from 0 to 12, so a new animal is picked on
			// each NOT_CORRECT.
			messageTextView3.setText("Are you " + animals[r.nextInt(animals.length)] + " ?");
			
			messageTextView.setTextSize(10);
			messageTextView2.setTextSize(getTextMessageSize(e));
			messageTextView3.setTextSize(25);
			
			messageTextView2.setTextColor(getTextMessageColor(e));
			moreAppButton.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Returns 40 for the waiting and working states and 100 for a verdict; setTextSize reads these
	 * as scaled pixels.
	 */
	public float getTextMessageSize(StatusEnum e) {
		float size = 40;
		switch (e) {
		case FIRST_STAGE:
		case SCANNING:
		case ANALYZE:
			size = 40f;
			break;
			
		case CORRECT:
		case NOT_CORRECT:
			size = 100;
			break;
		}
		return size;
	}
	
	/**
	 * Returns yellow while waiting or working, green for YES and red for NO.
	 */
	public int getTextMessageColor(StatusEnum e) {
		int color = Color.YELLOW;
		switch (e) {
		case FIRST_STAGE:
		case SCANNING:
		case ANALYZE:
			color = Color.YELLOW;
			break;
			
		case CORRECT:
			color = Color.GREEN;
			break;
			
		case NOT_CORRECT:
			color = Color.RED;
			break;
		}
		return color;
	}
	
	/**
	 * Returns null for FIRST_STAGE and ANALYZE, and for any sound that failed to load.
	 */
	public MediaPlayer getSound(StatusEnum e) {
		MediaPlayer sound = null;
		switch (e) {
		case SCANNING:
			sound = scanSound;
			break;
			
		case CORRECT:
			sound = correctSound;
			break;
			
		case NOT_CORRECT:
			sound = incorrectSound;
			break;
		}
		return sound;
	}
	
	/**
	 * These are the choices for the NOT_CORRECT question; each entry already carries its article.
	 */
	String[] animals = new String[] {
			"a giraffe",
			"a bear",
			"a crocodile",
			"a dog",
			"a duck",
			"an elephant",
			"a turtle",
			"a snake",
			"a cockroach",
			"a mosquito",
			"a hippopotamus",
			"a monkey",
			"a chicken"
	};
	
	/**
	 * Set once a result sound has been started; the ANALYZE branch clears it.
	 */
	public boolean alreadyPlaySound = false;
	
	ImageButton moreAppButton = null;
}
