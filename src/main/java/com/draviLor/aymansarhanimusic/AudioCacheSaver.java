/*
 * Saves an in-memory cache to disk as a started service. Each start command takes an AudioCacheMap
 * and a file name from the intent and runs one SaveTask on the serial AsyncTask queue. The task
 * marshals the map's parcel bytes into the app's files directory and broadcasts SAVED, ERROR or
 * CANCELLED on the main thread. Destroying the service cancels its tasks, but a write that has
 * already finished still reports its real result.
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
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, as its parcel bytes, to the file EXTRA_FILENAME
 * among the app's private files, off the main thread, and reports by broadcast.
 */
public class AudioCacheSaver extends Service {

	/**
	 * Holds the map to save and the target file name.
	 */
	private class SaveTask extends AsyncTask< Void, Void, Boolean > {

		private final AudioCacheMap cache;

		private final String fileName;

		SaveTask( AudioCacheMap cache, String fileName ) {
			this.cache = cache;
			this.fileName = fileName;
		}

		@Override
		protected Boolean doInBackground( Void... none ) {
			Parcel parcel = Parcel.obtain();
			try {
				// The bytes are laid out by AudioCacheMap.writeToParcel, so AudioCacheLoader can
				// only read files whose format matches AudioCacheMap.CREATOR.
				cache.writeToParcel( parcel, 0 );
				// Files.write with no options creates the file or truncates an existing one, so
				// each save replaces the previous contents.
				Files.write( new File( getFilesDir(), fileName ).toPath(), parcel.marshall() );
				return true;
			} catch ( IOException e ) {
				return false;
			} finally {
				parcel.recycle();
			}
		}

		@Override
		protected void onPostExecute( Boolean saved ) {
			broadcast( saved ? "SAVED" : "ERROR" );
		}

		/**
		 * A save stopped after it has written still reports its outcome.
		 */
		@Override
		protected void onCancelled( Boolean saved ) {
			// A null result means doInBackground never produced a value, because the task was
			// cancelled before it ran.
			if ( saved == null )
				broadcast( "CANCELLED" );
			else
				onPostExecute( saved );
		}

		private void broadcast( String name ) {
			Intent intent = new Intent( "com.sampleaudio.player.AudioCacheSaver.broadcast." + name );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
			sendBroadcast( intent );
		}

	}

	private final ArrayList< SaveTask > tasks = new ArrayList<>();

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		SaveTask task = new SaveTask( intent.getParcelableExtra( AudioCacheService.EXTRA_AUDIO_CACHE ), intent.getStringExtra( AudioCacheService.EXTRA_FILENAME ) );
		tasks.add( task );
		task.execute();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// cancel(false) lets a write already under way finish, and onCancelled then forwards its
		// outcome.
		for ( SaveTask task : tasks )
			task.cancel( false );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

}
