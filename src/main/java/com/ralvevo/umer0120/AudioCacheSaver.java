/*
 * Saves a registered audio cache map back to its file on the worker thread, running as a
 * foreground service while it works. The answer is ERROR both when no map is registered for
 * FILENAME, in which case the file is left untouched, and when the write fails.
 */
package com.ralvevo.umer0120;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME ({@link AudioCacheService#getCache}) to that file
 * in the app's files, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service that was started with startForegroundService into the foreground, as Android
	 * requires.
	 */
	static void startForegroundFor(Service service) {
		// AudioCacheSaver and AudioCacheUpdater both call this, using the same notification id and
		// the channel id "audio_cache".
		service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, so it happens once per service instance and before any intent is
		// handled.
		startForegroundFor(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.ralvevo.umer0120.AudioCacheSaver.broadcast.ERROR";

		if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(filename));
				action = "com.ralvevo.umer0120.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
