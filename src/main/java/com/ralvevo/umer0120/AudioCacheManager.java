/*
 * Declares the cache calls a bound client makes, each keyed by the remote URI string (fromUri),
 * the same key AudioCacheMap uses for its entries; the setters match AudioCacheMap's setFlag,
 * setStatus, setSize and setSizeAndStatus.
 */
package com.ralvevo.umer0120;

import android.app.PendingIntent;

/**
 * The calls of {@link AudioCacheService} that a bound client makes on it.
 */
public interface AudioCacheManager {
	CacheItem getItem(String fromUri);

	boolean isCached(String fromUri);

	boolean isDownloaded(String fromUri);

	String getItemPath(String fromUri);

	String getItemName(String fromUri);

	String getDirectory();

	void setItemFlag(String fromUri, boolean downloaded);

	void setItemStatus(String fromUri, CacheItem.CacheStatus status);

	void setItemSize(String fromUri, int size);

	void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	boolean deleteItem(String fromUri);
}
