/*
 * Callback receiving an item's key and its new cache status.
 */
package com.ralvevo.umer0120;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void onStatusChange(String key, CacheItem.CacheStatus newStatus);
}
