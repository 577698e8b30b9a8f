/*
 * Loads a saved cache back into memory as a started service. Each start command reads its file
 * name from the intent and runs one LoadTask on the serial AsyncTask queue. The task reads the
 * file's bytes in the background and rebuilds an AudioCacheMap through its parcel CREATOR. On the
 * main thread it then broadcasts LOADED with the map, ERROR with a null map, or CANCELLED.
 * Destroying the service cancels every task it has started.
 */
package com.draviLor.aymansarhanimusic;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Reads the file EXTRA_FILENAME among the app's private files back into an AudioCacheMap, off the
 * main thread, and broadcasts it in EXTRA_AUDIO_CACHE.
 */
public class AudioCacheLoader extends Service {

	/**
	 * Owns a single load; fileName goes into every broadcast it sends so receivers can tell loads
	 * apart.
	 */
	private class LoadTask extends AsyncTask< Void, Void, AudioCacheMap > {

		private final String fileName;

		LoadTask( String fileName ) {
			this.fileName = fileName;
		}

		/**
		 * Returns null for a missing or unreadable file.
		 */
		@Override
		protected AudioCacheMap doInBackground( Void... none ) {
			// The parcel is only a decoder for the saved bytes, and the finally block always
			// returns it to the pool.
			Parcel parcel = Parcel.obtain();
			try {
				byte[] bytes = Files.readAllBytes( new File( getFilesDir(), fileName ).toPath() );
				// unmarshall leaves the read position at the end of the data, so it must be
				// rewound to 0 before the CREATOR reads the item count.
				parcel.unmarshall( bytes, 0, bytes.length );
				parcel.setDataPosition( 0 );
				return AudioCacheMap.CREATOR.createFromParcel( parcel );
			} catch ( IOException | RuntimeException e ) {
				return null;
			} finally {
				parcel.recycle();
			}
		}

		@Override
		protected void onPostExecute( AudioCacheMap cache ) {
			// On ERROR the cache extra is still put, with a null value.
			Intent intent = broadcast( ( cache != null ) ? "LOADED" : "ERROR" );
			intent.putExtra( AudioCacheService.EXTRA_AUDIO_CACHE, cache );
			sendBroadcast( intent );
		}

		@Override
		protected void onCancelled( AudioCacheMap cache ) {
			// Runs instead of onPostExecute once the task is cancelled, even if the read already
			// finished, so no map is sent.
			sendBroadcast( broadcast( "CANCELLED" ) );
		}

		private Intent broadcast( String name ) {
			Intent intent = new Intent( "com.sampleaudio.player.AudioCacheLoader.broadcast." + name );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
			return intent;
		}

	}

	private final ArrayList< LoadTask > tasks = new ArrayList<>();

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		LoadTask task = new LoadTask( intent.getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		tasks.add( task );
		task.execute();
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// cancel(false) does not interrupt a read in progress; the task finishes and then reports
		// CANCELLED.
		for ( LoadTask task : tasks )
			task.cancel( false );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

}
