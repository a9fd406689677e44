/*
 * Drives chunked file uploads to a server for the rows of the uploads table. Each start command
 * goes through handleCommand, which prunes old rows and launches an UploadTask unless one is still
 * running. For each row in 20_ready, 10_inprogress or 30_error_delay, the task asks the server
 * what to send next and posts that byte range of the file, writing status and percentage back
 * through the content resolver after each response. Failures go through Upload.error, whose
 * per-uuid counts live in a static map shared by every pass. The task broadcasts completion only
 * when no pending row is left, and the service stops itself either way.
 */
package com.ralbelor.shruti.upload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.db.UploadStatusProvider;
import com.ralbelor.shruti.helper.CaseFileHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.NetworkUtil;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * Upload files to the server.
 *
 * The uploads are done by an AsyncTask (UploadTask).
 */
public class UploadService extends Service {
	public static final String UPDATE_HOME = "update_home";

	private final IBinder binder = new LocalBinder();
	private UploadTask uploadTask;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Any exception here is only printed, so broadcaster can stay null; onPostExecute checks
		// for that before sending.
		try {
			broadcaster = LocalBroadcastManager.getInstance(this);

			// UploadReceiver starts this service with startForegroundService from O on, and
			// Android requires startForeground soon after, so it is called here at creation rather
			// than when the upload begins.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundNotification();
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the service in the foreground with an ongoing notification, as needed from Android O on.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void startForegroundNotification() {
		String CHANNEL_ID = this.getPackageName();
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Upload service", NotificationManager.IMPORTANCE_NONE);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(notificationChannel);

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setOngoing(true)
				.setSmallIcon(R.drawable.icon_noti)
				.setContentTitle("Uploading...")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		// The id 2 names this ongoing notification for the lifetime of the foreground service.
		startForeground(2, notification);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	/**
	 * START_STICKY lets the system recreate the service after it is killed; handleCommand never
	 * reads the intent, so the null intent of such a restart does no harm.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_STICKY;
	}

	/**
	 * Starts the UploadTask
	 *
	 * @param intent
	 */
	@SuppressLint("NewApi")
	private void handleCommand(Intent intent) {
		// Pruning runs on every start, even when the start is then ignored because a task is
		// already running.
		UploadStatusProvider.removeOldUploads(this);

		// A start that arrives while a task runs does nothing; rows added meanwhile are found by
		// that task's next getUploads pass.
		if (ActivityUtil.isTaskRunning(uploadTask)) {
			/* already uploading; ignore notification */
		} else {
			uploadTask = new UploadTask(getApplicationContext());
			// From Honeycomb on, plain execute() uses the serial executor; the thread pool keeps
			// this task from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				uploadTask.execute();
			else
				uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		UploadService getService() {
			return UploadService.this;
		}
	}

	/**
	 * An upload moves to 40_error_stop once the errors counted for the same upload (by uuid) exceed
	 * this, i.e. on the 11th recorded error.
	 */
	private static final int ERRORS_BEFORE_STOP = 10;

	/** The errors of each upload past 20_ready, by uuid: each pass and run builds its Upload anew. */
	private static final Map<String, Integer> errorCounts = new HashMap<>();

	/**
	 * Snapshot of one uploads row; uri addresses the row by its _id, so update and error write
	 * back to that row only.
	 */
	private static class Upload {
		public Uri uri;
		public String status;
		public int size;
		public String uuid;
		public int percentage;
		public String message; /* last error */
		public int errorCount;

		public Upload(Uri uri, String status, String uuid, int percentage, int size) {
			this.uri = uri;
			this.uuid = uuid;
			this.status = status;
			this.percentage = percentage;
			this.size = size;
			this.message = null;
		}

		/**
		 * upload() sets message to "" before each attempt, so a successful response writes an
		 * empty message over the last error text.
		 */
		public void update(ContentResolver resolver) {
			ContentValues v = new ContentValues();

			v.put("upload_status", status);
			v.put("upload_percentage", percentage);
			if (status.equals("50_finished"))
				v.put("upload_end_time", System.currentTimeMillis() / 1000);
			if (message != null)
				v.put("message", message);
			resolver.update(uri, v, null, null);
		}

		public void error(Context ctx, Throwable t, boolean cancelledByAdmin) {
			// The count is the stored value plus one: a uuid with 10 stored errors that fails in
			// 10_inprogress gets 11, which exceeds ERRORS_BEFORE_STOP and yields 40_error_stop;
			// with 3 stored it gets 4 and 30_error_delay.
			errorCount = (errorCounts.containsKey(uuid) ? errorCounts.get(uuid) : 0) + 1;
			message = t.toString();
			// A row still in 20_ready is not counted. upload() resets the status to 20_ready
			// before throwing on a malformed chunk reply, so those failures never approach
			// 40_error_stop and the next pass starts over with the size POST.
			if (!"20_ready".equals(status)) {
				errorCounts.put(uuid, errorCount);
				if (errorCount > ERRORS_BEFORE_STOP) {
					status = "40_error_stop";
				} else if (!status.equals("40_error_stop")) {
					status = "30_error_delay";
				}
			}
			// Only upload_status is written here; the text put in message is not stored by this
			// call.
			ContentValues v = new ContentValues();
			v.put("upload_status", status);
			ctx.getContentResolver().update(uri, v, null, null);
		}
	}

	/**
	 * This AsyncTask only runs on a background task. Android requires all UI tasks need to be
	 * run on the main UI thread.
	 */
	class UploadTask extends AsyncTask<Void, Void, Boolean> {

		private Context ctx;

		public UploadTask(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Returns the first pending row in DEFAULT_SORT_ORDER, or null when none matches or the
		 * query yields no cursor.
		 */
		private Upload nextUpload() {
			String[] columns = { "_id", "upload_status", "uuid", "upload_percentage", "size" };

			Cursor c = ctx.getContentResolver().query(ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
				columns, "upload_status = ? OR upload_status = ? OR upload_status = ?",
				new String[] { "20_ready", "10_inprogress", "30_error_delay" },
				ClickDBHelper.UploadsSQLFormat.DEFAULT_SORT_ORDER
			);

			Upload result = null;
			if (c != null && c.moveToFirst()) {
				Uri uri = Uri.withAppendedPath(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, c.getString(0));
				result = new Upload(uri, c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
			}
			if (c != null)
				c.close();
			return result;
		}

		/**
		 * Same query as nextUpload but collects every matching row; the list is empty when the
		 * cursor is null.
		 */
		private List<Upload> getUploads() {
			List<Upload> uploads = new ArrayList<>();
			String[] columns = { "_id", "upload_status", "uuid", "upload_percentage", "size" };

			ContentResolver resolver = ctx.getContentResolver();
			Cursor cursor = resolver.query(
				ClickDBHelper.UploadsSQLFormat.CONTENT_URI, columns,
				"upload_status = ? OR upload_status = ? OR upload_status = ?",
				new String[]{"20_ready", "10_inprogress", "30_error_delay"},
				ClickDBHelper.UploadsSQLFormat.DEFAULT_SORT_ORDER
			);

			if (cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						Uri uri = Uri.withAppendedPath(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, cursor.getString(0));
						Upload upload = new Upload(uri, cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
						uploads.add(upload);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}

			return uploads;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<Upload> uploads = getUploads();
			// At most three passes, each re-reading the table, so rows that finished drop out and
			// rows left in 30_error_delay are retried; an empty list ends the loop early.
			for (int i=0; !uploads.isEmpty() && i < 3; ++i,uploads=getUploads()) {
				for (Upload upload : uploads) {
					upload(upload);
				}
			}

			// Success means no row is left pending; a row still in 30_error_delay after the third
			// pass makes the result false.
			Upload upload = nextUpload();

			boolean result = false;

			if (upload == null)
				result = true;

			return result;
		}

		private void upload(Upload upload) {
			String baseUrl = ActivityUtil.getCustomerUrl(ctx, R.string.config_uploadPath);
			if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://"))
				baseUrl = "https://" + baseUrl;

			try {
				HttpClient httpClient = NetworkUtil.httpClient(ctx);
				upload.message = "";
				HttpUriRequest request;

				// A new upload announces its size and device key with POST; any other pending row
				// only sends GET to ask the server where to resume.
				if (upload.status.equals("20_ready")) {
					/* send post request to fetch the url slash chunk slash and chunk size */
					JSONObject root = new JSONObject();
					root.put("size", upload.size);
					root.put("key",
							 ActivityUtil.getDeviceId(ctx, ActivityUtil
									 .getCustomerId(ctx)));
					HttpPost httppost = new HttpPost(baseUrl + upload.uuid);
					request = httppost;
					ByteArrayEntity entity = new ByteArrayEntity(root.toString().getBytes());
					entity.setContentType("application/json");
					httppost.setEntity(entity);
				}
				else {
					request = new HttpGet(baseUrl + upload.uuid);
				}

				// Each turn sends one request, stores the reply's effect on the row and chooses
				// the next request; the loop also ends when connectivity drops, leaving
				// 10_inprogress so a later pass resumes with GET.
				do {
					HttpResponse resp = httpClient.execute(request);

					/* read response */
					InputStream in = resp.getEntity().getContent();
					// The body is read in full before parsing; new String decodes it with the
					// platform default charset.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[4096];
					int n;
					while ((n = in.read(readBuffer)) != -1) {
						buffer.write(readBuffer, 0, n);
					}
					in.close();

					String raw = new String(buffer.toByteArray());

					JSONObject root = new JSONObject(raw);
					Log.d("AAA",raw);
					String status = root.optString("status");

					if ("pending".equalsIgnoreCase(status)) { /* upload next chunk */
						if (root.has("chunk")) {
							upload.status = "10_inprogress";
							upload.percentage = root.getInt("percent");
							String chunk = root.getString("chunk");
							int start = root.getInt("start");
							// optInt returns 0 when end is absent, which the next check turns into
							// an error.
							int end = root.optInt("end");

							if (end <= 0) {
								upload.status = "20_ready";
								Crashlytics.log("end <= 0");
								throw new RuntimeException("unknown the status: " + raw);
							}

							// With size 1000, start 0 and end 400 pass and 400 bytes are sent; end
							// 1200 or end equal to start is rejected.
							if (start < 0 || end <= start || end > upload.size) {
								upload.status = "20_ready";
								Crashlytics.log("chunk range out of bounds");
								throw new RuntimeException("unknown the status: " + raw);
							}

							HttpPost httppost = new HttpPost(baseUrl + upload.uuid + "/" + chunk);
							request = httppost;

							InputStream fileIn = CaseFileHelper.getInstance().getInputStream(
								upload.uri);
							/* skip to the start of the chunk */
							int remaining = start;
							// skip may move fewer bytes than asked, so it repeats until the stream
							// sits at start.
							while (remaining > 0)
							{
								long skipped = fileIn.skip(remaining);
								remaining -= skipped;
							}
							byte[] chunkData = new byte[end - start];
							// readFully fills exactly end - start bytes or throws when the file
							// ends first, which lands in the catch below.
							new DataInputStream(fileIn).readFully(chunkData);
							ByteArrayEntity entity = new ByteArrayEntity(chunkData);
							entity.setContentType("application/octet-stream");
							httppost.setEntity(entity);
							fileIn.close();
						} else {
							upload.status = "20_ready";
							Crashlytics.log("status is pending but has not chunk field");
							throw new RuntimeException("unknown the status: " + raw);
						}
					} else if ("finished".equalsIgnoreCase(status)) {
						upload.status = "50_finished";
						upload.percentage = 100;
						// A null request ends the loop for this upload.
						request = null;
					} else if ("corrupt".equalsIgnoreCase(status)) {
						/* TODO: delete file, send error message */
						upload.status = "20_ready";
						// Resetting to 20_ready makes the next pass begin again with the size
						// POST.
						request = null;
					} else {
						throw new RuntimeException("unknown the status: " + raw);
					}

					// The row is saved after every reply, so percentage and status survive an
					// interrupted loop.
					upload.update(ctx.getContentResolver());
				} while (request != null && NetworkUtil.hasNetConnectivity(ctx));
			} catch (Exception e) {
				// Any failure ends this upload for the current pass; the other rows in the list
				// still run.
				Crashlytics.logException(e);
				upload.error(ctx, e, false);
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread after doInBackground returns.
			UploadStatusProvider.removeOldUploads(ctx);

			// ALL_UPLOADS_COMPLETED makes UploadReceiver cancel its retry alarm; UPDATE_HOME
			// serves as both the local action and the extra key.
			if (success) {
				Intent intent = new Intent(ctx, UploadReceiver.class);
				intent.setAction(ActivityUtil.INTENT_ACTION_ALL_UPLOADS_COMPLETED);
				ctx.sendBroadcast(intent);

				Intent homeIntent = new Intent(UPDATE_HOME);
				homeIntent.putExtra(UPDATE_HOME, success);
				if ( broadcaster != null )
					broadcaster.sendBroadcast(homeIntent);
			}

			// The service stops even when rows remain pending; they wait for the next start of the
			// service.
			UploadService.this.stopSelf();
		}
	}
}
