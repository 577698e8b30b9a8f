/*
 * Holds mutable public fields for one cached track. The defaults are an empty path, NONE, not
 * complete and index 0; empty() returns a new default item on every call.
 */
package com.draviLor.aymansarhanimusic;

/**
 * One cached track: the path of its file, its status, whether the file is whole, and its index.
 */
public class CacheItem {

	public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";

	public CacheStatus status = CacheStatus.NONE;

	public boolean complete;

	public int index;

	public static CacheItem empty() {
		return new CacheItem();
	}

}
