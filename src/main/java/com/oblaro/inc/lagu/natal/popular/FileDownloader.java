package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file per intent over HTTP, one after another, and broadcasts how each download
 * goes: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR. The file is written
 * under a temporary name and renamed when complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.oblaro.inc.lagu.natal.popular.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.oblaro.inc.lagu.natal.popular.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.oblaro.inc.lagu.natal.popular.extra.TO_PATH";
	/** Sent as the request's Accept header. */
	public static final String EXTRA_ACCEPT_HEADER = "com.oblaro.inc.lagu.natal.popular.extra.ACCEPT_HEADER";
	/** Echoed back in DOWNLOADED, so the caller knows whether to play the file. */
	public static final String EXTRA_AUTOPLAY = "com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY";
	/** When false, an existing file at TO_PATH is taken as the download and not fetched again. */
	public static final String EXTRA_OVERWRITE = "com.oblaro.inc.lagu.natal.popular.extra.OVERWRITE";
	/** Content types (without parameters) that end the download with ERROR, e.g. an HTML error page. */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.oblaro.inc.lagu.natal.popular.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE";

	public static final String BROADCAST_DOWNLOADING = "com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.ERROR";

	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * The uri being downloaded, and whether a cancel for it has come. Written on the main thread by
	 * onStartCommand and on the worker thread by onHandleIntent.
	 */
	private volatile String currentUri;
	private volatile boolean cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A cancel is handled here, as it arrives, because onHandleIntent is busy with the download it stops. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null && uri.equals(currentUri)) {
				cancelRequested = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		if (uri == null || toPath == null) {
			broadcast(BROADCAST_ERROR, uri, null, null);
			return;
		}
		File target = new File(toPath);
		if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastDownloaded(intent, uri, toPath);
			return;
		}
		cancelRequested = false;
		currentUri = uri;
		try {
			broadcast(BROADCAST_DOWNLOADING, uri, toPath, null);
			if (download(uri, target, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				broadcastDownloaded(intent, uri, toPath);
			} else {
				broadcast(BROADCAST_CANCELLED, uri, null, null);
			}
		} catch (IOException e) {
			if (cancelRequested) {
				broadcast(BROADCAST_CANCELLED, uri, null, null);
			} else {
				broadcast(BROADCAST_ERROR, uri, null, e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} finally {
			currentUri = null;
		}
	}

	/**
	 * Fetches uri into target, stopping early when a cancel comes. Nothing is left at target
	 * unless the whole file came.
	 *
	 * @return true when the file was downloaded, false when the download was cancelled
	 * @throws IOException when the download failed or the answer is not acceptable
	 */
	private boolean download(String uri, File target, String accept, ArrayList<String> unacceptableTypes) throws IOException {
		File partial = new File(target.getPath() + ".part");
		URLConnection opened = new URL(uri).openConnection();
		if (!(opened instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP uri: " + uri);
		}
		HttpURLConnection connection = (HttpURLConnection) opened;
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableTypes != null) {
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableTypes.contains(type)) {
					throw new IOException("Unacceptable content type " + type + " for " + uri);
				}
			}
			long expected = connection.getContentLength();
			long received = 0;
			// The system makes the app's own folder on shared storage, which holds the cache
			// directory; newer Android versions don't let the app make it itself.
			getExternalCacheDir();
			File folder = target.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partial);
				try {
					byte[] buffer = new byte[8192];
					for (int n; !cancelRequested && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						received += n;
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelRequested) {
				return false;
			}
			if (expected >= 0 && received != expected) {
				throw new IOException("Received " + received + " of " + expected + " bytes for " + uri);
			}
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			return true;
		} finally {
			partial.delete();
			connection.disconnect();
		}
	}

	private void broadcastDownloaded(Intent request, String uri, String toPath) {
		Intent intent = new Intent(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		sendBroadcast(intent);
	}

	private void broadcast(String action, String uri, String toPath, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		if (toPath != null) {
			intent.putExtra(EXTRA_TO_PATH, toPath);
		}
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(intent);
	}
}
