/*
 * Shows a table of promo images for other apps and opens an app's store page when its image is
 * tapped. onCreate prefers the cached entries from DownloadMoreAppBackground.getMoreApp, decoding
 * <index>.jpg from the files dir. When the cache is incomplete it falls back to the bundled
 * packetAppArray and imgResAppArray resources. In both paths the app's own package is skipped.
 * getMoreAppButton, called from another activity, shows a red or grey entry button according to
 * the isNewMoreApp flag and clears that flag on click.
 */
package nu.pelvitix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

public class MoreAppActivity extends Activity {
	/**
	 * Holds the bitmaps decoded from cached files in onCreate and is emptied in onPause; bitmaps
	 * decoded from bundled resources are not added.
	 */
	ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moreapp_offline);

		DownloadMoreAppBackground.MoreAppClass moreAppObj = new DownloadMoreAppBackground(this).getMoreApp();
		TableLayout table = findViewById(R.id.tableLayout);
		Bitmap b;
		String my_packet_name = getApplicationContext().getPackageName();
		if (moreAppObj != null) {
			for (int i = 0; i < moreAppObj.size; i++) {
				if(!moreAppObj.objs[i].packet.equals(my_packet_name)){
					// The cache index i names the file, so skipping this app's own row does not
					// shift the later images.
					b = BitmapUtil.decodeBitmapFile(getFilesDir() + File.separator+i+".jpg");
					if(b!=null){
						bitmapList.add(b);
						ImageView imageView = getMoreAppImageView(b,moreAppObj.objs[i].packet);
						table.addView(imageView);
					}
				}
			}
		} else {
			String[] packets = getResources().getStringArray(R.array.packetAppArray);
			TypedArray imgs = getResources().obtainTypedArray(R.array.imgResAppArray);
			
			int imgID;
			for(int i=0;i<packets.length;i++){
				if(!packets[i].equals(my_packet_name)){
					// A missing resource at index i yields -1 and the entry is skipped; the two
					// arrays are matched by position.
					imgID = imgs.getResourceId(i, -1);
					if (imgID != -1) {
						b = BitmapUtil.decodeBitmap(getResources(), imgID);
						if(b!=null){
							ImageView imageView = getMoreAppImageView(b, packets[i]);
							table.addView(imageView);
						}
					}	
				}
			}
			// Recycling returns the TypedArray for reuse, so it must not be read after this line.
			imgs.recycle();
		}
	}
	
	public ImageView getMoreAppImageView(Bitmap b,final String packet){
		// Create a ImageView to add to the table
		ImageView imageView= new ImageView(this);
		imageView.setImageBitmap(b);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setAdjustViewBounds(true);
		
		imageView.setOnClickListener(new View.OnClickListener() {               
             @Override
             public void onClick(View v) {
            	 callDownloadPage(packet);
             }
		});
		
		return imageView;
	}
	
	public void callDownloadPage(String packet) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ packet)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packet)));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		for (Bitmap bitmap : bitmapList) {
		}
		bitmapList.clear();
		System.gc();
	}
	
	/**
	 * isNewMoreApp defaults to true, so the red button shows until the first click. The chosen id
	 * must exist in the activity's current layout, because a null from findViewById would make
	 * setVisibility throw.
	 */
	public static View getMoreAppButton(final Activity activity,int moreAppGreyButtonId,int moreAppRedButtonId) {
		final SharedPreferences pref = activity
				.getSharedPreferences("moreapp",
						Context.MODE_PRIVATE);
		final View button;
		if(pref.getBoolean(DownloadMoreAppBackground.XML_IS_NEW_MORE_APP, true))
			button = activity.findViewById(moreAppRedButtonId);
		else 
			button = activity.findViewById(moreAppGreyButtonId);
		
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity's Application must extend LibApplication, or this cast throws
				// ClassCastException.
				Tracker t = ((LibApplication) activity.getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(activity.getClass().getName())
						.setAction("Click More App")
						.build());
				// Clearing the flag makes later getMoreAppButton calls show the grey button until
				// RemoteDataTask finds a new or changed entry.
				pref.edit().putBoolean(DownloadMoreAppBackground.XML_IS_NEW_MORE_APP, false).commit();

				Intent intent = new Intent(activity, MoreAppActivity.class);
				activity.startActivity(intent);
			}
		});
		return button;
	}
}
