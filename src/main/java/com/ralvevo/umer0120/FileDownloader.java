/*
 * Handles one download per intent on the IntentService worker thread, streaming the body into a
 * .part file beside the target and renaming it into place only after the whole body is read. Every
 * answer is built by answer, which copies all request extras, so receivers can match an answer to
 * its request by FROM_URI or TO_PATH.
 */
package com.ralvevo.umer0120;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, sending ACCEPT_HEADER as the Accept header and
 * refusing the UNACCEPTABLE_MIME_TYPES. An existing file is kept unless OVERWRITE is set.
 * <p>
 * Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED or ERROR
 * (ERROR_MESSAGE), each with all the extras of its intent.
 */
public class FileDownloader extends IntentService {
	/**
	 * Least time between two PROGRESS broadcasts, in milliseconds.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	private Intent answer(Intent intent, String action) {
		Intent result = new Intent("com.ralvevo.umer0120.FileDownloader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		return result.putExtras(intent);
	}

	private void send(Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String fromUri = intent.getStringExtra("com.ralvevo.umer0120.extra.FROM_URI");
		final String accept = intent.getStringExtra("com.ralvevo.umer0120.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralvevo.umer0120.extra.UNACCEPTABLE_MIME_TYPES");
		final File file = new File(intent.getStringExtra("com.ralvevo.umer0120.extra.TO_PATH"));

		// Sends DOWNLOADED at once, with no DOWNLOADING or PROGRESS before it.
		if (file.exists() && !intent.getBooleanExtra("com.ralvevo.umer0120.extra.OVERWRITE", false)) {
			send(answer(intent, "DOWNLOADED"));
			return;
		}

		send(answer(intent, "DOWNLOADING"));

		// Written beside the target first, so that a failed download leaves no partial file.
		final File part = new File(file.getPath() + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(fromUri).openConnection();
			if (accept != null) connection.setRequestProperty("Accept", accept);

			if (connection instanceof HttpURLConnection) {
				final int code = ((HttpURLConnection) connection).getResponseCode();
				// Only HTTP connections get this check, and other schemes read the body
				// regardless; a 404, for example, ends as ERROR with the message "HTTP 404 for"
				// the URI.
				if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + fromUri);
			}

			String type = connection.getContentType();
			// Parameters and case are stripped, so "Audio/MPEG; charset=x" is compared as
			// "audio/mpeg"; an upper-case entry in the list never matches.
			if (type != null) type = type.split(";")[0].trim().toLowerCase(Locale.US);
			if (type != null && unacceptable != null && unacceptable.contains(type))
				throw new IOException("Unacceptable content type " + type + " for " + fromUri);

			// getContentLength gives -1 when the length is not known, and that -1 goes out as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			// The first read is always reported.
			long bytes = 0, lastProgress = -PROGRESS_INTERVAL;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// With reads at 1000, 1300 and 1600 ms, PROGRESS goes out at 1000 and 1600
					// only; the last chunk may go unreported, so completion is known from
					// DOWNLOADED.
					if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = SystemClock.uptimeMillis();
						send(answer(intent, "PROGRESS").putExtra("com.ralvevo.umer0120.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.ralvevo.umer0120.extra.TOTAL_BYTES", total));
					}
				}
			}

			if (!part.renameTo(file)) throw new IOException("Cannot write " + file);
			send(answer(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// Runs for any IOException, including a malformed URL, a refused type and a failed
			// rename.
			part.delete();
			send(answer(intent, "ERROR").putExtra("com.ralvevo.umer0120.extra.ERROR_MESSAGE",
				e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			// Runs on success and failure alike; other connection types have no disconnect.
			if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
		}
	}
}
