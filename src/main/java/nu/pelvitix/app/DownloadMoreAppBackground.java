package nu.pelvitix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class DownloadMoreAppBackground {
	public Context context;
	/**
	 * Per-entry keys append the index to these prefixes, e.g. packet0, imgUrl0 and isDone0.
	 * lastChecked and isNewMoreApp are stored without a suffix.
	 */
	public static final String XML_PACKET = "packet";
	public static final String XML_IMG_URL = "imgUrl";
	public static final String XML_LOAD_IMG_DONE = "isDone";
	public static final String XML_LAST_CHECKED_SERVER = "lastChecked";
	public static final String XML_IS_NEW_MORE_APP = "isNewMoreApp";
	
	/**
	 * Result of getMoreApp: size equals objs.length, and each row sits at the index its files and
	 * keys use.
	 */
	public class MoreAppClass{
		public int size;
		public MoreAppRowClass[] objs;
		
		public MoreAppClass(int size, MoreAppRowClass[] objs) {
			this.size = size;
			this.objs = objs;
		}
	}
	
	public class MoreAppRowClass{
		public String packet;
		
		public MoreAppRowClass(String packet) {
			this.packet = packet;
		}
	}
	
	public DownloadMoreAppBackground(Context context) {
		this.context = context;
	}
	
	/**
	 * From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used instead.
	 * Any exception while checking or starting the task is caught and ignored.
	 */
	public void downloadMoreApp(){
		try{
			if (isNeedReDownloadMoreApp()) {
				RemoteDataTask task = new RemoteDataTask(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				else 
					task.execute((Void[]) null);
			}
		}catch(Exception e){
		}
	}

	/**
	 * Returns false only when all of these hold: a check time is stored, it falls on today's
	 * date, the count is positive, and every entry is done with an image
	 * over 5 bytes. In every other case it asks for a download.
	 */
	public boolean isNeedReDownloadMoreApp() {
		Date lastCheckedServerDate;
		boolean result = true;
		SharedPreferences pref = context.getSharedPreferences(
				"moreapp", Context.MODE_PRIVATE);
		long time = pref.getLong(XML_LAST_CHECKED_SERVER, -1);
		if (time > 0) {
			lastCheckedServerDate = new Date(time);
			Date date = new Date();
			// Compares local day of month, month and year, so a check at 23:59 followed by one at
			// 00:01 counts as a different day and forces a refetch.
			if (lastCheckedServerDate.getDate() == date.getDate() && lastCheckedServerDate.getMonth() == date.getMonth()
					&& lastCheckedServerDate.getYear() == date.getYear()) {
				int size = pref.getInt("app count", -1);
				if (size > 0) {
					boolean downloadDone;
					for (int i = 0; i < size; i++) {
						downloadDone = pref.getBoolean(XML_LOAD_IMG_DONE+i, false);
						if (!downloadDone)
							return result;

						// Files of 5 bytes or fewer count as not downloaded, the same threshold
						// getMoreApp uses.
						File f = new File(context.getFilesDir(), i+".jpg");
						if(!f.exists() || f.length()<=5) 
							return result;
					}
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null rather than a partial list when the count is missing or any entry lacks a done
	 * flag, has a package or URL of 5 characters or fewer, or has an image of 5 bytes or fewer.
	 * MoreAppActivity then falls back to bundled resources.
	 */
	public MoreAppClass getMoreApp() {
		MoreAppClass objs=null;
		SharedPreferences pref = context.getSharedPreferences(
				"moreapp", Context.MODE_PRIVATE);
		
		int size = pref.getInt("app count", -1);
		
		if (size > 0) {
			boolean downloadDone;
			MoreAppRowClass[] output = new MoreAppRowClass[size];
			
			for (int i = 0; i < size; i++) {
				downloadDone = pref.getBoolean(XML_LOAD_IMG_DONE+i, false);
				
				if (!downloadDone)
					return objs;
				
				String packet = pref.getString(XML_PACKET+i, "");
				if (packet.length()<=5) 
					return objs;
				
				String urlImage = pref.getString(XML_IMG_URL+i, "");
				if (urlImage.length()<=5)
					return objs;
				
				File f = new File(context.getFilesDir(), i+".jpg");
				if(!f.exists() || f.length()<=5) 
					return objs;
				
				output[i] = new MoreAppRowClass(packet);
			}
			
			objs = new MoreAppClass(size,output);
		}
		
		return objs;
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		Context context = null;
		int index = -1;

		public DownloadImageTask(Context context, int index) {
			this.context = context;
			this.index = index;
		}

		/**
		 * Returns null on any exception or OutOfMemoryError. onPostExecute then does nothing, the
		 * entry's done flag stays false, and the next isNeedReDownloadMoreApp call asks for a
		 * download again.
		 */
		protected Bitmap doInBackground(String... urls) {
			String imgUrl = urls[0];
			Bitmap image = null;
			try {
				InputStream in = new URL(imgUrl).openStream();
				image = BitmapFactory.decodeStream(in);
				in.close();
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			return image;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				try {
					// The bitmap is re-encoded as JPEG at quality 100 whatever the source format,
					// so the content matches the .jpg name.
					String imageName = index+".jpg";
					File file = new File(context.getFilesDir(), imageName);
					file.delete();
					file.createNewFile();
					FileOutputStream out = context.openFileOutput(imageName, Context.MODE_PRIVATE);
					result.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					// These keys are written only after the stream closes without throwing.
					// lastChecked is stamped here and nowhere else in this class, so a day with no
					// successful image download keeps isNeedReDownloadMoreApp returning true.
					context.getSharedPreferences(
							"moreapp", Context.MODE_PRIVATE)
							.edit()
							.putBoolean(XML_LOAD_IMG_DONE+index, true)
							.putLong(XML_LAST_CHECKED_SERVER,
									new Date().getTime()).commit();
				}catch(Exception e){
				}
			}
		}

	}

	/**
	 * Queries Parse on a background thread, then on the UI thread reconciles the rows with the
	 * stored entries and starts the image downloads.
	 */
	private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

		private List<ParseObject> todos;
		Context context = null;

		public RemoteDataTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Locate the class table named "Todo" in Parse
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"Todo");
			// Rows are filtered by the R.string.locale value and sorted by descending "order", so
			// index 0 holds the highest order value.
			query.whereEqualTo("language", context.getString(R.string.locale));
			query.orderByDescending("order");
			try {
				todos = query.find();
			} catch (ParseException e) {

			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Void result) {
			if (todos != null) {
				boolean reDownloadAll = false;
				SharedPreferences pref = context
						.getSharedPreferences("moreapp",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				// The -2 default can never equal a list size, so a first run with no stored count
				// forces a full download. For example, a stored count of 3 and a fetched list of 4
				// rewrites all four entries.
				if (pref.getInt("app count", -2) != todos.size()) {
					reDownloadAll = true;

					edit.putInt("app count", todos.size());
					edit.putBoolean(XML_IS_NEW_MORE_APP, true);
				}
				// When the list shrinks, entries past the new count keep their old keys and files,
				// but getMoreApp reads only up to "app count".
				for (int i = 0; i < todos.size(); i++) {
					ParseObject todo = todos.get(i);
					
					if (reDownloadAll) {
						edit.putString(XML_PACKET + i,
								todo.getString("app_packet"));
						edit.putString(XML_IMG_URL + i,
								todo.getString("imgUrl"));
						edit.putBoolean(XML_LOAD_IMG_DONE + i, false);
						edit.commit();

						DownloadImageTask task = new DownloadImageTask(context, i);
						 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							 task.executeOnExecutor(THREAD_POOL_EXECUTOR, todo.getString("imgUrl"));
						 else 
							 task.execute(todo.getString("imgUrl"));
					}else{
						// An entry is kept only if its image file is over 5 bytes and its stored
						// package, URL and done flag all match the server row. Otherwise it is
						// rewritten, flagged as new and downloaded again.
						File f = new File(context.getFilesDir(), i+".jpg");
						boolean pass = true;
						if(!f.exists() || f.length()<=5) {
							pass = false;
						}else{
							if (!pref.getString(XML_PACKET + i, "")
									.equals(todo.getString("app_packet"))
									|| !pref.getString(XML_IMG_URL + i, "").equals(
											todo.getString("imgUrl"))
									|| !pref.getBoolean(XML_LOAD_IMG_DONE+i, false))
								pass = false;
						 }
						
						if (!pass) {
							edit.putString(XML_PACKET + i,todo.getString("app_packet"));
							edit.putString(XML_IMG_URL + i,todo.getString("imgUrl"));
							edit.putBoolean(XML_LOAD_IMG_DONE + i, false);
							// Setting isNewMoreApp makes getMoreAppButton show the red button
							// until the user next opens the list.
							edit.putBoolean(XML_IS_NEW_MORE_APP, true);
							edit.commit();

							DownloadImageTask task = new DownloadImageTask(context, i);
							 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								 task.executeOnExecutor(THREAD_POOL_EXECUTOR, todo.getString("imgUrl"));
							 else 
								 task.execute(todo.getString("imgUrl"));
							}
					}
				}
			} 
		}
		}
	}
