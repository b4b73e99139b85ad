package com.ralvevo.umer0120;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local cache manager, to track dynamic downloads.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Initial capacity passed to every new AudioCacheMap in this class.
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	/**
	 * Static, so registered maps are shared across service instances and survive onDestroy.
	 */
	private static Map<String, AudioCacheMap> cachesByKey;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private String savingFilename;
	private String loadingFilename;

	LocalBroadcastManager broadcaster;
	private StatusListener listener;
	private int foregroundCount;
	private long lastUpdateTime;
	private long lastSaveTime;
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Receive a start command with an action.
	 * <p>
	 * Handled actions:
	 * START - no action taken<br>
	 * SAVE_CACHE - start saving the given or {@link #currentFilename current} filename, optionally only if changed<br>
	 * LOAD_CACHE - start loading the given or {@link #currentFilename current} filename<br>
	 * SET_ITEM - no action taken<br>
	 * DOWNLOAD - start downloading a file into the cache, with optional autoplay<br>
	 * DELETE - start deleting a cached file<br>
	 * @param intent Input intent
	 * @param flags  Flags
	 * @param startId Start ID
	 * @return START_NOT_STICKY to avoid restart by itself
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		String s;
		// Every action returns START_NOT_STICKY, so the system does not restart the service by
		// itself after killing it.
		if (action.equals("com.ralvevo.umer0120.AudioCache.action.START")) return START_NOT_STICKY;

		if (action.equals("com.ralvevo.umer0120.AudioCache.action.SAVE_CACHE")) {
			s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename; if both are empty,
			// startSaver ignores the request.
			if ((s == null || s.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				s = currentFilename;

			// Checked after the fallback: with ONLY_IF_CHANGED and no update since the last
			// completed save, nothing is started.
			if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.ONLY_IF_CHANGED", false) && !hasChangesSinceSave()) return START_NOT_STICKY;
			saveCache(s);
			return START_NOT_STICKY;
		}

		if (action.equals("com.ralvevo.umer0120.AudioCache.action.LOAD_CACHE")) {
			s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
			// Same fallback as for saving; if both names are empty, loadFile ignores the request.
			if ((s == null || s.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				s = currentFilename;

			loadFile(s);
			return START_NOT_STICKY;
		}

		if (action.equals("com.ralvevo.umer0120.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ralvevo.umer0120.extra.OVERWRITE", false),
						autoplay = intent.getBooleanExtra("com.ralvevo.umer0120.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvevo.umer0120.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}

		if (action.equals("com.ralvevo.umer0120.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
			deleteItem(key);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * Inherited override of {@link android.app.Service#onLowMemory Service#onLowMemory},
	 * System calls this when running low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Inherited override of {@link android.app.Service#onTaskRemoved Service#onTaskRemoved},
	 * System calls this when app task removed.
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Inherited override of {@link android.app.Service#onCreate Service#onCreate} - initialize this service.
	 *
	 * <br>Initializes:
	 * {@link #broadcaster to sending and receiving broadcasts via local broadcast bus},
	 * {@link #notificationManager} and its notification channel,
	 * {@link #cache the main Audio Cache},
	 * and the receivers for downloader, saver, loader and updater broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id in getNotificationBuilder, since on
			// Android O and later a notification on an unknown channel is not shown.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Keeps the map from the field initializer or an earlier switch; only a missing or
		// EMPTY_CACHE map is replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);

		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevo.umer0120.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralvevo.umer0120.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralvevo.umer0120.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralvevo.umer0120.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralvevo.umer0120.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevo.umer0120.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevo.umer0120.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralvevo.umer0120.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Inherited override of {@link android.app.Service#onDestroy Service#onDestroy},
	 * System calls this to tear down service.
	 *
	 * <br>Teardown: the receivers on {@link #broadcaster}, a pending save and {@link #cache}.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged runs below, so this final save is not skipped by the
			// same-filename check in startSaver.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are unregistered, so no SAVED reply reaches this instance. It
		// must also run before cache is set to null, because startSaver returns early on a null
		// map.
		saveIfChanged();

		// Maps registered in the static cachesByKey outlive this service, so their listeners are
		// detached to stop them calling into a destroyed instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;
		super.onDestroy();
	}

	/**
	 * Inherited override of {@link android.app.Service#onBind Service#onBind},
	 * System calls this, and this returns a new {@link ServiceBinder} for this service.
	 *
	 * @param intent Input intent
	 * @return		 Binder holding this service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Inherited override of {@link android.app.Service#onUnbind Service#onUnbind},
	 * always returns true.
	 *
	 * @param intent Input intent
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Records the update time and reports status changes via broadcast and to the listener
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChange(String key, CacheItem.CacheStatus newStatus) {
			// Any status change counts as an unsaved change for hasChangesSinceSave.
			lastUpdateTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name.
			intent.putExtra("com.ralvevo.umer0120.extra.STATUS", newStatus.name());
			intent.putExtra("com.ralvevo.umer0120.extra.FILE", key);

			broadcaster.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChange(key, newStatus);
		}
	};

	/**
	 * Show notification
	 */
	private void showNotification(Notification notification) {
		// Each call counts one foreground request, and the completion handlers decrement it. The
		// same notification id is reused, so the notification is replaced rather than added.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
				return;
			}

			AudioCacheService.this.broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * If the specified cache is not null, then register as the new cache for filename, otherwise unregister.
	 *
	 * @param filename Filename for the cache map
	 * @param audioCache  Audio cache map
	 */
	public static void registerCache(String filename, AudioCacheMap audioCache) {
		// Null or empty filenames are ignored, so nothing is ever registered under an empty key.
		if (filename != null && filename.length() > 0) {
			if (cachesByKey == null) cachesByKey = new ConcurrentHashMap<>();

			// ConcurrentHashMap accepts no null values, so a null map means removal instead of
			// storing null.
			if (audioCache != null)
				cachesByKey.put(filename, audioCache);
			else
				cachesByKey.remove(filename);
		}
	}

	/**
	 * Mark a filename as not found in the shared preferences.
	 *
	 * @param context     Parent context
	 * @param filename the filename
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0) return;

		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putBoolean("notfound_"+filename, true);
		// apply writes the preference asynchronously.
		editor.apply();
	}

	/**
	 * If specified filename not empty and no save operation in progress for the same file,
	 * then registers the map for the filename and starts the saver service for it.
	 *
	 * @param filename Filename to save the map into
	 * @param audioCache   Audio cache map
	 */
	private void startSaver(String filename, AudioCacheMap audioCache) {
		if (filename == null || filename.length() == 0) return;
		if (audioCache == null) return;
		// Only one save per filename at a time; savingFilename is cleared by the saver receiver
		// when a matching SAVED, CANCELLED or ERROR arrives.
		if (filename.equals(savingFilename)) return;

		Intent saver = new Intent(this, AudioCacheSaver.class);
		// Only the filename travels in the intent, so the map is registered under it first, where
		// getCache can find it.
		registerCache(filename, audioCache);

		saver.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saver);
	}

	/**
	 * If filename is not empty and matches a registered cache, return that, otherwise return null.
	 *
	 * @param filename Filename to pick cache-map for
	 * @return Audio cache map
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() == 0) return null;
		if (cachesByKey != null) return cachesByKey.get(filename);

		return null;
	}

	static int defaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	String currentFilename = "";
	private String pendingFilename = "";
	/**
	 * Field initializers run in textual order, so deleteListener, declared above, is already set
	 * here. The status listener is attached in onCreate instead.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

	/**
	 * One builder is shared, so content text and progress set by one call remain in later builds
	 * until overwritten. setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	private void addPending(String fromUri) {
		// Set back to null whenever it becomes empty and created again on demand; adding a URI
		// twice keeps one entry.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fromUri);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevo.umer0120.extra.TO_PATH", toPath);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Start saving current filename
	 * @param filename The filename to be saved
	 */
	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * @return Tells if there has been any updates since the last save
	 */
	private boolean hasChangesSinceSave() {
		// Both values are wall-clock milliseconds. Example: an update at 1000 and a save at 1200
		// give false; a later update at 1300 gives true. lastSaveTime only moves when a matching
		// SAVED reply arrives, not when a save starts.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * If cache has been updated since last saved, saves now.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			saveCache(currentFilename);
		}
	}

	public final void setItemFlag(String fromUri, boolean downloaded) {
		if (cache != null) cache.setFlag(fromUri, downloaded);
	}

	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	public final void setItemSize(String fromUri, int size) {
		if (cache != null) cache.setSize(fromUri, size);
	}

	public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
		if (cache != null) cache.setSizeAndStatus(fromUri, size, status);
	}

	/**
	 * Switches the {@link #cache} to the cache registered for filename, and if forced merges the current cache into it.
	 * If no cache is registered yet, a new one is created, registered and loaded from file.
	 *
	 * @param filename Filename to switch cache to
	 * @param force Should merge changes into new cache
	 */
	final void switchCache(String filename, boolean force) {
		AudioCacheMap c = getCache(filename);

		// No registered map: a new empty one becomes current at once and the file is loaded in the
		// background, with its LOADED result arriving later.
		if (c == null) {
			cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
			cache.statusListener = statusListener;

			registerCache(filename, cache);
			loadFile(filename);
		} else {
			// Listeners are reattached because onDestroy clears them on maps that stay registered.
			c.deleteListener = deleteListener;
			c.statusListener = statusListener;

			if (force && cache != null && c != cache)
				c.transferFrom(cache);

			cache = c;
		}

		currentFilename = filename;
	}

	/**
	 * Start background download of a URL
	 * @param fromUri The URL
	 * @param overwrite Overwrite if already downloaded
	 * @param autoplay Autoplay when downloaded
	 * @param autoplayIntent The pending intent sent for autoplay
	 * @return The boolean FALSE if there was a blocking condition, TRUE otherwise or if dupe-asset
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already in flight returns true without showing or counting another notification.
		if (isPending(fromUri)) return true;

		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

		if (!overwrite && cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);

			// A cached entry whose file is gone falls through to a fresh download.
			if (new File(path).exists()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		if (!NetworkChecker.isOnline()) return false;

		showNotification(getNotificationBuilder().setContentText("").build());
		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

		new File(cache.getDirectory()).mkdirs();
		// The new name is stored before getPath is read below, so TO_PATH points at the newly
		// named file.
		String filename = cache.generateName(fromUri);
		cache.setName(fromUri, filename);

		Intent downloader = new Intent(this, FileDownloader.class);
		downloader.putExtra("com.ralvevo.umer0120.extra.FROM_URI", fromUri);
		downloader.putExtra("com.ralvevo.umer0120.extra.TO_PATH", cache.getPath(fromUri));
		downloader.putExtra("com.ralvevo.umer0120.extra.ACCEPT_HEADER", "audio/*");
		downloader.putExtra("com.ralvevo.umer0120.extra.AUTOPLAY", autoplay);
		// Lets the downloader receiver tell whether a result belongs to the cache that is current
		// when it arrives.
		downloader.putExtra("com.ralvevo.umer0120.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloader.putExtra("com.ralvevo.umer0120.extra.TIMESTAMP", System.currentTimeMillis());


		if (autoplayIntent != null) downloader.putExtra("com.ralvevo.umer0120.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloader.putExtra("com.ralvevo.umer0120.extra.OVERWRITE", false);

		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		downloader.putStringArrayListExtra("com.ralvevo.umer0120.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloader);
		// Removed again by the receivers on DOWNLOADED, CANCELLED or ERROR.
		addPending(fromUri);
		return true;
	}

	/**
	 * Synonymous with {@link #startDownload}, but with all non-essential parameters defaulted.
	 * @param fromUri The URL
	 * @return The boolean FALSE if there was a blocking condition, TRUE otherwise or if dupe-asset
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	public final boolean deleteItem(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!NetworkChecker.isOnline()) return false;
		if (!cache.isCached(fromUri)) return false;

		final String path = cache.getPath(fromUri);
		// An entry without a path has nothing to delete and counts as success.
		if (path == null || path.length() <= 0) return true;

		// If got here, then locally available, also check if file actually present, otherwise wasted operation:
		if (!new File(path).exists()) {
			// Not-found file treated as successfully deleted:
			cache.setFlag(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			return true;
		}

		FileDeleteTask deletion = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean deleted) {
				// cache is read when the callback runs, so it acts on whichever map is current at
				// that moment.
				if (deleted) {
					cache.setFlag(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastDeleted(fromUri, path);
				} else {
					broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
				}
			}
		});

		deletion.execute(path);
		return true;
	}

	/**
	 * Returns the CacheItem for fromUri from the current cache, or an empty item if there is no cache.
	 *
	 * @param fromUri The fromUri to search cache for
	 * @return The shared CacheItem
	 */
	public final CacheItem getItem(String fromUri) {
		if (cache != null)
			return cache.getItem(fromUri);

		// With no map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	final boolean isPending(String fromUri) {
		if (pendingDownloads == null || fromUri == null) return false;
		return pendingDownloads.contains(fromUri);
	}

	/**
	 * Check if a given fromUri is marked as downloaded in the current cache
	 *
	 * @param fromUri The fromUri to check
	 * @return True if the asset is marked as downloaded
	 */
	public final boolean isDownloaded(String fromUri) {
		if (cache != null) return cache.isDownloaded(fromUri);
		return false;
	}

	/**
	 * Check if a given fromUri has been cached as per cache key map
	 *
	 * @param fromUri The fromUri to check
	 * @return True if the asset exists in cache KEY-map
	 */
	public final boolean isCached(String fromUri) {
		if (cache != null) return cache.isCached(fromUri);
		return false;
	}

	/**
	 * Get local path of a given remote file
	 *
	 * @param fromUri The fromUri to search
	 * @return The local filesystem path, or empty string
	 */
	public final String getItemPath(String fromUri) {
		if (cache != null) return cache.getPath(fromUri);
		return "";
	}

	/**
	 * Get local name (not filepath) of a given remote file
	 *
	 * @param fromUri The fromUri to search
	 * @return The local filename, or empty string
	 */
	public final String getItemName(String fromUri) {
		if (cache != null) return cache.getName(fromUri);
		return "";
	}

	/**
	 * Get the directory of the current cache
	 *
	 * @return The cache directory, or empty string
	 */
	public final String getDirectory() {
		if (cache != null) return cache.getDirectory();
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevo.umer0120.extra.TO_PATH", toPath);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevo.umer0120.extra.TO_PATH", toPath);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.FILE", "");

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevo.umer0120.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ralvevo.umer0120.extra.FILE", filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * If no load of the same file is in progress, starts the loader service for it.
	 *
	 * @param filename Filename to load from disk
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() == 0) return;
		// A second load of the same file is ignored until loadingFilename is cleared by a
		// non-merge LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
		if (filename.equals(loadingFilename)) return;

		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loader);

		if (filename.equals(pendingFilename)) pendingFilename = "";
	}

	/**
	 * Receives results of the cache saver service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			String s;

			if ("com.ralvevo.umer0120.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
				// Replies for a file other than the one being saved are ignored, so an older reply
				// cannot clear a newer save.
				if (s != null && s.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralvevo.umer0120.extra.FILENAME", s);
					broadcaster.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// Whatever the outcome of the save, a load waiting in pendingFilename is
					// started after it.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}

				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
				if (s != null && s.equals(savingFilename)) {
					broadcastCancelled(s);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
				if (s != null && s.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives results of the cache loader service.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			String s;

			if ("com.ralvevo.umer0120.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
				if (s == null || s.length() <= 0) {
					return;
				}

				// Merge mode: the map loaded from s absorbs the current entries and becomes the
				// current map under currentFilename; the file s and its registration are then
				// removed.
				if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.MERGE_AND_DELETE", false)) {
					// Merging the current file would delete it below, so that case returns early.
					if (s.equals(currentFilename)) return;

					AudioCacheMap c = getCache(s);
					if (c == null) return;

					c.deleteListener = deleteListener;
					c.statusListener = statusListener;

					if (c != cache && cache != null)
						c.transferFrom(cache);

					cache = c;

					// Registered under the current filename so the next save writes the merged map
					// there.
					registerCache(currentFilename, cache);

					File file = getFileStreamPath(s);
					final String path = file.getAbsolutePath();

					if (file.exists()) {
						FileDeleteTask deletion = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean deleted) {
								// The result of deleting the merged file is not used
							}
						});

						deletion.execute(path);
					}

					// Stores "notfound_" plus the filename in the "AudioCacheService" preferences,
					// the same mark a merge load sets when the file is missing.
					AudioCacheService.markNotFound(AudioCacheService.this, s);

					if (cachesByKey != null)
						cachesByKey.remove(s);

					// Counts the merge as an unsaved change, so saveIfChanged will persist it.
					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(s);
					return;
				}

				// A load result for a file other than the current one is dropped without switching
				// the cache; the file may be loaded again later.
				if (!s.equals(currentFilename)) {
					if (s.equals(loadingFilename)) loadingFilename = "";
					return;
				}

				// force merges the current map into the registered one when the two differ.
				switchCache(s, true);
				if (s.equals(pendingFilename)) pendingFilename = "";

				lastUpdateTime = System.currentTimeMillis();
				broadcastLoaded(s);
				loadingFilename = "";
				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
				if (s == null || !s.equals(loadingFilename)) {
					return;
				}

				broadcastCancelled(s);
				loadingFilename = "";
				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");

				// In merge mode a missing file is only marked as not found; loadingFilename is
				// left as it is and no error is broadcast.
				if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, s);
					return;
				}

				if (s == null || !s.equals(loadingFilename)) {
					return;
				}

				broadcastError();
				loadingFilename = "";
				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				s = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");

				// Merge-mode errors are ignored, and loadingFilename is left as it is.
				if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.MERGE_AND_DELETE", false)) {
					return;
				}

				if (s == null || !s.equals(loadingFilename)) {
					return;
				}

				broadcastError();
				loadingFilename = "";
				return;
			}
		}
	}

	/**
	 * Receives results of the cache updater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			String key, path;
			PendingIntent autoplay;

			if ("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.ralvevo.umer0120.extra.KEY");
				if (key == null || key.length() <= 0) return;

				path = intent.getStringExtra("com.ralvevo.umer0120.extra.PATH");

				if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.AUTOPLAY", false)) {
					autoplay = intent.getParcelableExtra("com.ralvevo.umer0120.extra.AUTOPLAY_INTENT");

					if (autoplay != null) {
						try {
							autoplay.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// Only a pending URI adjusts the foreground count; any other result is still
				// broadcast.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					foregroundCount--;

					// Clamped at zero so extra completion replies cannot push the count negative;
					// the foreground notification is removed only when the count reaches zero.
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}

					return;
				}

				broadcastDownloaded(key, path);
				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ralvevo.umer0120.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}

				foregroundCount--;

				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}

				return;
			}

			if ("com.ralvevo.umer0120.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ralvevo.umer0120.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}

				foregroundCount--;

				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}

				return;
			}
		}
	}

	/**
	 * Receives progress and results of the file downloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.ralvevo.umer0120.extra.AUDIO_CACHE_FILENAME");
			String fromUri, toPath;
			PendingIntent autoplay;
			// Each download carries the cache filename that was current when it started. Results
			// for another file are handled here only if the current map already marks the URI as
			// downloaded.
			final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

			if ("com.ralvevo.umer0120.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				// Same rule as above: a non-current result is used only if the current map marks
				// the URI as downloaded.
				if (!isCurrent && !cache.isDownloaded(fromUri)) return;

				toPath = intent.getStringExtra("com.ralvevo.umer0120.extra.TO_PATH");

				cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				addPending(fromUri);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralvevo.umer0120.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ralvevo.umer0120.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.ralvevo.umer0120.extra.TO_PATH", toPath);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			if ("com.ralvevo.umer0120.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isCurrent || cache.isDownloaded(fromUri)) {
					toPath = intent.getStringExtra("com.ralvevo.umer0120.extra.TO_PATH");
					cache.setFlag(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);


					if (intent.getBooleanExtra("com.ralvevo.umer0120.extra.AUTOPLAY", false)) {
						autoplay = intent.getParcelableExtra("com.ralvevo.umer0120.extra.AUTOPLAY_INTENT");

						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Read before the URI is removed from pendingDownloads below; after the
					// removal isPending would always report false.
					boolean cancelDownloadingNotification = isCurrent || isPending(fromUri);

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					broadcastDownloaded(fromUri, toPath);

					if (cancelDownloadingNotification) {
						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Both blocks can run for one broadcast: a non-current download whose URI is
				// downloaded in the current map updates that map and is also forwarded.
				if (!isCurrent) {
					// Downloads for another cache file are recorded by the updater service
					toPath = intent.getStringExtra("com.ralvevo.umer0120.extra.TO_PATH");
					if (cacheFilename == null || cacheFilename.isEmpty()) return;
					if (fromUri == null || fromUri.isEmpty()) return;
					if (toPath == null || toPath.isEmpty()) return;

					Intent updater = new Intent("com.ralvevo.umer0120.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// All original extras, autoplay included, are copied; KEY and PATH are the
					// names the updater receiver reads back.
					updater.putExtras(intent.getExtras());
					updater.putExtra("com.ralvevo.umer0120.extra.AUDIO_CACHE_FILENAME", cacheFilename);
					updater.putExtra("com.ralvevo.umer0120.extra.KEY", fromUri);
					updater.putExtra("com.ralvevo.umer0120.extra.PATH", toPath);

					ContextCompat.startForegroundService(AudioCacheService.this, updater);
				}

				return;
			}

			if ("com.ralvevo.umer0120.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.isDownloaded(fromUri)) return;

				final long progressBytes = intent.getLongExtra("com.ralvevo.umer0120.extra.PROGRESS_BYTES", 0),
						totalBytes = intent.getLongExtra("com.ralvevo.umer0120.extra.TOTAL_BYTES", 0);

				toPath = intent.getStringExtra("com.ralvevo.umer0120.extra.TO_PATH");

				final String name;

				if (toPath != null) {
					// Show only the last path segment
					int ix = toPath.lastIndexOf('/');
					// A backslash is used only when there is no slash. Example: "/a/b/track.mp3"
					// becomes "track.mp3"; with neither separator the whole string is kept.
					if (ix < 0) ix = toPath.lastIndexOf('\\');
					if (ix >= 0) {
						++ix;
						toPath = toPath.substring(ix);
					}
					name = toPath;
				} else
					name = "";

				// Byte counts are narrowed to int, so values above 2,147,483,647 wrap. A total of
				// 0 with indeterminate false shows no progress bar.
				Notification update = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, update);
				return;
			}

			if ("com.ralvevo.umer0120.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.isDownloaded(fromUri)) return;

				cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

				if (isCurrent || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					foregroundCount--;

					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}

			if ("com.ralvevo.umer0120.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cache.isDownloaded(fromUri)) return;

				cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				String errText = intent.getStringExtra("com.ralvevo.umer0120.extra.ERROR_MESSAGE");

				if (errText != null && errText.length() > 0)
					broadcastErrorFor(fromUri, errText);
				else
					broadcastError();

				if (isCurrent || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}
		}
	}
}
