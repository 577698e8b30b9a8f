/*
 * Runs downloads against a local HTTP server. .mp3 paths return an audio body that echoes the
 * Accept header, and any other path returns HTML. The tests cover a full download into the cache,
 * skipping an already cached track, refusing HTML, doing nothing without a connection, and a
 * cancel when the downloader is destroyed.
 */
package com.draviLor.aymansarhanimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileDownloaderTest extends ServiceTestBase {

	private HttpServer server;

	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			boolean audio = exchange.getRequestURI().getPath().endsWith( ".mp3" );
			// The .mp3 body is "track " plus the request's Accept header, so the file contents
			// show which header was sent.
			byte[] body = ( audio ? "track " + exchange.getRequestHeaders().getFirst( "Accept" ) : "<html/>" ).getBytes( StandardCharsets.UTF_8 );
			// Non-audio paths send a media type with a charset parameter, which FileDownloader
			// strips before matching.
			exchange.getResponseHeaders().set( "Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8" );
			exchange.sendResponseHeaders( 200, body.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( body );
			}
		} );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop( 0 );
	}

	@Test
	public void downloadLandsTheTrackInTheCache() throws Exception {
		AudioCacheService service = send( AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "a.mp3" );
		// The item is QUEUED as soon as the request is accepted, before the downloader runs.
		assertEquals( CacheStatus.QUEUED, service.getItemStatus( base + "a.mp3" ) );
		run( FileDownloader.class );
		settle();

		String path = service.getItemFilePath( base + "a.mp3" );
		assertEquals( "track audio/*", new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 ) );
		// DOWNLOADING and DOWNLOADED both carry the same path that the cache recorded for the
		// item.
		assertEquals( path, last( AudioCacheService.ACTION_DOWNLOADING ).getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
		assertEquals( path, last( AudioCacheService.ACTION_DOWNLOADED ).getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
		assertEquals( CacheStatus.DOWNLOADED, service.getItemStatus( base + "a.mp3" ) );
		assertTrue( service.isCached( base + "a.mp3" ) );
		// A different URI gets a different file path.
		assertFalse( path.equals( service.createFilePath( base + "b.mp3" ) ) );
	}

	@Test
	public void cachedTrackIsNotFetchedAgain() throws Exception {
		AudioCacheService service = cached( base + "a.mp3", File.createTempFile( "track", ".mp3" ) );

		send( AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "a.mp3" );

		// An already cached track gets ALREADY_IN_CACHE instead of a download.
		assertEquals( base + "a.mp3", last( AudioCacheService.ACTION_ALREADY_IN_CACHE ).getStringExtra( AudioCacheService.EXTRA_FROM_URI ) );
		assertEquals( CacheStatus.READY, service.getItemStatus( base + "a.mp3" ) );
		// No downloader is started for a track that is already cached.
		assertNull( shadowOf( app ).peekNextStartedService() );
	}

	@Test
	public void htmlResponseIsRefused() {
		AudioCacheService service = send( AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "page" );
		run( FileDownloader.class );
		settle();

		assertEquals( CacheStatus.ERROR, service.getItemStatus( base + "page" ) );
		// In this broadcast EXTRA_FILE carries the error text, which names the refused type.
		assertTrue( last( AudioCacheService.ACTION_ERROR ).getStringExtra( AudioCacheService.EXTRA_FILE ).contains( "text/html" ) );
		// The refused response leaves no file at the item's path.
		assertFalse( new File( service.getItemFilePath( base + "page" ) ).exists() );
	}

	@Test
	public void noConnectionQueuesNothing() {
		// A null active network makes ConnectivityChecker report no connection.
		shadowOf( app.getSystemService( ConnectivityManager.class ) ).setActiveNetworkInfo( null );
		AudioCacheService service = send( AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "a.mp3" );

		// Without a connection the item is never created, so its status reads as the default NONE.
		assertEquals( CacheStatus.NONE, service.getItemStatus( base + "a.mp3" ) );
		assertNull( shadowOf( app ).peekNextStartedService() );
	}

	@Test
	public void stoppedDownloadIsCancelled() {
		AudioCacheService service = send( AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "a.mp3" );
		// Destroying the downloader before settle cancels the task, which has not run yet.
		run( FileDownloader.class ).destroy();
		settle();

		// The CANCELLED broadcast sets the item's status, and no file is left at its path.
		assertEquals( CacheStatus.CANCELLED, service.getItemStatus( base + "a.mp3" ) );
		assertFalse( new File( service.getItemFilePath( base + "a.mp3" ) ).exists() );
	}

}
