/*
 * Counts app launches in a private preferences file and shows a three-button rating dialog once
 * both the launch and the day thresholds are met. app_launched raises the stored count, records
 * the first-launch time on its first call, and checks both limits on every call. The rate and
 * never buttons in showRateDialog set a flag that makes app_launched return at once from then on,
 * while later leaves everything as it was.
 */
package nu.pelvitix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating once the app has been launched LAUNCHES_UNTIL_PROMPT times and
 * DAYS_UNTIL_PROMPT days have passed since the first launch.
 */
public class AppRater {
	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;
	
	public static final String PREFS_NAME = "apprater";
	public static final String XML_DONT_SHOW_AGAIN = "dontshowagain";
	public static final String XML_LAUNCH_COUNT = "launch_count";
	public static final String XML_FIRST_LAUNCH = "date_firstlaunch";
	
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(XML_DONT_SHOW_AGAIN, false)) {
			return;
		}
		
		// A missing count reads as 0, so the first call stores 1. The count keeps rising after the
		// prompt, so any launch after a "later" answer prompts again.
		long launchCount = prefs.getLong(XML_LAUNCH_COUNT, 0) + 1;
		// -1 marks that no first launch has been recorded yet.
		long firstLaunch = prefs.getLong(XML_FIRST_LAUNCH, -1);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(XML_LAUNCH_COUNT, launchCount);
		if (firstLaunch == -1) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(XML_FIRST_LAUNCH, firstLaunch);
		}
		// commit writes synchronously, so the new count is stored before the dialog can show.
		editor.commit();
		
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}
	
	public static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.rate_title))
		.setMessage(context.getString(R.string.rate_message))
		.setPositiveButton(context.getString(R.string.rate_positive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(XML_DONT_SHOW_AGAIN, true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		})
		.setNeutralButton(context.getString(R.string.rate_later), null)
		.setNegativeButton(context.getString(R.string.rate_never), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(XML_DONT_SHOW_AGAIN, true).commit();
			}
		})
		.show();
	}
}
