/*
 * Robolectric tests that drive AudioCacheService through its start commands and its binder,
 * against a local HTTP server with four fixed responses. Helper services never run by themselves.
 * A test pops the next started intent from the shadow application, runs that service synchronously
 * and then idles the main looper, so that local broadcasts reach the recorder. The recorder keeps
 * only the service's own AudioCache.broadcast actions, and takeReceived reduces them to short
 * names for list comparisons.
 */
package com.nordaria.whitetaileddeersoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts AudioCacheService as Android would, and plays the platform's part for the helper
 * services it starts: each runs with the very intent the service started it with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra name in the app shares this prefix.
	 */
	private static final String PREFIX = "com.nordaria.whitetaileddeersoundboard.";
	private static final byte[] GRUNT = "grunt sound bytes".getBytes();
	/**
	 * 100000 bytes is more than one 16384-byte read buffer, so this download loops over several
	 * chunks.
	 */
	private static final byte[] BLEAT = new byte[100000];

	private Application app;
	private HttpServer server;
	private String tmpdir;
	/**
	 * Kept so that tearDown destroys every service a test started.
	 */
	private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	/**
	 * Filled only when the main looper is idled, because that is when local broadcasts are
	 * delivered.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache directory.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the service's broadcasts are recorded. Broadcasts under FileDownloader.broadcast
		// and the other helper names never enter received.
		for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED")) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// Port 0 takes a free port; uri reads the actual port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/calls/grunt.mp3", "audio/mpeg", 200, GRUNT);
		serve("/calls/bleat.mp3", "audio/mpeg", 200, BLEAT);
		// The type carries a parameter, so the download's split on ";" is exercised.
		serve("/calls/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
		serve("/calls/gone.mp3", "audio/mpeg", 404, "not found".getBytes());
		server.start();
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : controllers) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void serve(String path, String type, int status, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Passing the body length sets Content-Length, so the download sees a real total
			// rather than -1.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService startService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
		controllers.add(controller);
		return controller.get();
	}

	private void command(AudioCacheService service, Intent intent) {
		// Calls onStartCommand directly, then idles so the broadcasts it causes are recorded
		// before the test checks them.
		service.onStartCommand(intent, 0, 2);
		idle();
	}

	private static Intent download(String fromUri) {
		return new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", fromUri);
	}

	/**
	 * Runs the helper service that was started next, with the intent it was started with.
	 */
	private <T extends IntentService> Intent runNext(Class<T> serviceClass) {
		return run(serviceClass, nextStarted(serviceClass));
	}

	private Intent nextStarted(Class<?> serviceClass) {
		// Pops the started intents in order. The class check fails a test if a different helper
		// was started first.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends IntentService> Intent run(Class<T> serviceClass, Intent intent) {
		// Runs onHandleIntent on the test thread, so the helper finishes before this returns.
		Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
		idle();
		return intent;
	}

	private static void idle() {
		// Delivers queued local broadcasts and runs posted main-thread work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What the service broadcast so far, each as its action's last word and its STATUS, if any.
	 */
	private List<String> takeReceived() {
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// For example, STATUS_CHANGE with STATUS DOWNLOADING becomes "STATUS_CHANGE
			// DOWNLOADING", and DOWNLOADED with no status stays "DOWNLOADED".
			String status = intent.getStringExtra(PREFIX + "extra.STATUS");
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			names.add(status == null ? name : name + " " + status);
		}
		received.clear();
		return names;
	}

	private Intent last(String name) {
		// Searches newest first, so a repeated action yields its latest intent.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
				return received.get(i);
			}
		}
		throw new AssertionError("no " + name + " in " + takeReceived());
	}

	private boolean broadcastSent(String action) {
		// Context broadcasts, not local ones; used to see the autoplay PendingIntent's test.PLAY.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private File writeCacheFile(String filename, String fromUri, String path) throws Exception {
		// Writes the same tab-separated format that AudioCacheLoader.read parses, so a test can
		// plant a cache file on disk.
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setPath(fromUri, path);
		map.setDownloaded(fromUri, true);
		map.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
		}
		return app.getFileStreamPath(filename);
	}

	@Test
	public void startMakesTheChannelAndBindingAnswersClientCalls() {
		AudioCacheService service = startService();
		NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same channel id that AudioCacheSaver.foregroundNotification builds on.
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertSame(service, bound);
		List<String> told = new ArrayList<>();
		bound.setStatusListener((fromUri, state) -> told.add(fromUri + " " + state));
		// One call is expected to set the progress, tell the listener and send exactly one
		// STATUS_CHANGE broadcast.
		bound.updateProgressWithState("http://example.org/a.mp3", 40, CacheItem.CacheItemState.DOWNLOADING);
		idle();
		assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING"), takeReceived());
		assertEquals(Arrays.asList("http://example.org/a.mp3 DOWNLOADING"), told);
		assertEquals(40, bound.getItem("http://example.org/a.mp3").getProgress());
		assertTrue(bound.hasItem("http://example.org/a.mp3"));
		assertFalse(bound.isCached("http://example.org/a.mp3"));
		// Under the app cache folder because setUp pointed java.io.tmpdir there.
		assertEquals(app.getCacheDir().getAbsolutePath() + "/audio_cache", bound.getCacheDirectory());
	}

	@Test
	public void downloadFetchesEachFileIntoTheCacheAndAutoplays() throws Exception {
		AudioCacheService service = startService();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		command(service, download(uri("/calls/grunt.mp3"))
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		command(service, download(uri("/calls/bleat.mp3")));
		// Both downloads are queued before either downloader runs.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE QUEUED"), takeReceived());

		runNext(FileDownloader.class);
		// Only the first four broadcasts are compared.
		assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), takeReceived().subList(0, 4));
		assertTrue(broadcastSent("test.PLAY"));
		// The other download is still active, so the one progress notification stays.
		Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("grunt.mp3"));

		runNext(FileDownloader.class);
		// TO_PATH comes from the downloader's start intent and is echoed through the service's
		// DOWNLOADED broadcast.
		String bleatPath = last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
		assertArrayEquals(BLEAT, Files.readAllBytes(new File(bleatPath).toPath()));
		String gruntPath = service.getCachedPath(uri("/calls/grunt.mp3"));
		assertArrayEquals(GRUNT, Files.readAllBytes(new File(gruntPath).toPath()));
		assertTrue(service.isCached(uri("/calls/grunt.mp3")));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(uri("/calls/bleat.mp3")).getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		takeReceived();

		command(service, download(uri("/calls/grunt.mp3")));
		// An item that is already cached is answered without starting any downloader.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), takeReceived());
		// Nothing was started, so the foreground notification stays stopped.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void serverErrorAndRefusedTypeEndInError() {
		AudioCacheService service = startService();
		// 404 fails on its status and page.mp3 fails on its text/html type. Both must leave
		// neither the target file nor the .part file behind.
		for (String path : Arrays.asList("/calls/gone.mp3", "/calls/page.mp3")) {
			command(service, download(uri(path)));
			runNext(FileDownloader.class);
			String message = last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(path.equals("/calls/gone.mp3") ? "404" : "text/html"));
			assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri(path)).getState());
			String toPath = service.getCachedPath(uri(path));
			assertFalse(new File(toPath).exists());
			assertFalse(new File(service.getTempPath(uri(path))).exists());
		}
	}

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFile("deer_cache", false);
		runNext(AudioCacheLoader.class);
		// There is no such file yet.
		assertEquals("", last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
		// Reaches the map directly because setPath is not part of AudioCacheControl.
		service.cache.setPath("http://example.org/a.mp3", "/sounds/a.mp3");
		service.setItemDownloadedFlag("http://example.org/a.mp3", true);
		service.setItemState("http://example.org/a.mp3", CacheItem.CacheItemState.DOWNLOADED);
		service.setItemState("http://example.org/b.mp3", CacheItem.CacheItemState.ERROR);
		command(service, new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "deer_cache"));
		runNext(AudioCacheSaver.class);
		assertEquals("deer_cache", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		// The registry of maps is static and outlives a service, so it is cleared here to force
		// the fresh service to read the file from disk.
		AudioCacheService.registerCache("deer_cache", null);
		AudioCacheService fresh = startService();
		fresh.setCurrentFile("deer_cache", false);
		runNext(AudioCacheLoader.class);
		assertEquals("deer_cache", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals("/sounds/a.mp3", fresh.getCachedPath("http://example.org/a.mp3"));
		assertTrue(fresh.isCached("http://example.org/a.mp3"));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, fresh.getItem("http://example.org/a.mp3").getState());
		assertFalse(fresh.isCached("http://example.org/b.mp3"));
		assertEquals(CacheItem.CacheItemState.ERROR, fresh.getItem("http://example.org/b.mp3").getState());
	}

	@Test
	public void mergeAndDeleteTakesAnOldFileIntoTheCurrentOne() throws Exception {
		// Makes AsyncTask work, such as FileDeleteTask, run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService service = startService();
		service.setCurrentFile("new_cache", false);
		runNext(AudioCacheLoader.class);
		service.setItemState("http://example.org/new.mp3", CacheItem.CacheItemState.READY);
		File oldFile = writeCacheFile("old_cache", "http://example.org/old.mp3", "/sounds/old.mp3");

		Intent merge = new Intent(app, AudioCacheLoader.class)
				.putExtra(PREFIX + "extra.FILENAME", "old_cache")
				.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
		// Started by the test as an outside client would; the loader echoes MERGE_AND_DELETE back
		// in its answer.
		app.startService(merge);
		runNext(AudioCacheLoader.class);
		assertEquals("old_cache", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.isCached("http://example.org/old.mp3"));
		assertTrue(service.hasItem("http://example.org/new.mp3"));
		// After the merge the old file's items sit in the current map, the old name is
		// unregistered and its file is gone and marked not found.
		assertSame(service.cache, AudioCacheService.getCache("new_cache"));
		assertEquals(null, AudioCacheService.getCache("old_cache"));
		assertFalse(oldFile.exists());
		assertTrue(AudioCacheService.isMarkedNotFound(app, "old_cache"));

		// A file so marked is not read again, even when it is back.
		writeCacheFile("old_cache", "http://example.org/old.mp3", "/sounds/old.mp3");
		received.clear();
		app.startService(merge);
		runNext(AudioCacheLoader.class);
		// A file marked not found yields FILE_NOT_FOUND, which produces no recorded service
		// broadcast here.
		assertEquals(Arrays.asList(), takeReceived());
		assertEquals(null, AudioCacheService.getCache("old_cache"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFile("herd_cache", false);
		runNext(AudioCacheLoader.class);
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		command(service, download(uri("/calls/grunt.mp3"))
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		// Taken but not run yet, so the current file can be switched while this download is
		// pending.
		Intent downloader = nextStarted(FileDownloader.class);
		service.setCurrentFile("buck_cache", false);
		runNext(AudioCacheLoader.class);
		run(FileDownloader.class, downloader);
		// Autoplay waits until the download has been recorded in its own cache file.
		assertFalse(broadcastSent("test.PLAY"));

		Intent updater = runNext(AudioCacheUpdater.class);
		assertEquals(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
		String toPath = downloader.getStringExtra(PREFIX + "extra.TO_PATH");
		assertEquals(toPath, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(broadcastSent("test.PLAY"));
		// That was the last download, so the changed current file is saved.
		assertEquals("buck_cache", nextStarted(AudioCacheSaver.class).getStringExtra(PREFIX + "extra.FILENAME"));

		// Cleared so that herd_cache is read from disk, which proves the updater wrote it there.
		AudioCacheService.registerCache("herd_cache", null);
		command(service, new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "herd_cache"));
		runNext(AudioCacheLoader.class);
		AudioCacheMap herd = AudioCacheService.getCache("herd_cache");
		assertTrue(herd.isCached(uri("/calls/grunt.mp3")));
		assertEquals(toPath, herd.getCachedPath(uri("/calls/grunt.mp3")));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, herd.getItem(uri("/calls/grunt.mp3")).getState());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService service = startService();
		File file = new File(app.getCacheDir(), "a.mp3");
		Files.write(file.toPath(), GRUNT);
		service.cache.setPath("http://example.org/a.mp3", file.getPath());
		service.setItemDownloadedFlag("http://example.org/a.mp3", true);
		received.clear();
		command(service, new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", "http://example.org/a.mp3"));
		// The item drops back to READY and its file deletion is announced.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), takeReceived());
		assertFalse(file.exists());
		assertFalse(service.isCached("http://example.org/a.mp3"));
	}

	@Test
	public void theLeastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
		AudioCacheService service = startService();
		File first = new File(app.getCacheDir(), "first.mp3");
		File second = new File(app.getCacheDir(), "second.mp3");
		Files.write(first.toPath(), GRUNT);
		Files.write(second.toPath(), GRUNT);
		service.cache.setPath("http://example.org/first.mp3", first.getPath());
		service.cache.setPath("http://example.org/second.mp3", second.getPath());
		// Reading first makes it recently used, so second becomes the eldest entry. With size N
		// the map then holds first, second and N-2 numbered items; adding last makes N+1 and
		// pushes second out.
		service.getItem("http://example.org/first.mp3");
		for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemDownloadedFlag("http://example.org/" + i + ".mp3", false);
		}
		idle();
		received.clear();
		assertTrue(second.exists());
		service.setItemDownloadedFlag("http://example.org/last.mp3", false);
		idle();
		// The eviction's file deletion reaches clients as a DELETED broadcast carrying the path.
		assertEquals(second.getPath(), last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(second.exists());
		assertFalse(service.hasItem("http://example.org/second.mp3"));
		assertTrue(first.exists());
		assertTrue(service.hasItem("http://example.org/first.mp3"));
		assertTrue(service.hasItem("http://example.org/last.mp3"));
	}

	@Test
	public void destroyingSavesAChangedCurrentFile() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFile("doe_cache", false);
		runNext(AudioCacheLoader.class);
		service.setItemState("http://example.org/a.mp3", CacheItem.CacheItemState.QUEUED);
		// Removed from the list so that tearDown does not destroy it a second time.
		controllers.remove(0).destroy();
		runNext(AudioCacheSaver.class);
		// Read straight from the saved file to check what was actually written.
		AudioCacheMap saved = new AudioCacheMap(4, null);
		saved.read(app.openFileInput("doe_cache"));
		assertEquals(CacheItem.CacheItemState.QUEUED, saved.getItem("http://example.org/a.mp3").getState());
	}
}
