/*
 * Drives the audio cache service under Robolectric through downloads, deletion, saving, loading,
 * merging, cache switches, bound access and least-recently-used eviction. A loopback HTTP server
 * answers every path with the same fake bytes, typed as HTML for paths ending in .html and as MPEG
 * audio otherwise. Each test sends commands to one running service instance, then drains the queue
 * of started services by building each queued IntentService from its class name and running it to
 * completion. Local broadcasts are collected in a list as the main looper idles, and assertions
 * read the newest broadcast of an action, the service's item state and the files on disk.
 */
package com.ralvevo.umer0120;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.AsyncTask;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, each started as Android starts it: an intent to AudioCacheService, or a
 * bind. The services that it starts in turn are run from the started-service queue, and local
 * broadcasts arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes to which a suffix is appended, e.g. ACTION + "DOWNLOAD" or EXTRA + "FROM_URI".
	 */
	private static final String ACTION = "com.ralvevo.umer0120.AudioCache.action.";
	private static final String BROADCAST = "com.ralvevo.umer0120.AudioCache.broadcast.";
	private static final String EXTRA = "com.ralvevo.umer0120.extra.";
	/**
	 * Body of every HTTP answer; its length is both the Content-Length and the expected progress
	 * maximum of the notification.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	/**
	 * Kept in delivery order, so last() finds the newest broadcast of an action by searching from
	 * the end.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	/**
	 * The instance that commands and bound calls reach; switchCacheLoadsSavedItems replaces it
	 * with a fresh one.
	 */
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, read back in url(); a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path's ending picks the content type, which is how htmlAnswerEndsInError
			// gets an HTML answer from the same handler.
			final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// Giving the exact length sends a fixed-length body of AUDIO.length bytes.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		// Only these actions are collected; last() returns null for any other, even if it was
		// sent.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
			filter.addAction(BROADCAST + action);
		// Every category an intent carries must be in the filter, so this lets broadcasts carrying
		// the default category match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = startService();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Destroying the service ends each test; the server then stops without waiting for open
		// exchanges.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private ServiceController<AudioCacheService> startService() {
		// Creates the service and delivers the START command with start id 1, as the system's
		// first start would.
		return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
	}

	private void start(Intent intent) {
		// Later commands reach the same instance with start id 2; idling runs posted work and
		// delivers local broadcasts before the caller asserts.
		service.onStartCommand(intent, 0, 2);
		shadowOf(getMainLooper()).idle();
	}

	private String url(String name) {
		// Uses the port the server actually bound, since it was created with port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * The host's part: runs the next service that the app started and delivers its local
	 * broadcasts.
	 *
	 * @return The service's intent, or null if none was started
	 */
	private Intent runNextService() throws Exception {
		// Robolectric records startService calls instead of running them; this takes the oldest
		// recorded one off the queue.
		final Intent next = shadowOf(app).getNextStartedService();
		if (next != null) {
			// Every started service is expected to be an IntentService; any other class throws
			// ClassCastException here.
			Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
			// Runs the whole lifecycle synchronously on the test thread, so its effects are
			// complete on return.
			Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
			// Delivers the broadcasts that the service posted while it handled the intent.
			shadowOf(getMainLooper()).idle();
		}
		return next;
	}

	/**
	 * Runs every started service, in order, and lets the background deletions finish.
	 */
	private void runStartedServices() throws Exception {
		while (runNextService() != null) ;
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch opens only
		// after every task queued before it has finished; the test fails after 10 seconds.
		final CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		// Delivers broadcasts posted by those background tasks.
		shadowOf(getMainLooper()).idle();
	}

	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(BROADCAST + action)) return broadcasts.get(i);
		// Tests rely on null to show that an action was never broadcast.
		return null;
	}

	private Intent download(String uri) {
		// Carries only the URI; callers add the other extras they need.
		return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadFetchesIntoCacheAndSendsAutoplay() throws Exception {
		final String uri = url("song.mp3");
		// Robolectric records the send of this pending intent as an ordinary broadcast, which is
		// checked after the download.
		final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// The command only queues the download; the download itself runs here.
		runStartedServices();

		final Intent done = last("DOWNLOADED");
		assertNotNull(done);
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		final String path = done.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(service.getItemPath(uri), path);
		assertTrue(path.startsWith(service.getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
		// Local broadcasts bypass the context, so the first broadcast recorded by the application
		// is the autoplay send.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Foreground ends once no download is left pending.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Already cached with its file: answered at once, nothing downloaded again.
		start(download(uri));
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// A cached item whose file exists queues no new service.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		final String uri = url("page.html");
		start(download(uri));
		runStartedServices();

		// The error broadcast names the URI under FILE, not FROM_URI.
		assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertNull(last("DOWNLOADED"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
		// A rejected answer leaves no file at the item's path.
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void foregroundEndsWithTheLastPendingDownload() throws Exception {
		// Both downloads are queued before either runs.
		start(download(url("a.mp3")));
		start(download(url("b.mp3")));

		// Runs only the first download, so the second is still pending.
		final Intent first = runNextService();
		assertNotNull(last("DOWNLOADED"));
		// The service stays in the foreground while a download is pending.
		assertFalse(shadowOf(service).isForegroundStopped());
		// The notification shows the progress of the download.
		final Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		// The progress maximum equals the body length from the response, 20 bytes here.
		assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The queued intent carries TO_PATH, and the notification text is that file's name.
		assertEquals(new File(first.getStringExtra(EXTRA + "TO_PATH")).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Runs the second download, after which foreground ends.
		runStartedServices();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		final String uri = url("song.mp3");
		start(download(uri));
		runStartedServices();
		final File file = new File(service.getItemPath(uri));
		assertTrue(file.exists());

		start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
		// Also waits on the serial executor, where the file deletion finishes.
		runStartedServices();

		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void saveWritesFileAndSkipsWhenUnchanged() throws Exception {
		// Items are set directly on the service, with no download, to give the save something to
		// write.
		service.setItemSize("http://example.invalid/a.mp3", 7);
		service.setItemStatus("http://example.invalid/a.mp3", CacheItem.CacheStatus.READY);
		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
		runStartedServices();

		assertEquals("saved.json", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The file name is resolved in the app's private files directory.
		assertTrue(app.getFileStreamPath("saved.json").exists());

		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// With nothing changed since the last save, ONLY_IF_CHANGED queues no saver service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void switchCacheLoadsSavedItems() throws Exception {
		final String uri = "http://example.invalid/kept.mp3";
		service.setItemSizeAndStatus(uri, 42, CacheItem.CacheStatus.READY);
		// Only queues a saver; the next line runs it and writes the file.
		service.saveCache("switch.json");
		runStartedServices();
		// As in a new process: no map is registered for the file, and the service starts empty.
		AudioCacheService.registerCache("switch.json", null);
		controller.destroy();
		controller = startService();
		service = controller.get();

		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		// With true, the switch queues a loader, whose LOADED broadcast and restored size of 42
		// are checked below.
		bound.switchCache("switch.json", true);
		runStartedServices();

		assertEquals("switch.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(uri));
		assertEquals(42, service.getItem(uri).size);
	}

	@Test
	public void loadOfMissingFileEndsInError() throws Exception {
		start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
		runStartedServices();

		assertNotNull(last("ERROR"));
		// A missing file yields an error and never a LOADED broadcast.
		assertNull(last("LOADED"));
	}

	@Test
	public void mergeTakesInOtherFileAndDeletesIt() throws Exception {
		// Built with the service's default capacity and no deletion listener, then written to the
		// app's files directory.
		final AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		// The flag alone makes the item count as downloaded once merged.
		other.setFlag("http://example.invalid/other.mp3", true);
		other.writeTo(app.getFileStreamPath("other.json"));
		service.setItemStatus("http://example.invalid/own.mp3", CacheItem.CacheStatus.READY);

		// Starts the loader directly rather than through a service command.
		Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent().destroy();
		shadowOf(getMainLooper()).idle();
		// Runs whatever the loader queued in turn and delivers the resulting broadcasts.
		runStartedServices();

		assertEquals("other.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isDownloaded("http://example.invalid/other.mp3"));
		// Merging keeps the service's own items alongside the merged ones.
		assertTrue(service.isCached("http://example.invalid/own.mp3"));
		assertFalse(app.getFileStreamPath("other.json").exists());
		// After the merge the source file is gone and no map stays registered under its name.
		assertNull(AudioCacheService.getCache("other.json"));
	}

	@Test
	public void downloadForCacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
		final String uri = url("late.mp3");
		// Switching without loading makes first.json's map current before the download is queued.
		service.switchCache("first.json", false);
		start(download(uri));
		// The cache changes before the queued download runs.
		service.switchCache("second.json", false);
		runStartedServices();

		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished download is not recorded in the now current second cache.
		assertFalse(service.isDownloaded(uri));
		// It is recorded in the file of the cache that was current when the download was queued,
		// with its file on disk.
		final AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.json"));
		assertTrue(first.isDownloaded(uri));
		assertTrue(new File(first.getPath(uri)).exists());
	}

	@Test
	public void boundClientReadsAndSetsItemsWithStatusBroadcasts() {
		@SuppressWarnings("unchecked")
		AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		final String uri = "http://example.invalid/bound.mp3";
		assertFalse(manager.isCached(uri));

		manager.setItemSizeAndStatus(uri, 10, CacheItem.CacheStatus.QUEUED);
		manager.setItemFlag(uri, true);
		// The status change is broadcast asynchronously, so the looper must idle before it is
		// read.
		shadowOf(getMainLooper()).idle();

		final Intent change = last("STATUS_CHANGE");
		assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
		// The status travels as the enum constant's name.
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertTrue(manager.isCached(uri));
		// Setting the flag alone makes the item count as downloaded.
		assertTrue(manager.isDownloaded(uri));
		assertEquals(10, manager.getItem(uri).size);
		// An item with no name set gives an empty string.
		assertEquals("", manager.getItemName(uri));
	}

	@Test
	public void capacityPushesOutLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each evicted URI with whether its file deletion
		// succeeded.
		final AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
		// The directory must exist, or createNewFile below fails.
		new File(map.getDirectory()).mkdirs();
		final File[] files = new File[2];
		for (int i = 0; i < 2; i++) {
			// Keys u0 and u1 get file names generated from distinct URLs, so each has its own
			// file.
			map.setName("u" + i, map.generateName("http://example.invalid/u" + i + ".mp3"));
			files[i] = new File(map.getPath("u" + i));
			assertTrue(files[i].createNewFile());
		}
		// Reading u0 marks it recently used, leaving u1 the least recently used.
		map.getItem("u0");
		// A third key exceeds capacity 2 and evicts u1, whose file is deleted while u0 and its
		// file stay.
		map.setStatus("u2", CacheItem.CacheStatus.QUEUED);

		assertEquals(List.of("u1 true"), deleted);
		assertFalse(files[1].exists());
		assertTrue(files[0].exists());
		assertFalse(map.isCached("u1"));
	}
}
