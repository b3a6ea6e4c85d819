package com.melretec.ligaindonesia;

/**
 * AudioCacheStore is the cache map of remote audio files: per file URL a CacheItem holding whether
 * the file is in the disk cache, its local path, its download progress, its status and its stored
 * playback position. AudioCacheMap holds the data; AudioCacheService passes the calls on to the
 * map it holds.
 */
public interface AudioCacheStore
{
	/**
	 * StatusListener is told every status set on a file of the map.
	 */
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this after releasing its lock, on the thread that set the status.
		 */
		void onStatusChanged(String file, CacheItem.CacheState status);
	}

	/**
	 * @return The path of the directory the cached files are stored in.
	 */
	String getCacheDirectory();

	/**
	 * @return The item of the file, or CacheItem.empty() when the map doesn't hold the file.
	 */
	CacheItem getItem(String file);

	/**
	 * In AudioCacheMap this is true once any setter has touched the file, even when the file is
	 * not cached.
	 */
	boolean contains(String file);

	/**
	 * @return True when the file is in the map and marked as being in the disk cache.
	 */
	boolean isCached(String file);

	/**
	 * AudioCacheMap adds the file to the map when it isn't there yet.
	 */
	void setCached(String file, boolean cached);

	/**
	 * The progress is stored as given; no range is enforced.
	 */
	void setProgress(String file, int progress);

	/**
	 * @return The status of the file, NONE when the map doesn't hold the file.
	 */
	CacheItem.CacheState getStatus(String file);

	/**
	 * The StatusListener is told after the status is stored.
	 */
	void setStatus(String file, CacheItem.CacheState status);

	/**
	 * Sets the progress and the status together, then tells the listener once.
	 */
	void setStatus(String file, int progress, CacheItem.CacheState status);

	void setPath(String file, String path);

	/**
	 * @return The local path recorded for the file, "" when none is.
	 */
	String getPath(String file);

	/**
	 * Stores the playback position of the file.
	 * 
	 * @param millis The position in milliseconds.
	 */
	void setPosition(String file, int millis);

	/**
	 * @return The name the file is stored under in the cache directory.
	 */
	String getFileName(String file);

	/**
	 * @return The path the file is stored at in the cache directory.
	 */
	String generatePath(String file);

	/**
	 * null removes the listener.
	 */
	void setStatusListener(StatusListener listener);
}
