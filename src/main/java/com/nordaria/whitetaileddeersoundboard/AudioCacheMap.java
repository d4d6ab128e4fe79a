package com.nordaria.whitetaileddeersoundboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: URI to CacheItem, least recently used first out once it holds more than its
 * size. Every access to the items is synchronized, because the helper services read and write a
 * map on their worker threads while the service changes it on the main thread; listeners are told
 * outside the lock.
 */
public class AudioCacheMap {
	/**
	 * Told when an item pushed out of the map has had its file deleted, or could not.
	 */
	public interface DeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * The sentinel for "no map"; the service replaces it with a map of its own.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told by setState and setProgressAndState only; the other setters change an item silently.
	 */
	AudioCacheControl.StatusListener statusListener;
	DeleteListener deleteListener;
	/**
	 * In access order, get and put move a key to the end, so the first entry is always the least
	 * recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Evicts only once the map holds more than size items. With size 0, as in EMPTY,
				// each put evicts the entry it has just added.
				if (size() <= size) {
					return false;
				}
				String path = eldest.getValue().path;
				// An item with no path has no file, so nothing is deleted and the listener is not
				// called.
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as deleted.
					boolean deleted = file.delete() || !file.exists();
					// Unlike the status listener, this runs under the map's lock, because eviction
					// happens inside a put made from a synchronized method.
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Creates and stores an empty item for an unknown URI, and that put may evict the eldest item.
	 * Callers hold the lock.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	private void tell(String fromUri, CacheItem.CacheItemState state) {
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, state);
		}
	}

	/**
	 * An unknown URI gets a fresh item that is not stored, so reading never adds items. A held
	 * item is still moved to most recently used.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * containsKey leaves the access order as it is.
	 */
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * True for a downloaded item that has a path; whether the file is still there is for the
	 * caller to check.
	 */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded && item.path.length() > 0;
	}

	public synchronized String getCachedPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/**
	 * The listener is called after the lock is released, so it can call back into the map.
	 */
	public void setState(String fromUri, CacheItem.CacheItemState state) {
		synchronized (this) {
			item(fromUri).state = state;
		}
		tell(fromUri, state);
	}

	public void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state) {
		synchronized (this) {
			CacheItem item = item(fromUri);
			item.progress = progress;
			item.state = state;
		}
		tell(fromUri, state);
	}

	/**
	 * Takes in every item of the other map; where both hold a URI, the other map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's lock is released before this one is taken, so the two locks are never
		// held together. putAll may evict.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * The cache folder. Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * A file in the cache folder named by a digest of the whole URI, so distinct URIs get distinct
	 * files, and ending in the URI's own file name.
	 */
	public String generatePath(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		StringBuilder digest = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps leading zeros, so each of the 20 SHA-1 bytes gives two digits.
				digest.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return new File(getDirectory(), digest + "_" + name).getAbsolutePath();
	}

	/**
	 * Where the item's file is written while it downloads.
	 */
	public synchronized String getTempPath(String fromUri) {
		// A stored path wins over a generated one, so a new download is written beside the
		// existing file.
		String path = getCachedPath(fromUri);
		return tempPath(path.length() > 0 ? path : generatePath(fromUri));
	}

	/**
	 * The one rule from a file's path to its download's temporary path; FileDownloader uses it.
	 */
	static String tempPath(String path) {
		// For /cache/abc_grunt.mp3 this gives /cache/abc_grunt.mp3.part.
		return path + ".part";
	}

	/**
	 * Writes one line an item, eldest first: URI, path, downloaded flag and state, tab separated.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		// The writer is flushed but not closed; the caller owns the stream.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Every line holds four tab-separated fields, so a URI or path must contain no tab or
			// newline. Progress is not written.
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.state.name() + "\n");
		}
		writer.flush();
	}

	/**
	 * Reads what write wrote into this map.
	 */
	public synchronized void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// Limit -1 keeps trailing empty fields, so an item with an empty path still has four
			// fields.
			String[] fields = line.split("\t", -1);
			if (fields.length != 4) {
				throw new IOException("Malformed cache line: " + line);
			}
			// A URI already in the map has its item overwritten. Progress stays as it was, which
			// is 0 for a new item.
			CacheItem item = item(fields[0]);
			item.path = fields[1];
			// parseBoolean gives false for anything other than "true", in any case.
			item.downloaded = Boolean.parseBoolean(fields[2]);
			try {
				item.state = CacheItem.CacheItemState.valueOf(fields[3]);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown state: " + line, e);
			}
		}
	}
}
