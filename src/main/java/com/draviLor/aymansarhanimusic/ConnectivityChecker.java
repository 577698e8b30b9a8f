/*
 * Answers whether there is an active, connected network, using a static context. setContext must
 * run before isConnected, or the static field is still null.
 */
package com.draviLor.aymansarhanimusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connection. The service hands it its context in onCreate.
 */
public final class ConnectivityChecker {

	private static Context context;

	public static void setContext( Context context ) {
		// The application context is kept rather than the caller's, so the static field does not
		// hold on to a service.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager manager = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return ( info != null && info.isConnected() );
	}

}
