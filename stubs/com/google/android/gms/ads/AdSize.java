// Stand-in for the Google Mobile Ads SDK, which is not served here: the banner sizes the app uses.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the SDK's smart banner size.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
