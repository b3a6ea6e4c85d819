package com.melretec.ligaindonesia;

/**
 * CacheItem is the cache data of one remote audio file in an AudioCacheMap.
 */
public final class CacheItem
{
	/**
	 * CacheState is the status of a file: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
	 * ERROR, READY when it can be downloaded or played from the cache) and its playback (PLAYING,
	 * STREAMING, PAUSED, STOPPED). NONE is the status of a file the map doesn't hold.
	 */
	public enum CacheState
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * One shared instance stands for every file the map doesn't hold. Writing to its public fields
	 * would change what every such lookup sees.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True when the file is in the disk cache. */
	public boolean downloaded;

	/**
	 * NONE until the map gives the item a state of its own.
	 */
	public CacheState state = CacheState.NONE;

	/** The local path of the file, "" when none has been given. */
	String path = "";

	/** The download progress in percent. */
	int progress;

	/** The stored playback position in milliseconds. */
	int position;

	/**
	 * @return The item standing for a file the map doesn't hold; it is only read, never changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
