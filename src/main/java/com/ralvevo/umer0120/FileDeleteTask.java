/*
 * Uses only the first path passed to execute and ignores the rest. The result is true when the
 * file was deleted or was not there; with a null callback the result is dropped.
 */
package com.ralvevo.umer0120;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		final File file = new File(paths[0]);
		// A file that is already gone counts as deleted.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) callback.onResult(deleted);
	}
}
