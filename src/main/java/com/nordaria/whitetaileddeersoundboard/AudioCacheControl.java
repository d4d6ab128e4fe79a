package com.nordaria.whitetaileddeersoundboard;

/**
 * What a client may change in the audio cache, and the listener told of every item state change.
 */
public interface AudioCacheControl {
	/**
	 * Called with the URI and the new state after each state change, after the map's lock has been
	 * released.
	 */
	interface StatusListener {
		/**
		 * The filename is the item's URI, the key of the cache map.
		 */
		void onStatusChanged(String filename, CacheItem.CacheItemState state);
	}

	void updateProgress(String fromUri, int progress);

	void updateProgressWithState(String fromUri, int progress, CacheItem.CacheItemState state);

	void setItemDownloadedFlag(String fromUri, boolean downloaded);

	void setItemState(String fromUri, CacheItem.CacheItemState state);
}
