/*
 * Keeps the in-memory cache as a HashMap from URI to a mutable CacheItem. Getters fall back to a
 * fresh default item for an unknown URI, so reads never add entries and never return null. Setters
 * go through addItem, so writing any field creates the entry. writeToParcel and CREATOR form the
 * storage format that AudioCacheSaver writes to disk and AudioCacheLoader reads back, so the two
 * must stay in the same field order.
 */
package com.draviLor.aymansarhanimusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.draviLor.aymansarhanimusic.CacheItem.CacheStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: CacheItems by URI. A setter on a URI that is not there yet adds the item, and
 * the listener hears each status set. It travels in intents as a parcel of its items.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/**
	 * A single shared instance built at class load.
	 */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();

	/**
	 * Reads each entry in exactly the order writeToParcel writes it: URI, path, status name,
	 * complete as an int, then index.
	 */
	public static final Creator< AudioCacheMap > CREATOR = new Creator< AudioCacheMap >() {
		@Override
		public AudioCacheMap createFromParcel( Parcel in ) {
			AudioCacheMap map = new AudioCacheMap();
			for ( int count = in.readInt(); count > 0; count-- ) {
				// A URI repeated in the parcel reuses the same item, so its later fields overwrite
				// the earlier ones.
				CacheItem item = map.addItem( in.readString() );
				item.path = in.readString();
				// Status is stored by name, so reordering the enum does not change saved data, but
				// renaming or removing a constant makes valueOf throw.
				item.status = CacheStatus.valueOf( in.readString() );
				item.complete = ( in.readInt() != 0 );
				item.index = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray( int size ) {
			return new AudioCacheMap[ size ];
		}
	};

	private final HashMap< String, CacheItem > items = new HashMap<>();

	private CacheListener listener;

	/**
	 * Returns the existing item, or creates and stores a default one; this is the only place
	 * entries are added.
	 */
	private CacheItem addItem( String uri ) {
		CacheItem item = items.get( uri );
		if ( item == null ) {
			item = new CacheItem();
			items.put( uri, item );
		}
		return item;
	}

	@Override
	public CacheItem getItem( String uri ) {
		CacheItem item = items.get( uri );
		// The fallback item is not stored, so writing to it changes nothing; its defaults are an
		// empty path, NONE, not complete and index 0.
		return ( ( item != null ) ? item : CacheItem.empty() );
	}

	@Override
	public boolean hasItem( String uri ) {
		return items.containsKey( uri );
	}

	@Override
	public boolean isCached( String uri ) {
		return getItem( uri ).complete;
	}

	@Override
	public CacheStatus getItemStatus( String uri ) {
		return getItem( uri ).status;
	}

	@Override
	public String getItemFilePath( String uri ) {
		return getItem( uri ).path;
	}

	@Override
	public String getItemFileName( String uri ) {
		// For an unknown URI the path is "", so this returns an empty name.
		return new File( getItemFilePath( uri ) ).getName();
	}

	/**
	 * The file is named after a digest of the URI, so no two URIs share a path.
	 */
	@Override
	public String createFilePath( String uri ) {
		// nameUUIDFromBytes builds a name-based UUID from an MD5 digest of the URI's UTF-8 bytes,
		// so the same URI always maps to the same file name.
		return new File( getCacheDirPath(), UUID.nameUUIDFromBytes( uri.getBytes( StandardCharsets.UTF_8 ) ).toString() ).getPath();
	}

	@Override
	public String getCacheDirPath() {
		// The files go in the shared public Music folder on external storage, not in app-private
		// storage.
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ).getPath();
	}

	@Override
	public void setListener( CacheListener listener ) {
		this.listener = listener;
	}

	@Override
	public void setItemIndex( String uri, int index ) {
		addItem( uri ).index = index;
	}

	@Override
	public void setItemStatusAt( String uri, int index, CacheStatus status ) {
		// The index is set first, so a listener woken by the status change already sees the new
		// index.
		setItemIndex( uri, index );
		setItemStatus( uri, status );
	}

	@Override
	public void setItemStatus( String uri, CacheStatus status ) {
		addItem( uri ).status = status;
		// With no listener set, only the field changes; other setters never notify.
		if ( listener != null )
			listener.onStatusChanged( uri, status );
	}

	@Override
	public void setItemPath( String uri, String path ) {
		addItem( uri ).path = path;
	}

	@Override
	public void setItemComplete( String uri, boolean complete ) {
		addItem( uri ).complete = complete;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// The count comes first so CREATOR knows how many entries to read; iteration order follows
		// the HashMap.
		out.writeInt( items.size() );
		for ( Map.Entry< String, CacheItem > entry : items.entrySet() ) {
			CacheItem item = entry.getValue();
			out.writeString( entry.getKey() );
			out.writeString( item.path );
			out.writeString( item.status.name() );
			out.writeInt( item.complete ? 1 : 0 );
			out.writeInt( item.index );
		}
	}

}
