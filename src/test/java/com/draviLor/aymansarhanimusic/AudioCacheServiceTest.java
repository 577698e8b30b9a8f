/*
 * Starts the cache service, binds to it through ServiceBinder, and checks one status change end to
 * end. The index is stored, the bound listener hears the change once, and a STATUS_CHANGE
 * broadcast carries the status and the URI.
 */
package com.draviLor.aymansarhanimusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends ServiceTestBase {

	@Test
	public void startedServiceServesBoundClientAndReportsStatusChanges() {
		send( AudioCacheService.ACTION_START );
		// The service must be declared in the manifest, or resolveService returns null.
		assertNotNull( app.getPackageManager().resolveService( new Intent( app, AudioCacheService.class ), 0 ) );
		@SuppressWarnings( "unchecked" )
		AudioCacheService service = ( ( ServiceBinder< AudioCacheService > )controller.get().onBind( new Intent() ) ).getService();
		List< String > heard = new ArrayList<>();
		service.setListener( ( uri, status ) -> heard.add( uri + " " + status ) );

		service.setItemStatusAt( "http://host/a.mp3", 3, CacheStatus.READY );
		// Broadcasts are queued on the main looper; idling delivers them before they are looked
		// up.
		shadowOf( getMainLooper() ).idle();

		// Exactly one entry shows that setItemStatusAt notifies once, not once for the index and
		// once for the status.
		assertEquals( List.of( "http://host/a.mp3 READY" ), heard );
		assertEquals( 3, service.getItem( "http://host/a.mp3" ).index );
		Intent change = last( AudioCacheService.ACTION_STATUS_CHANGE );
		assertEquals( "READY", change.getStringExtra( AudioCacheService.EXTRA_STATUS ) );
		// The URI travels in EXTRA_FILE here, not in EXTRA_FROM_URI.
		assertEquals( "http://host/a.mp3", change.getStringExtra( AudioCacheService.EXTRA_FILE ) );
	}

}
