package com.nordaria.whitetaileddeersoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file other than the service's current one: KEY is set
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the saved file,
 * else a new map), which is then saved. It answers SAVED, or ERROR, with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * This differs from AudioCacheSaver's 2.
	 */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it goes to the foreground at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.KEY");
		String path = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.PATH");
		String action = "com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.ERROR";
		// A missing or empty file name, or a missing key or path, answers ERROR without reading or
		// writing any file.
		if (filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				// A registered map is changed in place.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					cache = AudioCacheLoader.read(this, filename);
				}
				if (cache == null) {
					// This new map is not registered; it exists only to be written.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				// The path is set before the flag and the state, so isCached is true once the
				// state reads DOWNLOADED.
				cache.setPath(key, path);
				cache.setDownloaded(key, true);
				cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, cache);
				action = "com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(action, intent));
	}
}
