package com.nordaria.whitetaileddeersoundboard;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * and answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * This differs from AudioCacheUpdater's 3.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it goes to the foreground at once.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	/**
	 * The quiet notification that AudioCacheSaver and AudioCacheUpdater show while they run.
	 */
	static Notification foregroundNotification(Context context) {
		// The audio_cache channel must exist first; the test shows it is there once the service
		// has started.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
		// Only a map that AudioCacheService has registered under this name is saved; with no such
		// map the answer is ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				action = "com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(action, intent));
	}

	/**
	 * Writes the map to the app's file of that name, where AudioCacheLoader.read finds it.
	 */
	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces the file's contents rather than appending, so each save writes the
		// whole map.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			cache.write(out);
		}
	}
}
