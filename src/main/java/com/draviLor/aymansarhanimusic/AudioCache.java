/*
 * Declares the operations on a per-URI track cache. Callers read an item's status, path, file name
 * and completeness, set each of its fields, build a file path inside the cache folder, and
 * register one listener for status changes.
 */
package com.draviLor.aymansarhanimusic;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

/**
 * The audio cache: one CacheItem per track URI, with the path of its file in the cache folder.
 */
public interface AudioCache {

	CacheItem getItem( String uri );

	boolean hasItem( String uri );

	boolean isCached( String uri );

	CacheStatus getItemStatus( String uri );

	String getItemFilePath( String uri );

	String getItemFileName( String uri );

	String createFilePath( String uri );

	String getCacheDirPath();

	void setListener( CacheListener listener );

	void setItemIndex( String uri, int index );

	void setItemStatusAt( String uri, int index, CacheStatus status );

	void setItemStatus( String uri, CacheStatus status );

	void setItemPath( String uri, String path );

	void setItemComplete( String uri, boolean complete );

}
