/*
 * Runs saves and loads end to end. A map is saved to a file and restored into a new service. A
 * missing file reports ERROR. A load asked for during a save waits until the save has finished.
 * Destroying the service saves under the default file name.
 */
package com.draviLor.aymansarhanimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

import org.junit.Test;

public class AudioCacheSaverTest extends ServiceTestBase {

	/**
	 * File name the service uses when the request gives no EXTRA_FILENAME, as the last test
	 * asserts on both saves.
	 */
	private static final String DEFAULT_NAME = "com.sampleaudio.player_cache.dat";

	@Test
	public void savedCacheComesBackWholeInAFreshService() {
		AudioCacheService service = send( AudioCacheService.ACTION_START );
		// Sets index 2 and DOWNLOADED in one call, so the round trip checks that both fields
		// survive.
		service.setItemStatusAt( "http://host/a.mp3", 2, CacheStatus.DOWNLOADED );
		service.setItemPath( "http://host/a.mp3", "/music/a" );
		service.setItemComplete( "http://host/a.mp3", true );
		// A second URI that has only a status set shows that items with otherwise default fields
		// also survive.
		service.setItemStatus( "http://host/b.mp3", CacheStatus.ERROR );
		send( AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c.dat" );
		run( AudioCacheSaver.class );
		settle();
		assertEquals( "c.dat", last( AudioCacheService.ACTION_SAVED ).getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		// Destroying and clearing the controller makes the next send build a fresh service, so the
		// data can only come from the file.
		controller.destroy();
		controller = null;

		service = send( AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c.dat" );
		run( AudioCacheLoader.class );
		settle();

		assertEquals( "c.dat", last( AudioCacheService.ACTION_LOADED ).getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		CacheItem item = service.getItem( "http://host/a.mp3" );
		// Joining the four fields into one string checks path, status, complete and index in a
		// single assert.
		assertEquals( "/music/a DOWNLOADED true 2", item.path + " " + item.status + " " + item.complete + " " + item.index );
		assertEquals( CacheStatus.ERROR, service.getItemStatus( "http://host/b.mp3" ) );
	}

	@Test
	public void missingFileFailsToLoad() {
		send( AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "none.dat" );
		run( AudioCacheLoader.class );
		settle();

		assertNotNull( last( AudioCacheService.ACTION_ERROR ) );
		// No LOADED broadcast means a failed read never sends a map.
		assertNull( last( AudioCacheService.ACTION_LOADED ) );
	}

	@Test
	public void loadAskedDuringSaveStartsAfterSaved() {
		send( AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c.dat" );
		// The load is asked for before the saver has even run.
		send( AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c.dat" );
		run( AudioCacheSaver.class );
		// Right after the saver starts, no loader has been started yet, so the service is holding
		// the load until SAVED.
		assertNull( shadowOf( app ).peekNextStartedService() );
		settle();

		// The loader starts only after settle delivered SAVED.
		run( AudioCacheLoader.class );
		settle();
		assertNotNull( last( AudioCacheService.ACTION_LOADED ) );
	}

	@Test
	public void destroyedServiceSavesTheLoadedFileUnderTheDefaultName() {
		// With no filename extra, the saver must receive DEFAULT_NAME.
		send( AudioCacheService.ACTION_SAVE_CACHE );
		assertEquals( DEFAULT_NAME, run( AudioCacheSaver.class ).getIntent().getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		settle();
		AudioCacheService service = send( AudioCacheService.ACTION_LOAD_CACHE );
		run( AudioCacheLoader.class );
		settle();

		// Destroying the service starts another save, and it too must use DEFAULT_NAME.
		controller.destroy();

		assertEquals( DEFAULT_NAME, run( AudioCacheSaver.class ).getIntent().getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		// The loaded file held an empty cache, so the URI still reads as NONE.
		assertEquals( CacheStatus.NONE, service.getItemStatus( "http://host/a.mp3" ) );
	}

}
