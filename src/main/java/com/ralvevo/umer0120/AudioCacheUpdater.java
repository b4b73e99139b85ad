/*
 * Acts only on the SET_DOWNLOADED action; any other intent is ignored and gets no answer. It
 * prefers the map already registered with AudioCacheService, so live users of that cache see the
 * change, and otherwise works on a map read from the file that exists only for this write.
 */
package com.ralvevo.umer0120;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks KEY downloaded at
 * PATH in the cache of AUDIO_CACHE_FILENAME (the registered map, else read from its file) and
 * saves that file. Answers SAVED or ERROR, with the extras of its intent (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForegroundFor(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.ralvevo.umer0120.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		final String filename = intent.getStringExtra("com.ralvevo.umer0120.extra.AUDIO_CACHE_FILENAME"),
				key = intent.getStringExtra("com.ralvevo.umer0120.extra.KEY"),
				path = intent.getStringExtra("com.ralvevo.umer0120.extra.PATH");
		String action = "com.ralvevo.umer0120.AudioCacheUpdater.broadcast.SAVED";

		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) cache = AudioCacheMap.readFrom(getFileStreamPath(filename));

			// Only the last path component of PATH is kept, e.g. abc.mp3 for
			// /x/audio_cache/abc.mp3; getPath later rebuilds the full path from getDirectory.
			cache.setName(key, new File(path).getName());
			cache.setFlag(key, true);
			cache.writeTo(getFileStreamPath(filename));
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.ralvevo.umer0120.AudioCacheUpdater.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so a receiver can tell which download the answer is for.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
