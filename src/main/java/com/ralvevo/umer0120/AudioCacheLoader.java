/*
 * Loads a saved audio cache file on the IntentService worker thread and hands the resulting map to
 * AudioCacheService under the same filename, then sends one local broadcast whose action tells the
 * outcome. The MERGE_AND_DELETE flag is not acted on here; it is only copied into the answer for
 * the receiver.
 */
package com.ralvevo.umer0120;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new {@link AudioCacheMap} and
 * registers it for that filename ({@link AudioCacheService#registerCache}). Answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME, and with the MERGE_AND_DELETE flag of its intent.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra("com.ralvevo.umer0120.extra.FILENAME");
		String action = "com.ralvevo.umer0120.AudioCacheLoader.broadcast.LOADED";

		try {
			// FileNotFoundException must be caught before IOException, its superclass, so that a
			// missing file is reported apart from a read or parse failure.
			AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
		} catch (FileNotFoundException e) {
			action = "com.ralvevo.umer0120.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.ralvevo.umer0120.AudioCacheLoader.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ralvevo.umer0120.extra.FILENAME", filename);
		result.putExtra("com.ralvevo.umer0120.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ralvevo.umer0120.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
