/*
 * Callback that AudioCacheMap invokes with the URI and the new status on every setItemStatus call.
 */
package com.draviLor.aymansarhanimusic;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

public interface CacheListener {

	void onStatusChanged( String uri, CacheStatus status );

}
