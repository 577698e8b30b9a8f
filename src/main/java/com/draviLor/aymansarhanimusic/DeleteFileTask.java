/*
 * Deletes a single path on the AsyncTask queue and reports to its callback on the main thread
 * whether the path is now gone.
 */
package com.draviLor.aymansarhanimusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it is gone.
 */
public class DeleteFileTask extends AsyncTask< String, Void, Boolean > {

	public interface DeleteCallback {

		void onDeleteComplete( boolean deleted );

	}

	private final DeleteCallback callback;

	public DeleteFileTask( DeleteCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		File file = new File( paths[ 0 ] );
		// The result of delete is ignored; success is judged by existence afterwards, so a path
		// that never existed counts as deleted and a non-empty folder does not.
		file.delete();
		return !file.exists();
	}

	@Override
	protected void onPostExecute( Boolean deleted ) {
		callback.onDeleteComplete( deleted );
	}

}
