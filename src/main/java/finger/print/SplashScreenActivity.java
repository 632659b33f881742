/*
 * Shows a splash screen, then opens MainActivity, with an interstitial ad first on every launch
 * after the first. A launch counter in the settings preferences picks the path: the first launch
 * waits 1.5 s and goes straight on. On later launches the ad listener sets isAdLoaded or
 * isAdLoadFail, and a handler poll every 300 ms acts on those flags until WAIT_TIME runs out;
 * closing the ad opens MainActivity.
 */
package finger.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import nu.pelvitix.app.AdsUtils;

public class SplashScreenActivity extends Activity {

	public final int WAIT_TIME = 6000;
	public final int SHOW_AD_AFTER_OPEN_APP_COUNT = 1;
	
	InterstitialAd interstitial = null;
	/**
	 * Stays Long.MAX_VALUE until onCreate sets it from uptimeMillis, the same clock the poll
	 * compares against.
	 */
	long startTime = Long.MAX_VALUE;
	
	boolean isAdLoaded = false;
	boolean isAdLoadFail = false;
	
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_screen);
		
		final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		startTime = SystemClock.uptimeMillis();
		int count = sharedPreferences.getInt("count", 0);
		// The counter stops at SHOW_AD_AFTER_OPEN_APP_COUNT, so with the value 1 only the first
		// launch skips the ad.
		if (count < SHOW_AD_AFTER_OPEN_APP_COUNT) {
			sharedPreferences.edit().putInt("count", count + 1).apply();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
					finish();
				}
			}, 1500);
		}
		else {
			interstitial = AdsUtils.prepareInterstitialAd(this, MainActivity.AD_UNIT_ID2);

			// Poll until the ad is loaded, fails, or the wait time runs out
			handler.post(new Runnable() {
				public void run() {
					if (isAdLoaded) {
						if(interstitial != null) {
							if (interstitial.isLoaded()) {
								// Keeps the splash up for at least one second: an ad loaded at 400
								// ms is shown 600 ms later.
								long diffTime = (SystemClock.uptimeMillis() - startTime);
								if (diffTime < 1000) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											interstitial.show();
										}
									}, (1000 - diffTime));
								}
								else {
									interstitial.show();
								}
							}
						}
					}
					else if (isAdLoadFail) {
						startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
						finish();
					}
					else if (SystemClock.uptimeMillis() - startTime < WAIT_TIME) {
						handler.postDelayed(this, 300);
					}
					else {
						startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
						finish();
					}
				}
			});
			
			// Without an interstitial the poll above runs out the wait time and opens MainActivity.
			if (interstitial != null) interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
					finish();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					isAdLoadFail = true;
				}

				@Override
				public void onAdLoaded() {
					isAdLoaded = true;
				}
			});
		}
	}
}
