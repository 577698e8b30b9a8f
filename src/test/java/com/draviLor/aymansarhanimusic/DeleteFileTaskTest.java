/*
 * Checks deletion of a cached track through the service. A successful delete removes the file,
 * resets the item to READY and not cached, and broadcasts DELETED with the URI and path. The
 * result is still reported after the service is destroyed. A failed delete sends ERROR and keeps
 * the item cached.
 */
package com.draviLor.aymansarhanimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DeleteFileTaskTest extends ServiceTestBase {

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = File.createTempFile( "track", ".mp3" );
		// The item is marked complete with the temp file as its path, so the service treats it as
		// cached.
		AudioCacheService service = cached( "http://host/a.mp3", file );

		send( AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, "http://host/a.mp3" );
		// The delete runs in the paused executor, so nothing happens until settle.
		settle();

		assertFalse( file.exists() );
		// After deletion the item returns to READY, not NONE, and is no longer complete.
		assertEquals( CacheStatus.READY, service.getItemStatus( "http://host/a.mp3" ) );
		assertFalse( service.isCached( "http://host/a.mp3" ) );
		Intent deleted = last( AudioCacheService.ACTION_DELETED );
		assertEquals( "http://host/a.mp3", deleted.getStringExtra( AudioCacheService.EXTRA_FROM_URI ) );
		assertEquals( file.getPath(), deleted.getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
	}

	@Test
	public void deleteEndingAfterTheServiceStopsStillReports() throws Exception {
		File file = File.createTempFile( "track", ".mp3" );
		cached( "http://host/a.mp3", file );

		send( AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, "http://host/a.mp3" );
		// The service is destroyed before the task runs; the delete still finishes and broadcasts
		// DELETED.
		controller.destroy();
		settle();

		assertFalse( file.exists() );
		assertEquals( file.getPath(), last( AudioCacheService.ACTION_DELETED ).getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
	}

	@Test
	public void failedDeleteSendsTheMessage() throws Exception {
		File folder = Files.createTempDirectory( "track" ).toFile();
		// A folder with a file inside cannot be removed by File.delete, so the task reports
		// failure.
		assertTrue( new File( folder, "part" ).createNewFile() );
		AudioCacheService service = cached( "http://host/a.mp3", folder );

		send( AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, "http://host/a.mp3" );
		settle();

		Intent error = last( AudioCacheService.ACTION_ERROR );
		// The failure message names the path that could not be deleted.
		assertEquals( "Unable to delete file " + folder.getPath(), error.getStringExtra( AudioCacheService.EXTRA_ERROR_MESSAGE ) );
		assertEquals( "http://host/a.mp3", error.getStringExtra( AudioCacheService.EXTRA_FILE ) );
		// Because the delete failed, the item keeps its complete flag.
		assertTrue( service.isCached( "http://host/a.mp3" ) );
	}

}
