/*
 * Fetches one HTTP URI per start intent into a target file. The body is written to the ".part"
 * path that AudioCacheMap.tempPath derives, and it is renamed onto the target only after the whole
 * body has arrived, so a half-fetched file never sits at the target path. Each step is reported by
 * send as a local broadcast built by answer. The volatile destroyed flag is set by onDestroy and
 * polled by the worker thread between reads, which gives a way to cancel a running download.
 */
package com.nordaria.whitetaileddeersoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * start intent's extras, so AudioCacheService can tell which download and which cache file it
 * belongs to.
 */
public class FileDownloader extends IntentService {
	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
	 * the IntentService worker thread.
	 */
	private volatile boolean destroyed;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH");
		File toFile = new File(toPath);
		// Without OVERWRITE an existing file is kept as it is and reported downloaded.
		if (!intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.OVERWRITE", false) && toFile.exists()) {
			send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADED", intent));
			return;
		}
		send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADING", intent));
		// The temporary file sits beside the target, so the later renameTo stays within one
		// folder.
		File tempFile = new File(AudioCacheMap.tempPath(toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request. Any status but 200 ends in ERROR, for example a
			// message that starts "HTTP 404".
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nordaria.whitetaileddeersoundboard.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, with its parameters cut off and lower-cased, so
			// "text/html; charset=utf-8" is checked as "text/html". Entries in the list must
			// therefore be lower case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				sendError(intent, "Unacceptable type " + type + ": " + fromUri);
				return;
			}
			// -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			toFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) >= 0) {
					// Checked once per chunk, so a cancel takes effect at the next read. The
					// partial temporary file is removed.
					if (destroyed) {
						tempFile.delete();
						send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.CANCELLED", intent));
						return;
					}
					out.write(buffer, 0, read);
					done += read;
					// Progress goes out at most five times a second, and once more at the end.
					if (System.currentTimeMillis() - lastProgress >= 200) {
						lastProgress = System.currentTimeMillis();
						sendProgress(intent, done, total);
					}
				}
			}
			// Sent after the streams are closed, so done holds the full byte count even when the
			// last chunk fell inside the 200 ms window.
			sendProgress(intent, done, total);
			// A failed rename is thrown so that the catch below deletes the temporary file and
			// reports ERROR.
			if (!tempFile.renameTo(toFile)) {
				throw new IOException("Unable to move " + tempFile + " to " + toFile);
			}
			send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADED", intent));
		} catch (IOException e) {
			tempFile.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendError(Intent startIntent, String message) {
		send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.ERROR", startIntent)
				.putExtra("com.nordaria.whitetaileddeersoundboard.extra.ERROR_MESSAGE", message));
	}

	private void sendProgress(Intent startIntent, long progressBytes, long totalBytes) {
		send(answer("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.PROGRESS", startIntent)
				.putExtra("com.nordaria.whitetaileddeersoundboard.extra.PROGRESS_BYTES", progressBytes)
				.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TOTAL_BYTES", totalBytes));
	}

	/**
	 * A helper service's answer to its start intent: the action, carrying every extra of the start
	 * intent. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater answer the same way.
	 */
	static Intent answer(String action, Intent startIntent) {
		Intent intent = new Intent(action);
		// A receiver's filter must list CATEGORY_DEFAULT to match, because every category an
		// intent carries has to appear in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers may add further extras, such as ERROR_MESSAGE or the byte counts, on top of the
		// copied ones.
		return intent.putExtras(startIntent);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
