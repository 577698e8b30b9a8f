/*
 * Runs as an Android service that holds an in-memory map of audio cache items, answers AudioCache
 * queries by delegating to that map, and drives three helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) by starting them with intents. Commands arrive through
 * onStartCommand and go to downloadItem, deleteItem, saveCache or loadCache; the helpers report
 * back through three receivers registered in onCreate, which update item state and re-broadcast
 * under this service's own action names. The saving, pendingSaveName, loading, loadingFileName and
 * pendingLoadName fields are shared by these paths: a load asked for while a save runs waits until
 * the saver replies. onDestroy unregisters the receivers, starts a save to the last loaded file
 * and then drops the map.
 */
package com.draviLor.aymansarhanimusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;
import com.draviLor.aymansarhanimusic.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Handles replies from AudioCacheLoader, acting only on those naming the file in
	 * loadingFileName, so a reply for any other file name is ignored and leaves the loading state
	 * untouched.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.sampleaudio.player.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( loadingFileName ) ) {
					cacheFileName = fileName;
					// The loaded map replaces the current one outright; its items are from here on
					// what every delegating method answers with.
					cache = intent.getParcelableExtra( EXTRA_AUDIO_CACHE );
					// A deferred load of this same file is cleared so the saver receiver will not
					// start it again once the running save ends.
					if ( fileName.equals( pendingLoadName ) )
						pendingLoadName = "";
					// Attaches the forwarding listener to the received map, since onCreate
					// attached one only to the map it created; without this, status changes on
					// loaded items would neither be broadcast nor reach the external listener.
					cache.setListener( new CacheListener() {
						@Override
						public void onStatusChanged( String uri, CacheStatus status ) {
							broadcastStatusChange( uri, status );
							if ( listener != null )
								listener.onStatusChanged( uri, status );
						} } );
					// Sent after the new map is in place, so anything reacting to ACTION_LOADED
					// already sees the loaded items.
					broadcastLoad( fileName );
					loading = false;
					loadingFileName = "";
				}
			} else if ( "com.sampleaudio.player.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( loadingFileName ) ) {
					broadcastCancelled( fileName );
					loading = false;
					loadingFileName = "";
				}
			} else if ( "com.sampleaudio.player.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( loadingFileName ) ) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}

	}
	
	/**
	 * Handles replies from AudioCacheSaver for the save named in pendingSaveName; saved, cancelled
	 * and error replies all end the save and then start any load that was deferred while it ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.sampleaudio.player.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( pendingSaveName ) ) {
					broadcastSave( fileName );
					// The saving flag is cleared before loadCache is called, otherwise loadCache
					// would see a save still running and only defer the load again.
					saving = false;
					pendingSaveName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						pendingLoadName = "";
					}
				}
			} else if ( "com.sampleaudio.player.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( pendingSaveName ) ) {
					broadcastCancelled( fileName );
					saving = false;
					pendingSaveName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						pendingLoadName = "";
					}
				}
			} else if ( "com.sampleaudio.player.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( pendingSaveName ) ) {
					broadcastError();
					saving = false;
					pendingSaveName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						pendingLoadName = "";
					}
				}
			}
		}

	}

	/**
	 * Handles FileDownloader replies keyed by source URI, and only for URIs already present in the
	 * map, so downloads of unknown items change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.sampleaudio.player.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 && cache.hasItem( fromUri ) ) {
					String toPath = intent.getStringExtra( EXTRA_TO_PATH );
					cache.setItemStatus( fromUri, CacheStatus.DOWNLOADING );
					broadcastDownloading( fromUri, toPath );
				}
			} 
			if ( "com.sampleaudio.player.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 && cache.hasItem( fromUri ) ) {
					String toPath = intent.getStringExtra( EXTRA_TO_PATH );
					// The item is flagged complete before its status is set to DOWNLOADED.
					cache.setItemComplete( fromUri, true );
					cache.setItemStatus( fromUri, CacheStatus.DOWNLOADED );
					// The autoplay flag sent with the download request comes back in the reply and
					// is passed on unchanged.
					boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
					broadcastDownloaded( fromUri, toPath, autoplay );
				}
			} else if ( "com.sampleaudio.player.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 && cache.hasItem( fromUri ) ) {
					cache.setItemStatus( fromUri, CacheStatus.CANCELLED );
				}
			} else if ( "com.sampleaudio.player.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 && cache.hasItem( fromUri ) ) {
					cache.setItemStatus( fromUri, CacheStatus.ERROR );
					String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
					// A non-empty error message is forwarded; otherwise the error broadcast
					// carries only an empty EXTRA_FILE.
					if ( errorMessage != null && errorMessage.length() > 0 )
						broadcastError( errorMessage );
					else
						broadcastError();
				}
			}
		}

	}
	
	/**
	 * Command actions handled by onStartCommand.
	 */
	public static final String ACTION_START = "com.sampleaudio.player.AudioCache.action.START";

	public static final String ACTION_SAVE_CACHE = "com.sampleaudio.player.AudioCache.action.SAVE_CACHE";
	
	public static final String ACTION_LOAD_CACHE = "com.sampleaudio.player.AudioCache.action.LOAD_CACHE";
	
	public static final String ACTION_SET_ITEM = "com.sampleaudio.player.AudioCache.action.SET_ITEM";
	
	public static final String ACTION_DOWNLOAD = "com.sampleaudio.player.AudioCache.action.DOWNLOAD";
	
	public static final String ACTION_DELETE = "com.sampleaudio.player.AudioCache.action.DELETE";

	/**
	 * Actions of the broadcasts this service sends to report progress and results.
	 */
	public static final String ACTION_DOWNLOADING = "com.sampleaudio.player.AudioCache.broadcast.DOWNLOADING";

	public static final String ACTION_DOWNLOADED = "com.sampleaudio.player.AudioCache.broadcast.DOWNLOADED";
	
	public static final String ACTION_CANCELLED = "com.sampleaudio.player.AudioCache.broadcast.CANCELLED";

	public static final String ACTION_DELETED = "com.sampleaudio.player.AudioCache.broadcast.DELETED";

	public static final String ACTION_SAVED = "com.sampleaudio.player.AudioCache.broadcast.SAVED";
	
	public static final String ACTION_LOADED = "com.sampleaudio.player.AudioCache.broadcast.LOADED";

	public static final String ACTION_STATUS_CHANGE = "com.sampleaudio.player.AudioCache.broadcast.STATUS_CHANGE";

	public static final String ACTION_ERROR = "com.sampleaudio.player.AudioCache.broadcast.ERROR";

	public static final String ACTION_ALREADY_IN_CACHE = "com.sampleaudio.player.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * EXTRA_STATUS carries a CacheStatus as its enum name string, as written by
	 * broadcastStatusChange.
	 */
	public static final String EXTRA_STATUS = "com.sampleaudio.player.extra.STATUS";
	
	public static final String EXTRA_FILE = "com.sampleaudio.player.extra.FILE";
	
	public static final String EXTRA_FILENAME   = "com.sampleaudio.player.extra.FILENAME";
	
	public static final String EXTRA_FROM_URI   = "com.sampleaudio.player.extra.FROM_URI";

	public static final String EXTRA_TO_PATH    = "com.sampleaudio.player.extra.TO_PATH";
	
	public static final String EXTRA_AUTOPLAY   = "com.sampleaudio.player.extra.AUTOPLAY";
	
	public static final String EXTRA_AUDIO_CACHE = "com.sampleaudio.player.extra.AUDIO_CACHE";

	public static final String EXTRA_ERROR_MESSAGE = "com.sampleaudio.player.extra.ERROR_MESSAGE";

	/**
	 * Name of the file last loaded through the loader receiver; onDestroy saves the map back to
	 * it, and while it is empty that save is skipped.
	 */
	String cacheFileName = "";
	
	/**
	 * Starts as a new map, is replaced on each completed load and is set to null in onDestroy,
	 * which is why every delegating method checks it for null.
	 */
	AudioCache cache = new AudioCacheMap();

	/**
	 * Single external listener; it gets each status change in addition to the ACTION_STATUS_CHANGE
	 * broadcast.
	 */
	private CacheListener listener;
	
	// file name to load once the running save has finished
	String pendingLoadName = "";

	/**
	 * True from the start of a save until the saver receiver gets its reply; while true, loadCache
	 * defers instead of starting the loader.
	 */
	private boolean saving;

	/**
	 * Name of the save in flight; replies from the saver are matched against it and a second save
	 * under the same name is refused while it runs.
	 */
	private String pendingSaveName;

	private boolean loading;

	/**
	 * Name of the load in flight, matched against loader replies; empty when no load runs.
	 */
	private String loadingFileName;

	private final Handler handler = new Handler();

	/**
	 * Each receiver field is null while unregistered; onCreate registers only null ones and
	 * onDestroy sets them back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * The read methods below fall back to an empty item, false, CacheStatus.NONE or an empty
	 * string when the map is null, as it is after onDestroy.
	 */
	@Override
	public final CacheItem getItem( String uri ) {
		return ( ( cache != null ) ? cache.getItem( uri ) : CacheItem.empty() );
	}

	@Override
	public final boolean hasItem( String uri ) {
		return ( ( cache != null ) ? cache.hasItem( uri ) : false );
	}

	@Override
	public final boolean isCached( String uri ) {
		return ( ( cache != null ) ? cache.isCached( uri ) : false );
	}

	@Override
	public final CacheStatus getItemStatus( String uri ) {
		return ( ( cache != null ) ? cache.getItemStatus( uri ) : CacheStatus.NONE );
	}

	@Override
	public final String getItemFilePath( String uri ) {
		return ( ( cache != null ) ? cache.getItemFilePath( uri ) : "" );
	}

	@Override
    public final String getItemFileName( String uri ) {
		return ( ( cache != null ) ? cache.getItemFileName( uri ) : "" );
	}

	@Override
	public final String createFilePath( String uri ) {
		return ( ( cache != null ) ? cache.createFilePath( uri ) : "" );
	}

	@Override
	public final String getCacheDirPath() {
		return ( ( cache != null ) ? cache.getCacheDirPath() : "" );
	}

	@Override
	public final void setListener( CacheListener listener ) {
		this.listener = listener;
	}

	/**
	 * The setters below do nothing when the map is null.
	 */
	@Override
	public final void setItemIndex( String uri, int index ) {
		if ( cache != null )
			cache.setItemIndex( uri, index );
	}

	@Override
	public final void setItemStatusAt( String uri, int index, CacheStatus status ) {
		if ( cache != null )
			cache.setItemStatusAt( uri, index, status );
	}

	@Override
	public final void setItemStatus( String uri, CacheStatus status ) {
		if ( cache != null )
			cache.setItemStatus( uri, status );
	}

	@Override
	public final void setItemPath( String uri, String path ) {
		if ( cache != null )
			cache.setItemPath( uri, path );
	}

	@Override
	public final void setItemComplete( String uri, boolean complete ) {
		if ( cache != null )
			cache.setItemComplete( uri, complete );
	}

	/**
	 * Returns true when the item is already on disk or a download was handed to FileDownloader,
	 * and false for a null or empty URI, a null map, or no connectivity.
	 */
	public final boolean downloadItem( String fromUri, boolean overwrite, boolean autoplay ) {
		if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
			// A cached entry is reused only if its file still exists; with overwrite false,
			// isCached true but the file removed from disk, the code falls through and downloads
			// again.
			if ( !overwrite && cache.isCached( fromUri ) ) {
				String toPath = cache.getItemFilePath( fromUri );
				File file = new File( toPath );
				if ( file.exists() ) {
					cache.setItemStatus( fromUri, CacheStatus.READY );
					Intent intent = new Intent();
					intent.setAction( ACTION_ALREADY_IN_CACHE );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FROM_URI, fromUri );
					intent.putExtra( EXTRA_TO_PATH, toPath );
					intent.putExtra( EXTRA_AUTOPLAY, autoplay );
					sendBroadcast( intent );
					return true;
				}
			}
			// Both a forced and a fresh download need a connection; without one nothing changes
			// and false is returned.
			if ( ConnectivityChecker.isConnected() ) {
				cache.setItemStatus( fromUri, CacheStatus.QUEUED );
				// The cache directory is created before the downloader is started so the target
				// path can be written.
				new File( cache.getCacheDirPath() ).mkdirs();
				String toPath = cache.createFilePath( fromUri );
				// The new path is stored in the map first, so the TO_PATH extra below is read back
				// from the stored item.
				cache.setItemPath( fromUri, toPath );
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( EXTRA_FROM_URI, fromUri );
				intent.putExtra( EXTRA_TO_PATH, cache.getItemFilePath( fromUri ) );
				intent.putExtra( "com.sampleaudio.player.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( EXTRA_AUTOPLAY, autoplay );
				// FileDownloader is always sent OVERWRITE false; the overwrite argument only
				// decides whether an existing file on disk is reused above.
				intent.putExtra( "com.sampleaudio.player.extra.OVERWRITE", false );
				// Responses served as text/html are listed as unacceptable for this audio
				// download.
				ArrayList< String > mimeTypes = new ArrayList<>();
				mimeTypes.add( "text/html" );
				intent.putStringArrayListExtra( "com.sampleaudio.player.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes ); 
				startService( intent );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Error broadcast with no details; EXTRA_FILE is set to an empty string.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILE, "" );
		sendBroadcast( intent );
	}
	
	/**
	 * The error message is carried in EXTRA_FILE, not in EXTRA_ERROR_MESSAGE.
	 */
	void broadcastError( String errorMessage ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILE, errorMessage );
		sendBroadcast( intent );
	}

	/**
	 * Carries the message in EXTRA_ERROR_MESSAGE and the affected file or URI in EXTRA_FILE.
	 */
	void broadcastError( String errorMessage, String file ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage );
		intent.putExtra( AudioCacheService.EXTRA_FILE, file );
		sendBroadcast( intent );
	}

	void broadcastDownloading( String fromUri, String toPath ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_DOWNLOADING );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
		intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
		sendBroadcast( intent );
	}
	
	/**
	 * Called from the map listener for each item status change; the URI goes in EXTRA_FILE.
	 */
	final void broadcastStatusChange( String uri, CacheStatus status ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_STATUS_CHANGE );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_STATUS, status.name() );
		intent.putExtra( AudioCacheService.EXTRA_FILE, uri );
		sendBroadcast( intent );
	}
	
	/**
	 * Used for both loader and saver cancellations, so receivers get the same action either way
	 * and tell them apart only by file name.
	 */
	final void broadcastCancelled( String fileName ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_CANCELLED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, fileName );
		sendBroadcast( intent );
	}

	void broadcastLoad( String fileName ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
		sendBroadcast( intent );
	}

	void broadcastSave( String fileName ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
		sendBroadcast( intent );
	}

	void broadcastDownloaded( String fromUri, String toPath, boolean autoplay ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_DOWNLOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
		intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
		intent.putExtra( AudioCacheService.EXTRA_AUTOPLAY, autoplay );
		sendBroadcast( intent );
	}
	
	void broadcastDeleted( String fromUri, String toPath ) {
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.ACTION_DELETED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
		intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
		sendBroadcast( intent );
	}

	/**
	 * Ignores a null or empty name, a null map, or a name equal to the save already in flight; the
	 * map is cast to AudioCacheMap so it can travel as an intent extra, so the cast needs the
	 * current map to be one.
	 */
	final void saveCache( String fileName ) {
		if ( fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( pendingSaveName ) ) {
			Intent intent = new Intent( this, AudioCacheSaver.class );
			intent.putExtra( AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache );
			intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
			// The saving state is set before the saver starts, so a load asked for from now on is
			// deferred until the saver replies.
			saving = true;
			pendingSaveName = fileName;
			startService( intent );
		}
	}

	/**
	 * Ignores a null or empty name, a null map, or the name of the load already running.
	 */
	final void loadCache( String fileName ) {
		if ( fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( loadingFileName ) ) {
			// While a save runs, the load waits in pendingLoadName until the saver replies.
			if ( saving ) {
				pendingLoadName = fileName;
				return;
			}
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
			loading = true;
			loadingFileName = fileName;
			startService( intent );
			// When this call is the deferred load being run, its pending entry is cleared.
			if ( fileName.equals( pendingLoadName ) )
				pendingLoadName = "";
		}
	}

	/**
	 * Returns true when the map is present, the URI is non-empty, there is a connection and the
	 * item is cached; the actual deletion runs in DeleteFileTask and its outcome is reported by
	 * broadcast.
	 */
	public final boolean deleteItem( String fromUri ) {
		if ( cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached( fromUri ) ) {
			String path = cache.getItemFilePath( fromUri );
			if ( path != null && path.length() > 0 ) {
				File file = new File( path );
				if ( file.exists() ) {
					// The callback can run after onDestroy has set the map to null, and the
					// null-checking setters below then do nothing.
					new DeleteFileTask( new DeleteCallback() {
						@Override
						public void onDeleteComplete( boolean deleted ) {
							// On success the item becomes READY and incomplete, so it can be
							// downloaded again. The null-safe delegates are used, as the service
							// may have been destroyed while the file was being deleted.
							if ( deleted ) {
								setItemComplete( fromUri, false );
								setItemStatus( fromUri, CacheStatus.READY );
								broadcastDeleted( fromUri, path );
							} else
								broadcastError( getString( R.string.unable_to_delete_file, path ), fromUri );
						} 
					} ).execute( path );
				} else {
					// With the file already gone, the item is reset directly, without a deleted
					// broadcast.
					cache.setItemComplete( fromUri, false );
					cache.setItemStatus( fromUri, CacheStatus.READY );
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Clients that bind get the service itself through the binder and call its methods directly.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		return new ServiceBinder< AudioCacheService >( this );
	}

	@Override
	public void onCreate() {
		// The connectivity checker gets its context first, as downloadItem and deleteItem consult
		// it.
		ConnectivityChecker.setContext( this );
		// A null map or the AudioCacheMap.DEFAULT instance is swapped for a new map before the
		// listener is attached.
		if ( cache == null || cache == AudioCacheMap.DEFAULT )
			cache = new AudioCacheMap();

		// Forwards every status change of the map both as a broadcast and to the external
		// listener.
		cache.setListener( new CacheListener() {
			@Override
			public void onStatusChanged( String uri, CacheStatus status ) {
				broadcastStatusChange( uri, status );
				if ( listener != null )
					listener.onStatusChanged( uri, status );
			} } );
		
		// Each receiver is registered only when not yet registered, and the saver and loader state
		// is reset together with its receiver.
		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.sampleaudio.player.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.sampleaudio.player.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.sampleaudio.player.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.sampleaudio.player.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver( downloaderReceiver, filter );
		}
		
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.sampleaudio.player.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.sampleaudio.player.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.sampleaudio.player.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver( saverReceiver, filter );
			saving = false;
			pendingSaveName = "";
		}

		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.sampleaudio.player.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.sampleaudio.player.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.sampleaudio.player.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver( loaderReceiver, filter );
			loading = false;
			loadingFileName = "";
		}
	}

	/**
	 * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only
	 * broadcasts from this app reach it; earlier versions use the plain registration.
	 */
	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		else
			registerReceiver( receiver, filter );
	}

	/**
	 * Receivers go first so no reply touches the map during shutdown; the save must come after
	 * pendingSaveName is cleared, or a save of the same name still in flight would block it, and
	 * before the map is set to null, or saveCache would skip it.
	 */
	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( saverReceiver != null ) {
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			pendingSaveName = "";
		}
		
		if ( loaderReceiver != null ) {
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		saveCache( cacheFileName );

		if ( cache != null ) {
			cache.setListener( null );
		}
		cache = null;
	}

    /**
     * Dispatches commands by action; SAVE_CACHE and LOAD_CACHE fall back to a fixed file name when
     * the extra is missing or empty, and ACTION_START and ACTION_SET_ITEM do nothing beyond
     * starting the service.
     */
    @Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String action = intent.getAction();

		if ( action.equals( ACTION_START ) ) {

		} else if ( action.equals( ACTION_SAVE_CACHE ) ) {
			String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
			saveCache( ( ( fileName != null && fileName.length() > 0 ) ? fileName : "com.sampleaudio.player_cache.dat" ) );
		} else if ( action.equals( ACTION_LOAD_CACHE ) ) {
			String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
			loadCache( ( ( fileName != null && fileName.length() > 0 ) ? fileName : "com.sampleaudio.player_cache.dat" ) );
		} else if ( action.equals( ACTION_SET_ITEM ) ) {
			
		} else if ( action.equals( ACTION_DOWNLOAD ) ) {
			String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			boolean overwrite = intent.getBooleanExtra( "com.sampleaudio.player.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
			downloadItem( fromUri, overwrite, autoplay );
		} else if ( action.equals( ACTION_DELETE ) ) {
			String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			deleteItem( fromUri );
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start is sent.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all had unbound.
	 */
	@Override
	public boolean onUnbind( Intent intent ) {
		return true;
	}

}
