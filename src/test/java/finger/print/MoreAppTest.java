package finger.print;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import nu.pelvitix.app.DownloadMoreAppBackground;
import nu.pelvitix.app.MoreAppActivity;

/** The download runs against the parse-server that .ci/run starts (server/). */
@RunWith(RobolectricTestRunner.class)
public class MoreAppTest extends AppStart {
	/** A request to the backend with its master key, as server/config.json gives it. */
	static JSONObject rest(String method, String path, String body) throws Exception {
		// The path is relative to the directory the tests run in; serverURL, appId and masterKey
		// all come from that file.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), UTF_8));
		HttpURLConnection connection = (HttpURLConnection) new URL(config.getString("serverURL") + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", config.getString("appId"));
		connection.setRequestProperty("X-Parse-Master-Key", config.getString("masterKey"));
		// setDoOutput must be set before getOutputStream. Calls with a null body, such as GET and
		// DELETE, send nothing.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(body.getBytes(UTF_8));
		}
		// getInputStream throws on an error status, so any failed request fails the test.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), UTF_8));
	}
	
	static void clearRows() throws Exception {
		JSONArray rows = rest("GET", "/classes/Todo", null).getJSONArray("results");
		for (int i = 0; i < rows.length(); i++) {
			rest("DELETE", "/classes/Todo/" + rows.getJSONObject(i).getString("objectId"), null);
		}
	}
	
	/** Adds a row whose image is a small file that this test writes. */
	static String addRow(String language, int order, String packet) throws Exception {
		// A real 8x8 PNG is written to a temp file, and that file's URI becomes imgUrl, so the row
		// points at an image that exists.
		File image = File.createTempFile(packet, ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JSONObject row = new JSONObject().put("language", language).put("order", order)
				.put("app_packet", packet).put("imgUrl", image.toURI().toString());
		return rest("POST", "/classes/Todo", row.toString()).getString("objectId");
	}
	
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 50 ms, about 20 s in all. Each round first runs whatever work has
		// been posted to the main looper, then tests done.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("the download did not finish");
	}
	
	static SharedPreferences moreApp(Context context) {
		return context.getSharedPreferences("moreapp", Context.MODE_PRIVATE);
	}
	
	/** The app's own check that the list is complete: every entry done, with its image. */
	static boolean downloaded(Context context, int count) {
		DownloadMoreAppBackground.MoreAppClass list = new DownloadMoreAppBackground(context).getMoreApp();
		// getMoreApp gives null while any entry is incomplete, so a non-null list of count entries
		// means all of them are done.
		return list != null && list.size == count;
	}
	
	/** Opens the more-apps screen: its entries open these packages' store pages, in this order. */
	static void assertMoreAppsOpen(String... packets) {
		MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
		TableLayout table = more.findViewById(R.id.tableLayout);
		assertEquals(packets.length, table.getChildCount());
		for (int i = 0; i < packets.length; i++) {
			// Each click starts a store page, and its intent is taken off the queue before the
			// next click.
			table.getChildAt(i).performClick();
			assertEquals("market://details?id=" + packets[i], shadowOf(more).getNextStartedActivity().getDataString());
		}
	}
	
	/** Marks count entries complete, each with its packet, address and image. */
	static void complete(Context context, int count) throws Exception {
		// lastChecked is set to now, so the redownload check sees a check made today.
		SharedPreferences.Editor edit = moreApp(context).edit().putInt("app count", count).putLong("lastChecked", System.currentTimeMillis());
		for (int i = 0; i < count; i++) {
			edit.putString("packet" + i, "nu.pelvitix.app" + i).putString("imgUrl" + i, "file:///app" + i + ".png").putBoolean("isDone" + i, true);
			// 10-byte files count as present images; oneIncompleteEntryDropsTheWholeList shows
			// that 5 bytes do not.
			Files.write(new File(context.getFilesDir(), i + ".jpg").toPath(), new byte[10]);
		}
		edit.commit();
	}
	
	@Test
	public void downloadFeedsTheMoreAppsScreen() throws Exception {
		clearRows();
		addRow("en", 3, "finger.print");
		addRow("en", 2, "nu.pelvitix.two");
		addRow("en", 1, "nu.pelvitix.one");
		addRow("th", 9, "nu.pelvitix.thai");
		MainActivity main = launchIntoMain();
		await(() -> downloaded(main, 3));
		SharedPreferences pref = moreApp(main);
		// Entries are stored by order, highest first, and the th row is not stored, so there are
		// three entries rather than four.
		assertEquals("finger.print", pref.getString("packet0", ""));
		assertEquals("nu.pelvitix.two", pref.getString("packet1", ""));
		assertEquals("nu.pelvitix.one", pref.getString("packet2", ""));
		assertTrue(pref.getString("imgUrl2", "").startsWith("file:"));
		// A fresh download marks the list as new.
		assertTrue(pref.getBoolean("isNewMoreApp", false));
		assertTrue(new File(main.getFilesDir(), "2.jpg").length() > 5);
		// The screen lists only two of the three stored entries; finger.print, this app's own
		// package, is left out.
		assertMoreAppsOpen("nu.pelvitix.two", "nu.pelvitix.one");
	}
	
	@Test
	public void laterStartsFetchOnlyWhatIsMissingOrChanged() throws Exception {
		clearRows();
		String first = addRow("en", 2, "nu.pelvitix.two");
		addRow("en", 1, "nu.pelvitix.one");
		MainActivity main = launchIntoMain();
		await(() -> downloaded(main, 2));
		// The row stored as packet0 is renamed on the server after the first download.
		rest("PUT", "/classes/Todo/" + first, "{\"app_packet\":\"nu.pelvitix.changed\"}");
		
		Robolectric.buildActivity(MainActivity.class).setup();
		// A start on the same day with every image present fetches nothing: a second later the old
		// packet is still stored.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nu.pelvitix.two", moreApp(main).getString("packet0", ""));
		
		// Removing one image forces a new download, which picks up the renamed packet.
		assertTrue(new File(main.getFilesDir(), "1.jpg").delete());
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> downloaded(main, 2) && moreApp(main).getString("packet0", "").equals("nu.pelvitix.changed"));
	}
	
	@Test
	public void withoutADownloadTheBundledAppsShow() throws Exception {
		clearRows();
		launchIntoMain();
		// With the class empty, the screen falls back to these two bundled packages.
		assertMoreAppsOpen("nu.pelvitix.liedetector", "nu.pelvitix.moodscanner");
	}
	
	@Test
	public void withoutAStoreAppThePlayPageOpens() throws Exception {
		launchIntoMain();
		MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
		// From here on, an intent that no activity resolves cannot be started. Only the web page
		// intent is given a resolving activity, so the started intent must be that one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=nu.pelvitix.one"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = shadowOf(more.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
		shadowOf(more.getPackageManager()).addResolveInfoForIntent(browser, info);
		more.callDownloadPage("nu.pelvitix.one");
		assertEquals(browser.getDataString(), shadowOf(more).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void moreAppButtonClearsTheNewFlagAndOpensMoreApps() throws Exception {
		MainActivity main = launchIntoMain();
		// Both ids name the same view, so which one is picked does not matter here.
		View button = MoreAppActivity.getMoreAppButton(main, R.id.moreAppButton, R.id.moreAppButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertFalse(moreApp(main).getBoolean("isNewMoreApp", true));
		assertEquals("nu.pelvitix.app.MoreAppActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Entry 1 is read because entry 0 is the screen view sent when MainActivity started.
		String event = ShadowLog.getLogsForTag("Tracker").get(1).msg;
		assertTrue(event.contains("category=finger.print.MainActivity") && event.contains("action=Click More App"));
	}
	
	@Test
	public void moreAppButtonIsRedWhileSomethingIsNew() throws Exception {
		MainActivity main = launchIntoMain();
		View red = main.findViewById(R.id.statusTextView);
		View grey = main.findViewById(R.id.moreAppButton);
		// The second id's view is returned at this start and whenever isNewMoreApp is true; the
		// first id's view is returned once the flag is false.
		assertSame(red, MoreAppActivity.getMoreAppButton(main, R.id.moreAppButton, R.id.statusTextView));
		moreApp(main).edit().putBoolean("isNewMoreApp", false).commit();
		assertSame(grey, MoreAppActivity.getMoreAppButton(main, R.id.moreAppButton, R.id.statusTextView));
		moreApp(main).edit().putBoolean("isNewMoreApp", true).commit();
		assertSame(red, MoreAppActivity.getMoreAppButton(main, R.id.moreAppButton, R.id.statusTextView));
	}
	
	@Test
	public void oneIncompleteEntryDropsTheWholeList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadMoreAppBackground download = new DownloadMoreAppBackground(context);
		complete(context, 2);
		assertEquals(2, download.getMoreApp().size);
		// One entry marked not done drops the whole list.
		moreApp(context).edit().putBoolean("isDone1", false).commit();
		assertNull(download.getMoreApp());
		complete(context, 2);
		// An image address that is not a file: address drops it as well.
		moreApp(context).edit().putString("imgUrl0", "x").commit();
		assertNull(download.getMoreApp());
		complete(context, 2);
		// So does a 5-byte image, where complete wrote 10 bytes.
		Files.write(new File(context.getFilesDir(), "1.jpg").toPath(), new byte[5]);
		assertNull(download.getMoreApp());
	}
	
	@Test
	public void downloadIsNeededOnAnotherDayOrWithAnImageMissing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadMoreAppBackground download = new DownloadMoreAppBackground(context);
		// Nothing is stored yet, so a download is needed.
		assertTrue(download.isNeedReDownloadMoreApp());
		complete(context, 2);
		assertFalse(download.isNeedReDownloadMoreApp());
		// A last check 24 hours earlier, 86,400,000 ms back, makes a new download needed.
		moreApp(context).edit().putLong("lastChecked", System.currentTimeMillis() - 24 * 3600 * 1000).commit();
		assertTrue(download.isNeedReDownloadMoreApp());
		complete(context, 2);
		// complete restored the check time and images; removing one image makes a download needed
		// again.
		assertTrue(new File(context.getFilesDir(), "0.jpg").delete());
		assertTrue(download.isNeedReDownloadMoreApp());
	}
}
