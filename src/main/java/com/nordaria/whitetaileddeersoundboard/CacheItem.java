package com.nordaria.whitetaileddeersoundboard;

/**
 * One entry of an AudioCacheMap. The map changes it; clients read it through the getters.
 */
public class CacheItem {
	public enum CacheItemState {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Empty means no file. isCached and eviction both test for a length of 0.
	 */
	String path = "";
	boolean downloaded;
	CacheItemState state = CacheItemState.READY;
	/**
	 * Kept only in memory: write and read leave it out.
	 */
	int progress;

	/**
	 * A new item with no path, not downloaded, in state READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public String getPath() {
		return path;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public CacheItemState getState() {
		return state;
	}

	public int getProgress() {
		return progress;
	}
}
