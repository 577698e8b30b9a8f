/*
 * Base class for the service tests. Requests go straight into one AudioCacheService instance,
 * created on the first send and reused until a test clears controller. Services it starts are
 * taken from the application's started-service list by run. Broadcasts are read back from the
 * application by last.
 */
package com.draviLor.aymansarhanimusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts services as Android would: the client's intents go to one AudioCacheService, and the
 * services it starts are recorded and run by the test. AsyncTasks wait in a paused executor until settle().
 */
@RunWith( RobolectricTestRunner.class )
public abstract class ServiceTestBase {

	/**
	 * Tasks are held here until settle; a test can therefore check state between a request and its
	 * result.
	 */
	final PausedExecutorService executor = new PausedExecutorService();

	Application app;

	ServiceController< AudioCacheService > controller;

	@Before
	public void setUpHost() {
		// Points AsyncTask at the paused executor before each test, so no task runs on its own.
		ShadowPausedAsyncTask.overrideExecutor( executor );
		app = RuntimeEnvironment.getApplication();
	}

	/** Sends an action to AudioCacheService with String extras given as name, value pairs. */
	AudioCacheService send( String action, String... extras ) {
		Intent intent = new Intent( app, AudioCacheService.class ).setAction( action );
		// Extras are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < extras.length; i += 2 )
			intent.putExtra( extras[ i ], extras[ i + 1 ] );
		// Only the first send builds and creates the service; later sends reuse it, so its
		// in-memory cache carries over within a test.
		if ( controller == null )
			controller = Robolectric.buildService( AudioCacheService.class, intent ).create();
		// onStartCommand is called directly with startId 1 on every send.
		controller.get().onStartCommand( intent, 0, 1 );
		return controller.get();
	}

	/** Starts the service with the track at uri cached in file. */
	AudioCacheService cached( String uri, File file ) {
		AudioCacheService service = send( AudioCacheService.ACTION_START );
		service.setItemPath( uri, file.getPath() );
		service.setItemComplete( uri, true );
		return service;
	}

	/** Runs the service that was started next. */
	< T extends Service > ServiceController< T > run( Class< T > type ) {
		Intent started = shadowOf( app ).getNextStartedService();
		// Fails the test if the next started service is of a different class; if none was started,
		// started is null and this throws.
		assertEquals( type.getName(), started.getComponent().getClassName() );
		// Builds a new instance of the started service from the recorded intent and delivers it
		// one start command.
		return Robolectric.buildService( type, started ).create().startCommand( 0, 1 );
	}

	/** Runs the waiting background work, then delivers its results and broadcasts. */
	void settle() {
		// Runs the background parts of all queued tasks first.
		executor.runAll();
		// Then idles the main looper, which delivers onPostExecute or onCancelled and the
		// broadcasts they send.
		shadowOf( getMainLooper() ).idle();
	}

	Intent last( String action ) {
		Intent found = null;
		// Scans every broadcast sent so far and keeps the latest match, returning null when none
		// has that action.
		for ( Intent intent : shadowOf( app ).getBroadcastIntents() )
			if ( action.equals( intent.getAction() ) )
				found = intent;
		return found;
	}

}
