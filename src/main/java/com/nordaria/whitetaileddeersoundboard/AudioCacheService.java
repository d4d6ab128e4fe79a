/*
 * Runs an Android service that owns the current audio cache map, keyed by source URI, and drives
 * downloads, loads and saves of that map through separate helper services. Requests arrive either
 * as start intents handled in onStartCommand or as direct calls from clients bound through the
 * binder; the helper services answer with local broadcasts that four inner receivers turn into map
 * updates and the service's own local broadcasts. Shared state ties these together:
 * currentFilename and the current map, the loadingFilename and pendingSaveFilename guards that
 * drop repeated requests, and the pending-download set with the activeDownloads counter. Each
 * started download raises the counter and puts the service in the foreground; each counted finish
 * lowers it, and at zero the map is saved if changed and the foreground notification removed. A
 * static registry maps filenames to maps, so a map stays reachable by name beyond one service
 * instance.
 */
package com.nordaria.whitetaileddeersoundboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl, so progress, state and downloaded-flag updates land on whichever
 * map is current at the time of the call; each such call does nothing while no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Static, so entries outlive any one service instance; it stays null until the first
	 * registerCache call with a non-empty name creates it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * The single client listener set through setStatusListener; it hears of each status change
	 * after the service's own STATUS_CHANGE broadcast.
	 */
	private AudioCacheControl.StatusListener statusListener;
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file whose load was started and not yet answered, empty when none; loadCache
	 * skips a request for this same name.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, the next save reply of any outcome starts a load of this name and clears it;
	 * loadCache and a LOADED reply for the current file also clear it when the names match.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Name of the save in flight, set by startSave and cleared by a SAVED, CANCELLED or ERROR
	 * reply carrying that name; while set, another save under the same name is skipped.
	 */
	private String pendingSaveFilename;
	/**
	 * lastChangedTime and lastSavedTime drive isUnsaved. lastSavedTime takes saveStartedTime, not
	 * the reply time, so edits made while a save runs still count: a save starts at 1000, a state
	 * change comes at 1500, SAVED arrives at 2000, leaving 1000 < 1500 and the map still unsaved.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	private long saveStartedTime;
	/**
	 * Empty until setCurrentFile runs. It is the fallback name for save and load commands, the
	 * name stamped on each download request, and the test that decides whether a downloader
	 * broadcast belongs to the current map.
	 */
	String currentFilename = "";

	/**
	 * Handed to every map the service creates or adopts, so a deletion made by the map itself is
	 * reported as DELETED or as an ERROR whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Built with the instance; onCreate replaces it if it is null or AudioCacheMap.EMPTY, and
	 * onDestroy sets it to null, which is why the client methods check it for null.
	 */
	@SuppressWarnings("WeakerAccess")
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private Set<String> pendingDownloads;
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The size argument given to every AudioCacheMap this service creates, here 1024.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Bound clients get a binder wrapping this instance and call its public methods directly
	 * instead of sending intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this); 
	}
	
	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again
	 * after all had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Sets up the notification channel, attaches the status listener to the map, and registers the
	 * four receivers with the local broadcast manager. Each receiver is registered only while its
	 * field is null, so a repeated onCreate on the same instance does not register it twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API level O on; the id used here must match the one in
		// getNotificationBuilder. The channel is low importance, hidden on the lock screen and has
		// no badge, lights or vibration, so download progress stays quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Without this listener, status changes would neither stamp lastChangedTime nor reach the
		// broadcasts and the client listener, so the map would not count as unsaved after them.
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// The save guard starts empty together with its receiver, so the first save of any
			// name goes through; the load guard below is reset the same way.
			pendingSaveFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/**
	 * Unregisters the receivers and clears the guards, then saves the map if changed. The save
	 * goes through startSave, which puts the map in the static registry under currentFilename
	 * before cache is set to null, so the map remains reachable by name.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		// The map may outlive the service through the registry, so its listeners are detached to
		// stop it calling back into this destroyed instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	/**
	 * Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing.
	 * START_NOT_STICKY means the system does not recreate the service after killing it just to
	 * deliver a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        //noinspection StatementWithEmptyBody
        if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.START")) {
        	// starting the service needs no further work
        } else if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.SAVE_CACHE")) {
        	// A missing or empty FILENAME extra falls back to currentFilename; if both are empty
        	// the name stays null or empty and startSave ignores it.
        	String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
        	if (filename == null || filename.length() == 0) {
        		if (currentFilename != null && currentFilename.length() > 0) {
            		filename = currentFilename;
            	}
        	}
        	// With ONLY_IF_CHANGED set, the save runs only while isUnsaved is true; without it,
        	// the request goes straight to startSave and its own checks.
        	if (!intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.ONLY_IF_CHANGED", false) || isUnsaved()) {
	        	saveCache(filename);
        	}
        } else if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.LOAD_CACHE")) {
        	// Same fallback as for saving; loadCache ignores a null or empty name.
        	String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
        	if (filename == null || filename.length() == 0) {
        		if (currentFilename != null && currentFilename.length() > 0) {
            		filename = currentFilename;
            	}
        	}
        	loadCache(filename);
        } else if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.SET_ITEM")) {
        	// items are not set through this action here
        } else if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.DOWNLOAD")) {
        	String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY", false);
        	PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY_INTENT");
        	// The boolean result of download is dropped here; outcomes reach clients only through
        	// the broadcasts that download and the receivers send.
        	download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.nordaria.whitetaileddeersoundboard.AudioCache.action.DELETE")) {
        	String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
        	// deleteCached likewise reports only through broadcasts; its return value is unused
        	// here.
        	deleteCached(fromUri);
        }
        return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * A null map removes the entry for the name and a non-null map replaces it; a null or empty
	 * name is ignored entirely.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
    		if (cacheMaps == null) {
    			cacheMaps = new ConcurrentHashMap<>();
    		}
    		if (cache != null) {
    			cacheMaps.put(filename, cache);
    		} else {
    			cacheMaps.remove(filename);
    		}
        }
	}
	
	/**
	 * Returns null for a null or empty name, before any map was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
    			return cacheMaps.get(filename);
	    	}
    	}
		return null;
	}

	/**
	 * Reads the flag set by markNotFound from the private preferences file; filename must be
	 * non-null, as its length is read first, and an empty name gives false.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}
	
	/**
	 * Set when a merge-and-delete load either folded the file into the current map or found no
	 * file; apply writes to disk asynchronously while the in-memory value updates at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Saves under currentFilename only when a status change came after the last confirmed save.
	 */
	private void saveCurrentCache() {
		if (isUnsaved()) {
			startSave(currentFilename, cache);
		}
	}
	
	/**
	 * Ignores a null or empty name, a null map, and a name whose save is already in flight. The
	 * intent carries only the filename; the map is published in the static registry under that
	 * name just before the saver is started. The save stamp is taken before starting, so changes
	 * after it keep the map unsaved once SAVED arrives.
	 */
	private void startSave(String newFilename, AudioCacheMap newCache) {
		if (newFilename != null && newFilename.length() > 0) {
			if (newCache != null) {
				if (!newFilename.equals(pendingSaveFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					registerCache(newFilename, newCache);
					intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME", newFilename);
					pendingSaveFilename = newFilename;
					saveStartedTime = System.currentTimeMillis();
					android.support.v4.content.ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	final void saveCache(String filename) {
		startSave(filename, cache);
	}
	
	/**
	 * A status change stamps lastChangedTime, and a confirmed save stamps lastSavedTime with the time
	 * the save started. The map is unsaved while the last change is newer than the last save.
	 */
	private boolean isUnsaved() {
		return lastChangedTime > lastSavedTime; 
	}

	/**
	 * Starts AudioCacheLoader as a plain service with only the filename. A queued load of the same
	 * name is cleared, since this start fulfils it.
	 */
	@SuppressWarnings("WeakerAccess")
	final void loadCache(String newFilename) {
		if (newFilename != null && newFilename.length() > 0) {
			// A load of the file that is already loading is ignored. loadingFilename is cleared
			// when the loader reports LOADED, CANCELLED, or an error for it.
			if (!newFilename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME", newFilename);
				loadingFilename = newFilename;
				startService(intent);
				if (newFilename.equals(queuedLoadFilename)) {
					queuedLoadFilename = "";
				}
			}
		}
	}

	/**
	 * If no map is registered under filename, a new empty map is made current, registered, and a
	 * load is requested; a LOADED reply for the current name later runs this method again, which
	 * then takes the registered branch. Otherwise the registered map is adopted with this
	 * service's listeners and, when merge is true and it differs, the previous current map is
	 * merged into it. Example: current map A, registry holds B for "y"; setCurrentFile("y", true)
	 * calls B.merge(A), makes B current and sets currentFilename to "y".
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap loadedCache = getCache(filename);
		if (loadedCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			loadCache(filename);
		} else {
			loadedCache.deleteListener = deleteListener;
			loadedCache.statusListener = cacheStatusListener;
			if (merge && cache != null && loadedCache != cache) {
				loadedCache.merge(cache);
			}
			cache = loadedCache;
		}
		currentFilename = filename;
	}
	
	/**
	 * Each state change in the current map stamps lastChangedTime, which marks the map unsaved,
	 * then broadcasts STATUS_CHANGE and forwards to the client listener if one is set.
	 */
	private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheItemState state) {
			lastChangedTime = System.currentTimeMillis();
			broadcastStatusChanged(filename, state);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, state);
			}
		}
	};
	
	/**
	 * The set is created on first use and set back to null by the receivers once it empties, so
	 * null means no download is pending; adding a URI already present changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
	}

	/**
	 * Receives the downloader's broadcasts. A broadcast counts as current when its
	 * AUDIO_CACHE_FILENAME equals currentFilename, which download stamped at request time;
	 * otherwise it is applied to the current map only if that map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFilename);
            // This if stands apart from the else-if chain that starts at DOWNLOADED below; each
            // action still matches at most one branch.
            if ("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
                // The set ignores a URI that download already added.
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                	String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH");
                	cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                	addPendingDownload(fromUri);
                	broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                	// Applied when the broadcast belongs to the current file or the current map
                	// holds the URI; in the second case the branch below for other files runs as
                	// well.
                	if (current || cache.hasItem(fromUri)) {
	                	String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH");
	                	cache.setDownloaded(fromUri, true);
	                	cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
	                	// For another cache file the updater's SAVED reply autoplays and broadcasts DOWNLOADED.
	                	if (current && intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY", false)) {
	                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY_INTENT");
	        				if (autoplayIntent != null) {
	        					// A cancelled PendingIntent is caught and ignored, so a stale
	        					// autoplay request does not stop the state update and counting
	        					// below.
	        					try {
	        						autoplayIntent.send();
	        					} catch (PendingIntent.CanceledException e) {
	        					}
	        				}
	                	}
	                	// Read before the URI leaves the pending set, since removing it first
	                	// would make isPendingDownload false and skip the counter decrement.
	                	boolean validItem = current || isPendingDownload(fromUri);
	                    if (pendingDownloads != null) {
	                        pendingDownloads.remove(fromUri);
	                        if (pendingDownloads.isEmpty()) {
	                            pendingDownloads = null;
	                        }
	                    }
	                	if (current) {
	                		broadcastDownloaded(fromUri, toPath);
	                	}
	                    // Example: two started downloads raise the counter to 2; the first finish
	                    // lowers it to 1 and the second to 0, which saves the changed map and
	                    // removes the foreground notification. Clamping at 0 keeps an extra finish
	                    // from driving the counter negative.
	                    if (validItem) {
	                        activeDownloads--;
	                        if (activeDownloads <= 0) {
	                            activeDownloads = 0;
	                            saveCurrentCache();
	                            stopForeground(true);
	                        }
	                    }
                	}
                	// Filename, URI and path must all be non-empty; the downloader's extras are
                	// copied, the file name, KEY and PATH are added, and the updater is started
                	// with the SET_DOWNLOADED action.
                	if (!current) {
                		// the download belongs to another cache file, so let the updater record it there
                		String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH");
            			if (filename != null && !filename.isEmpty()
        						&& fromUri != null && !fromUri.isEmpty()
        						&& toPath != null && !toPath.isEmpty()) {
            				Intent serviceIntent = new Intent("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.action.SET_DOWNLOADED",
                    				null, getApplicationContext(), AudioCacheUpdater.class);
                			serviceIntent.putExtras(intent.getExtras());
                			serviceIntent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.AUDIO_CACHE_FILENAME", filename);
                			serviceIntent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.KEY", fromUri);
                			serviceIntent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.PATH", toPath);
	                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            			}
                	}
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                	// Missing byte counts read as 0.
                	long progressBytes = intent.getLongExtra("com.nordaria.whitetaileddeersoundboard.extra.PROGRESS_BYTES", 0);
                	long totalBytes = intent.getLongExtra("com.nordaria.whitetaileddeersoundboard.extra.TOTAL_BYTES", 0);
                	String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH");
                	String title = "";
                	if (toPath != null) {
                		// The title is the last path segment, with a backslash as fallback
                		// separator: "/sounds/grunt.mp3" gives "grunt.mp3", and a path with
                		// neither separator is used whole.
                		int slash = toPath.lastIndexOf('/');
                		if (slash < 0) {
                			slash = toPath.lastIndexOf('\\');
                		}
                		if (slash >= 0) {
                			title = toPath.substring(slash + 1);
                		} else {
                			title = toPath;
                		}
                	}
                	Notification notification = getNotificationBuilder()
                			.setContentText(title)
                			.setProgress((int)totalBytes, (int)progressBytes, false)
                			.build();
                	// Posted under the same id as the foreground notification, so progress
                	// replaces the notification shown by startForeground instead of adding
                	// another.
                	notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                	// Marks the item cancelled; the counter drops only for the current file or for
                	// a URI still in the pending set.
                	cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                	if (current || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                	}
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                	cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                	String error = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.ERROR_MESSAGE");
                	if (error != null && error.length() > 0) {
                		// A non-empty downloader message is forwarded in the ERROR_MESSAGE extra of
                		// the service's own ERROR broadcast, with the URI in FILE. Otherwise the
                		// generic error with an empty FILE is sent.
                		broadcastErrorMessage(fromUri, error);
                	} else {
            			broadcastError();
            		}
                	// As for CANCELLED, the error ends the download's count only when it was
                	// current or still pending.
                	if (current || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                	}
                }
            }
        }
    }
    
    /**
     * Handles saver replies, ignoring any whose filename is not the save in flight. Every outcome
     * clears the guard and starts a queued load, but only SAVED moves lastSavedTime, so a
     * cancelled or failed save leaves the map unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                	// Stamped with the start of the save, not the reply time, so changes made
                	// during the save keep the map unsaved.
                	lastSavedTime = saveStartedTime;
                	broadcastSaved(filename);
                	pendingSaveFilename = "";
                	if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                		loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
                	}
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                	broadcastCancelled(filename);
                	pendingSaveFilename = "";
                	if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                		loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
                	}
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                	broadcastError();
                	pendingSaveFilename = "";
                	if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                		loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
                	}
                }
            }
        }
    }
    
    /**
     * Handles loader replies. A LOADED reply either merges and retires another file, adopts the
     * current file's loaded map, or, for a name that is neither, only clears the load guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                	boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.MERGE_AND_DELETE", false);
                	// For a file other than the current one: its registered map becomes current
                	// with the old current map merged in, is re-registered under currentFilename,
                	// the file is deleted from storage, the name is marked not found and dropped
                	// from the registry. Nothing happens if no map is registered for it.
                	if (mergeAndDelete) {
                		boolean success = false;
                    		if (!filename.equals(currentFilename)) {
                    			AudioCacheMap otherCache = getCache(filename);
                    			if (otherCache != null) {
    	                    			otherCache.deleteListener = deleteListener;
    	                    			otherCache.statusListener = cacheStatusListener;
    	                    			if (otherCache != cache && cache != null) {
    	                    				otherCache.merge(cache);
    	                    			}
    	                    			cache = otherCache;
    	                    			registerCache(currentFilename, cache);
    								// getFileStreamPath resolves the name inside the app's private
    								// files directory.
    								File cacheFile = getFileStreamPath(filename);
    								String path = cacheFile.getAbsolutePath();
    								if (cacheFile.exists()) {
    									// The delete runs as an async task and its result is not
    									// used.
    									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
    										@Override
    										public void onDeleteResult(boolean success) {
    										}
    									}).execute(path);
    								}
    	                    		markNotFound(AudioCacheService.this, filename);
    	                    		success = true;
    	                    		registerCache(filename, null);
                    			}
                    		}
                		if (success) {
                			// The merged map counts as changed, so a later save writes it out.
                			lastChangedTime = System.currentTimeMillis();
                			broadcastLoaded(filename);
                		}
	                } else if (filename.equals(currentFilename)) {
                		// Merges the map in memory into the loaded map and makes the loaded map
                		// current; the stamp that follows marks the result unsaved.
                		setCurrentFile(filename, true);
						if (filename.equals(queuedLoadFilename)) {
							queuedLoadFilename = "";
						}
	                	lastChangedTime = System.currentTimeMillis();
	                	broadcastLoaded(filename);
	                	loadingFilename = "";
	                } else if (filename.equals(loadingFilename)) {
	                	loadingFilename = "";
	                }
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                	broadcastCancelled(filename);
                	loadingFilename = "";
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With MERGE_AND_DELETE the name is marked not found and nothing is broadcast;
                // otherwise an ERROR is broadcast only for the load in flight.
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                	markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                	broadcastError();
                	loadingFilename = "";
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                	broadcastError();
                	loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another cache file. SAVED runs autoplay
     * and broadcasts DOWNLOADED in any case; each of the three outcomes lowers the counter only
     * for a URI still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.PATH");
                	boolean autoplay = intent.getBooleanExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY", false);
                	if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY_INTENT");
        				if (autoplayIntent != null) {
        					try {
        						autoplayIntent.send();
        					} catch (PendingIntent.CanceledException ce) {
        					}
        				}
                	}
                	if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                	if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordaria.whitetaileddeersoundboard.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.whitetaileddeersoundboard.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                	if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	/**
	 * One builder is kept and reused; setContentText and setProgress change it in place, so a
	 * value set for one notification stays on it until overwritten. Its channel id matches the
	 * channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
    		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
    			.setContentTitle(getString(R.string.status_downloading))
    	        .setCategory(NotificationCompat.CATEGORY_SERVICE)
    	        .setSmallIcon(android.R.drawable.stat_sys_download)
    	        .setTicker("")
    	        .setOnlyAlertOnce(true)
    	        .setOngoing(true)
    	        .setShowWhen(false);
    	}
    	return notificationBuilder;
	}
    
	/**
	 * Each call raises activeDownloads by one and calls startForeground with the same id, so the
	 * service shows one notification however many downloads run.
	 */
	private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        //noinspection ResourceType
        startForeground(R.id.audio_download_notification, notification);
	}
    
    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Client methods
 	
	public final void setStatusListener(AudioCacheControl.StatusListener listener) {
		// Only one client listener is held; passing null removes it.
		statusListener = listener;
	}

	/**
	 * A plain download with no overwrite and no autoplay.
	 */
	public final boolean requestDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Returns true when the URI is already pending, with nothing new started; when a cached file
	 * still exists, after setting READY and broadcasting ALREADY_IN_CACHE; or when a download was
	 * started. A cached entry whose file is missing falls through to a fresh download.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
    	if (cache != null && fromUri != null && fromUri.length() > 0) {
    		// With overwrite set, this cached-file check is skipped and the URI is downloaded
    		// again.
    		if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getCachedPath(fromUri);
				if (new File(toPath).exists()) {
					cache.setState(fromUri, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
    		}
	    	if (ConnectivityChecker.isConnected()) {
	    		cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
	    		// The directory is created if missing before a path inside it is generated; mkdirs
	    		// does nothing when it already exists.
	    		File cacheDirectory = new File(cache.getDirectory());
	    		cacheDirectory.mkdirs();
	    		String toPath = cache.generatePath(fromUri);
	    		// The generated path is stored on the item first, so TO_PATH below reads it back
	    		// through getCachedPath.
	    		cache.setPath(fromUri, toPath);
	    		Intent intent = new Intent(this, FileDownloader.class);
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI", fromUri);
				intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH", cache.getCachedPath(fromUri));
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.ACCEPT_HEADER", "audio/*");
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY", autoplay);
	    		// Stamping the current name lets the finish broadcast be matched to this map even
	    		// if the current file changed meanwhile; a finish that no longer matches is handed
	    		// to the updater.
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.AUDIO_CACHE_FILENAME", currentFilename);
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
	    		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.nordaria.whitetaileddeersoundboard.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Only a download that is started counts as active, as only it gets a finish broadcast.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
	    		startService(intent);
	    		// Added after the downloader is started; a repeated download call for this URI now
	    		// returns true at once.
	    		addPendingDownload(fromUri);
	    		return true;
	    	}
    	}
    	// This is reached for a null cache, an empty URI or no connectivity.
    	return false;
	}

	/**
	 * The four AudioCacheControl updates forward to the current map and are dropped while no map
	 * is set.
	 */
	@Override
	public final void updateProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void updateProgressWithState(String fromUri, int progress, CacheItem.CacheItemState state) {
		if (cache != null) {
			cache.setProgressAndState(fromUri, progress, state);
		}
	}

	@Override
	public final void setItemDownloadedFlag(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
		if (cache != null) {
			cache.setState(fromUri, state);
		}
	}

	/**
	 * Deletion is refused for URIs not cached. It returns true once the request is accepted, before
	 * the file is actually deleted.
	 */
	public final boolean deleteCached(final String fromUri) {
		// With an empty cached path the request is accepted and nothing changes. When the file is
		// missing, the item is reset to not downloaded and READY right away with no broadcast;
		// otherwise the task deletes it and its callback resets the item and broadcasts DELETED,
		// or an ERROR naming the path.
		if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
			final String toPath = cache.getCachedPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists()) {
					FileDeleteTask task = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean success) {
								if (success) {
									cache.setDownloaded(fromUri, false);
									cache.setState(fromUri, CacheItem.CacheItemState.READY);
									broadcastDeleted(fromUri, toPath);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
								}
							}
		    			}
		    		);
		    		task.execute(toPath);
		    	} else {
					cache.setDownloaded(fromUri, false);
					cache.setState(fromUri, CacheItem.CacheItemState.READY);
				}
		    }
		    return true;
	    }
	    return false;
	}
	
	/**
	 * With no map, returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}
	
	public final boolean hasItem(String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		} else {
			return false;
		}
	}
	
	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	/**
	 * This getter and the two below return an empty string while no map is set.
	 */
	public final String getCachedPath(String fromUri) {
		if (cache != null) {
			return cache.getCachedPath(fromUri);
		} else {
			return "";
		}
	}
	
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}
	
	@SuppressWarnings("unused")
	public final String getTempPath(String fromUri) {
		if (cache != null) {
			return cache.getTempPath(fromUri);
		} else {
			return "";
		}
	}
 	
    // Broadcast methods
    
	private void broadcastDownloading(String fromUri, String toPath) {
		// Every broadcast below goes through LocalBroadcastManager, so only receivers in this
		// process see it, and carries the DEFAULT category like the filters this service
		// registers.
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI", fromUri);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI", fromUri);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastStatusChanged(String filename, CacheItem.CacheItemState state) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name text, with the name the map passed to the listener in
		// FILE.
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.STATUS", state.name());
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is set to an empty string, where broadcastErrorMessage puts a URI instead.
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers pass a URI as the first argument; it goes into FILE next to the message.
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both for the map's own deletions through deleteListener and from deleteCached's task
	 * callback.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI", fromUri);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download when the cached file exists and no overwrite was asked, in place of
	 * starting a download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.nordaria.whitetaileddeersoundboard.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.FROM_URI", fromUri);
		intent.putExtra("com.nordaria.whitetaileddeersoundboard.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
}
