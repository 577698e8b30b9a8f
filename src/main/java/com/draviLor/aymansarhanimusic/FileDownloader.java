/*
 * Downloads files as a started service. Each start command wraps its intent in a DownloadTask and
 * runs it on the AsyncTask thread pool. The task opens the URI and rejects HTTP error codes and
 * refused content types before any file is written. It broadcasts DOWNLOADING with the target
 * path, streams the body into the file, and reports DOWNLOADED, ERROR or CANCELLED on the main
 * thread, deleting the file on error or cancel. Every broadcast carries the source URI.
 */
package com.draviLor.aymansarhanimusic;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches a URI (http, https or file) to a path off the main thread, and reports by broadcast. A
 * download replaces what stands at its path. Stopping the service ends the running and waiting
 * downloads and removes their partial files.
 */
public class FileDownloader extends Service {

	/**
	 * Keeps the whole request intent so that later extras, such as the Accept header, the refused
	 * types and autoplay, are read from it.
	 */
	private class DownloadTask extends AsyncTask< Void, Void, String > {

		private final Intent request;

		private final String fromUri;

		private final String toPath;

		DownloadTask( Intent request ) {
			this.request = request;
			fromUri = request.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			toPath = request.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
		}

		/**
		 * Returns null once the file is whole, else the error message.
		 */
		@Override
		protected String doInBackground( Void... none ) {
			try {
				URLConnection connection = new URL( fromUri ).openConnection();
				connection.setRequestProperty( "Accept", request.getStringExtra( "com.sampleaudio.player.extra.ACCEPT_HEADER" ) );
				if ( connection instanceof HttpURLConnection ) {
					HttpURLConnection http = ( HttpURLConnection )connection;
					// getResponseCode performs the request, so any code from 400 up fails here
					// before any bytes reach the target path.
					if ( http.getResponseCode() >= 400 )
						return "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
				}
				String type = connection.getContentType();
				ArrayList< String > refused = request.getStringArrayListExtra( "com.sampleaudio.player.extra.UNACCEPTABLE_MIME_TYPES" );
				// Only the media type before any parameters is compared; for example "text/html;
				// charset=utf-8" becomes "text/html", which the refused list can match.
				if ( type != null && refused != null && refused.contains( type.split( ";" )[ 0 ].trim() ) )
					return "Unacceptable content type " + type;
				// Sent from the background thread, after the checks and before the copy, so
				// receivers know the target path while it is being written.
				Intent intent = broadcast( "DOWNLOADING" );
				intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
				sendBroadcast( intent );
				// FileOutputStream truncates an existing file, so an earlier file at the same path
				// is lost even if this download then fails.
				try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( toPath ) ) {
					byte[] buffer = new byte[ 8192 ];
					// The loop stops at end of stream (-1) or on cancel, checking between reads; a
					// cancelled task still returns null, but AsyncTask then calls onCancelled
					// instead of onPostExecute.
					for ( int count; !isCancelled() && ( count = in.read( buffer ) ) > 0; )
						out.write( buffer, 0, count );
				}
				return null;
			} catch ( IOException e ) {
				// Only IOExceptions are turned into messages; e.toString() includes the exception
				// class name.
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute( String error ) {
			Intent intent = broadcast( ( error == null ) ? "DOWNLOADED" : "ERROR" );
			if ( error == null ) {
				intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
				intent.putExtra( AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false ) );
			} else {
				// Removes whatever was written before the failure, so an error never leaves a
				// partial file at toPath.
				new File( toPath ).delete();
				intent.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, error );
			}
			sendBroadcast( intent );
		}

		@Override
		protected void onCancelled( String error ) {
			// Also runs when the copy had finished before the cancel took effect, so that file is
			// deleted too.
			new File( toPath ).delete();
			sendBroadcast( broadcast( "CANCELLED" ) );
		}

		private Intent broadcast( String name ) {
			Intent intent = new Intent( "com.sampleaudio.player.FileDownloader.broadcast." + name );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
			return intent;
		}

	}

	private final ArrayList< DownloadTask > tasks = new ArrayList<>();

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		DownloadTask task = new DownloadTask( intent );
		tasks.add( task );
		// The thread pool, not the serial queue, so a long download holds up no save, load or delete.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// cancel(false) does not interrupt a blocked read; the running copy stops at its next loop
		// check and waiting tasks never start.
		for ( DownloadTask task : tasks )
			task.cancel( false );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

}
