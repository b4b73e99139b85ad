/*
 * Keeps an access-ordered LinkedHashMap from remote URI to CacheItem, so every get or put moves a
 * URI to the newest end and the eldest entry is the least recently used. Setters create an item on
 * first use through itemFor, and that put may push out the eldest entry and delete its file. Item
 * reads and writes take the map's own lock. writeTo and readFrom store the entries as a JSON
 * array, and AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater drive them.
 */
package com.ralvevo.umer0120;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: remote URI (fromUri) to {@link CacheItem}, holding at most capacity entries.
 * An entry pushed out past the capacity (the least recently used one) has its file deleted, and
 * the {@link #deleteListener} is told.
 */
public class AudioCacheMap {
	/**
	 * Told of a file that the map deleted itself.
	 */
	public interface DeleteListener {
		void onDelete(String fromUri, String path, boolean success);
	}

	/**
	 * Stands for "no cache"; holds nothing.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	/**
	 * Called by setStatus after the lock is released, so it runs without holding this map's lock.
	 */
	StatusListener statusListener;
	DeleteListener deleteListener;

	private final int capacity;
	/**
	 * The third argument, true, orders entries by access: get and put count as use, containsKey
	 * does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put and removes at most one entry, which keeps the size at or below
			// capacity; with capacity 2 and entries A and B, putting C gives size 3, so A goes.
			if (size() <= capacity) return false;

			final String path = pathOf(eldest.getValue().name);
			final File file = new File(path);
			// An item with no name maps to an empty path and has no file; the listener hears only
			// of files that existed, but the entry is dropped either way.
			if (path.length() > 0 && file.exists()) {
				final boolean success = file.delete();
				if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), path, success);
			}
			return true;
		}
	};

	/**
	 * A capacity of 0, as EMPTY_CACHE has, keeps nothing: itemFor puts the new item,
	 * removeEldestEntry sees size 1 > 0 and drops it, so setters change a detached item.
	 */
	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item for fromUri, created for a new URI.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized void setFlag(String fromUri, boolean downloaded) {
		itemFor(fromUri).downloaded = downloaded;
	}

	/**
	 * Sets the status and tells the {@link #statusListener}.
	 */
	public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		synchronized (this) {
			itemFor(fromUri).status = status;
		}
		if (statusListener != null) statusListener.onStatusChange(fromUri, status);
	}

	public synchronized void setSize(String fromUri, int size) {
		itemFor(fromUri).size = size;
	}

	/**
	 * The two steps take the lock separately, so another thread can see the new size before the
	 * new status.
	 */
	public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
		setSize(fromUri, size);
		setStatus(fromUri, status);
	}

	public synchronized void setName(String fromUri, String name) {
		itemFor(fromUri).name = name;
	}

	public synchronized boolean isCached(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized boolean isDownloaded(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * @return The item held for fromUri, or an empty item
	 */
	public synchronized CacheItem getItem(String fromUri) {
		// An item held in the map is returned itself, so changing its public fields changes the
		// cache without the lock; the empty item is a fresh object each call.
		final CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return The local file name, or empty string
	 */
	public synchronized String getName(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null && item.name != null ? item.name : "";
	}

	/**
	 * @return The local path (directory and name), or empty string for an item with no name
	 */
	public String getPath(String fromUri) {
		return pathOf(getName(fromUri));
	}

	private String pathOf(String name) {
		if (name == null || name.length() == 0) return "";
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * Downloads go to "audio_cache" in the temporary directory, which Android sets to the app's
	 * cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * @return A new unique file name, with the extension of the remote file
	 */
	public String generateName(String fromUri) {
		// For a URI ending in /song.mp3 the name is a random UUID plus .mp3, and for
		// archive.tar.gz only .gz is kept; a segment with no dot, or an extension of more than
		// eight word characters, adds nothing.
		final String segment = Uri.parse(fromUri).getLastPathSegment();
		final int dot = segment != null ? segment.lastIndexOf('.') : -1;
		final String ext = dot >= 0 ? segment.substring(dot) : "";
		return UUID.randomUUID().toString() + (ext.matches("\\.\\w{1,8}") ? ext : "");
	}

	/**
	 * Takes in the other map's entries; they replace entries of the same URI.
	 */
	public void transferFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, released before this map's lock is taken, so
		// both are never held at once; the CacheItem objects are shared, not copied, and the puts
		// may push out this map's eldest entries.
		final Map<String, CacheItem> taken;
		synchronized (other) {
			taken = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(taken);
		}
	}

	/**
	 * Writes the entries to a file, as a JSON array of items.
	 */
	void writeTo(File file) throws IOException {
		// The JSON is built under the lock and the file written after it is released, so a slow
		// write does not hold up other callers.
		final JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					array.put(new JSONObject().put("uri", entry.getKey()).put("name", item.name).put("size", item.size)
						.put("downloaded", item.downloaded).put("status", item.status.name()));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads a map that {@link #writeTo} wrote, with the default capacity and no listeners.
	 */
	static AudioCacheMap readFrom(File file) throws IOException {
		// A missing file surfaces as FileNotFoundException; bad JSON or an unknown status name
		// becomes an IOException. Missing name, size and downloaded read as empty, 0 and false, a
		// missing status as READY.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);

			final JSONArray array = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				final CacheItem item = map.itemFor(o.getString("uri"));
				item.name = o.optString("name");
				item.size = o.optInt("size");
				item.downloaded = o.optBoolean("downloaded");
				item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "READY"));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
