package com.nordaria.whitetaileddeersoundboard;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named FILENAME into a new map, registers it with AudioCacheService under
 * that name and answers LOADED; FILE_NOT_FOUND for a missing file or one marked not found, ERROR
 * for one it cannot read. Every answer echoes MERGE_AND_DELETE from the start intent.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
		String action;
		try {
			AudioCacheMap cache = read(this, filename);
			if (cache != null) {
				// The map is registered before LOADED goes out, so a receiver of LOADED can find
				// it by name through AudioCacheService.getCache.
				AudioCacheService.registerCache(filename, cache);
				action = "com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.LOADED";
			} else {
				action = "com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
		} catch (IOException e) {
			// A malformed line or an unknown state also ends here, because AudioCacheMap.read
			// throws IOException for both.
			action = "com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(action, intent));
	}

	/**
	 * The saved map of that name, or null when the file is missing or marked not found.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// A name marked not found is skipped even when its file exists again.
		if (AudioCacheService.isMarkedNotFound(context, filename) || !context.getFileStreamPath(filename).exists()) {
			return null;
		}
		// A file with more lines than the default size evicts the eldest items while it is read,
		// and their files are deleted with no listener told.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			cache.read(in);
		}
		return cache;
	}
}
