/*
 * Builds AdMob ad requests and attaches banner and interstitial ads, catching and ignoring any
 * exception or error raised while creating or loading them. getAdRequest supplies the shared
 * request and marks the emulator and a fixed set of hashed device IDs as test devices. showAdView
 * puts a smart banner into a layout the caller gives and starts loading it. prepareInterstitialAd
 * starts loading an interstitial and hands it back for the caller to show later.
 */
package nu.pelvitix.app;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsUtils {
	public static AdRequest getAdRequest() {
		// Create an ad request. The listed hashed device IDs receive test ads.
		return new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("3293FD2EF76B620BF932ED9DA93E9770")
				.addTestDevice("622DE99758D641B325E2CF041E1E388A")
				.addTestDevice("F65DD3E16B540C47D3D277F4D02F7A5C")
				.addTestDevice("ACCF62E237E91D374B853CB4B4FA3F3B")
				.addTestDevice("E9F6B0CAD1C45334ECB803A78797F4AC")
				.addTestDevice("0B87B21DB9AE75856358D8EE1922C751")
				.addTestDevice("E7778C1223993F0CB212FC0C214F476F")
				.addTestDevice("E1C8A94350FA64AEEC832C9211905DBE")
				.addTestDevice("13496349DB878B550FB48398919F3A32")
				.addTestDevice("BBC45647142A5A7F23AB751D290A2ADB")
				.addTestDevice("9A957AEFE6650845A722434037AC119C")
				.build();
	}

	/**
	 * The view is added to the layout before loadAd is called, so if a later step throws, the
	 * empty banner stays in the layout.
	 */
	public static void showAdView(AdRequest adRequest, Context context,String adUnitId,LinearLayout layout) {
		try {
			AdView adView = new AdView(context);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(adUnitId);
			layout.addView(adView);
			adView.loadAd(adRequest);
		} catch (Exception e) {
		} catch (Error e) {
		}

	}

	/**
	 * Returns null if construction or loading throws, so callers must check for null. loadAd is
	 * asynchronous, so a non-null result may not have finished loading yet.
	 */
	public static InterstitialAd prepareInterstitialAd(Context context,String adUnitId) {
		InterstitialAd interstitial = null;
		try {
			interstitial = new InterstitialAd(context);
			interstitial.setAdUnitId(adUnitId);
			interstitial.loadAd(AdsUtils.getAdRequest());
		} catch (Exception e) {
			interstitial = null;
		} catch (Error e) {
			interstitial = null;
		}
		return interstitial;
	}
}
