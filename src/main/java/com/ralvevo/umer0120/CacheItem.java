/*
 * A new item has an empty name, size 0, downloaded false and status READY; empty() makes a fresh
 * object each call.
 */
package com.ralvevo.umer0120;

/**
 * One cached URI: its local file name, size, downloaded flag and status.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String name = "";
	public int size;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;

	/**
	 * @return A new item with no file
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
