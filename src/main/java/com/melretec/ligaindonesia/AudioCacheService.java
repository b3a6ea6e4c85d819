package com.melretec.ligaindonesia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melretec.ligaindonesia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService is a service that handles the audio cache in this application.
 * It maintains the cache map by loading and saving the cache to and from the storage.
 * In addition, it provides methods to handle the audio cache and broadcasts status
 * updates to the rest of the application.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * cache is the map used to store the cache status of each audio file, such as whether the file
	 * is in the disk cache, its download progress and its current status.
	 */
	private AudioCacheStore cache;
	
	/**
	 * savingFileName is the name of the file the cache data is currently being saved to. It is empty
	 * when no saving operation is in progress.
	 */
	private String savingFileName;
	
	/**
	 * saving is a boolean indicating whether the cache data is currently being saved to the storage.
	 */
	private boolean saving;
	
	/**
	 * loadingFileName is the name of the file the cache data is currently being loaded from. It is
	 * empty when no loading operation is in progress.
	 */
	private String loadingFileName;
	
	/**
	 * loading is a boolean indicating whether the cache data is currently being loaded from the storage.
	 */
	private boolean loading;
	
	/**
	 * cachedFileName is the name of the file the current cache data was loaded from. This value is initially
	 * empty and is set once a cache file has been loaded. The cache data is saved to this file when the
	 * service is destroyed.
	 */
	private String cachedFileName;
	
	/**
	 * pendingFileName is the name of the file that needs to be loaded by the service. This value
	 * represents a pending loading request that will be processed after the service finishes its saving
	 * operation. If this value is empty, then there's no pending file to be loaded into the cache.
	 */
	private String pendingFileName;
	
	/**
	 * statusListener is the listener that receives the status updates of the cache map.
	 */
	private AudioCacheStore.StatusListener statusListener;
	
	
	/**
	 * downloaderReceiver is the receiver for the broadcasts of FileDownloader.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * saverReceiver is a receiver used by an instance of this class to communicate with an instance of 
	 * AudioCacheSaver.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * loaderReceiver is the receiver for the broadcasts of AudioCacheLoader.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler;
	
	public AudioCacheService()
	{
		super();
		
		this.cachedFileName = "";
		this.pendingFileName = "";
		this.cache = new AudioCacheMap();
		
		this.handler = new Handler();
	}

	/**
	 * onCreate() is being called when the service is first created. It creates a new instance
	 * of the cache map if there is none, attaches the status listener to it and registers the
	 * receivers.
	 */
	@Override
	public void onCreate()
	{
		// The constructor already builds a map, so a new one is only made if it was cleared or is
		// the shared EMPTY map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		
		// Every status change in the map is broadcast to the app and also passed on to the
		// listener set with setStatusListener().
		this.cache.setStatusListener(new AudioCacheStore.StatusListener() {
			@Override
			public void onStatusChanged(String file, CacheItem.CacheState status)
			{
				broadcastStatusChange(file, status);
				if (statusListener != null)
					statusListener.onStatusChanged(file, status);
			}
		});
		
		// Each receiver is registered only once, since onCreate() may meet receivers left over
		// from earlier.
		if (this.downloaderReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melretec.ligaindonesia.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melretec.ligaindonesia.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, filter);
			}
		}
		
		if (this.saverReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, filter);
				
				this.saving = false;
				this.savingFileName = "";
			}
		}
		
		if (this.loaderReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, filter);
				
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent within this application only.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From TIRAMISU on, a non-exported receiver must be declared explicitly, so other apps
		// cannot deliver these broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * onStartCommand() method is being called when the service is being started. It's called by
	 * startService() method. Upon receiving a start command from startService(), the service will
	 * process the raw command extracted from the Intent object.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null Intent or a null action makes this line fail; callers must always send one of the
		// actions below.
		final String action = intent.getAction();
		
		// Initialization request for AudioCacheService
		if (action.equals("com.melretec.ligaindonesia.AudioCache.action.START")) 
		{
			// nothing to do
		}
		// Saving request for AudioCacheService
		else if (action.equals("com.melretec.ligaindonesia.AudioCache.action.SAVE_CACHE")) 
		{
			String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
			// An empty or missing FILENAME extra falls back to the default cache file name.
			saveCache(filename == null || filename.length() == 0 ? "com.melretec.ligaindonesia_cache.dat" : filename);
		}
		// Loading request for AudioCacheService
		else if (action.equals("com.melretec.ligaindonesia.AudioCache.action.LOAD_CACHE")) 
		{
			String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
			// Loading uses the same default name as saving, so both reach the same file when no
			// name is given.
			loadCache(filename == null || filename.length() == 0 ? "com.melretec.ligaindonesia_cache.dat" : filename);
		}
		// Setting selected file as cache file request for AudioCacheService
		else if (action.equals("com.melretec.ligaindonesia.AudioCache.action.SET_ITEM")) 
		{
			// nothing to do
		}
		// Download request for FileDownloader
		else if (action.equals("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD")) 
		{
			String file = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melretec.ligaindonesia.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", false);
			download(file, overwrite, autoplay);
		}
		// Deletion request for a cached file
		else if (action.equals("com.melretec.ligaindonesia.AudioCache.action.DELETE")) 
		{
			String file = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
			deleteCachedFile(file);
		}
		
		// The service isn't restarted with this Intent after the process is killed.
		return START_NOT_STICKY;
	}
	
	/**
	 * saveCache() method handles cache data saving mechanism. It starts a new instance of
	 * AudioCacheSaver with the current cache data and designated filename as the parameters.
	 * The saving is only started if the same file isn't already being saved and there is
	 * cache data to be saved (cache is not null).
	 * 
	 * @param filename A String value representing the name of the cache file.
	 */
	private void saveCache(String filename)
	{
		// Empty names are ignored, which covers onDestroy() before any cache file has been loaded.
		if (filename != null && filename.length() > 0 && this.cache != null)
		{
			// Repeated requests for the file already being saved are ignored until the saver
			// reports back and savingFileName is cleared.
			if (!filename.equals(this.savingFileName))
			{
				Intent i = new Intent(this, AudioCacheSaver.class);
				// The map is handed to AudioCacheSaver as an Intent extra, so this cast requires
				// cache to be an AudioCacheMap.
				i.putExtra("com.melretec.ligaindonesia.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
				i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
				
				this.saving = true;
				this.savingFileName = filename;
				
				startService(i);
			}
		}
	}
	
	/**
	 * loadCache() method handles cache data loading mechanism. It starts a new instance of
	 * AudioCacheLoader with the designated filename as the parameter. The loading is only
	 * started if the same file isn't already being loaded and the cache is not null.
	 * 
	 * @param filename A String value representing the name of the cache file.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && this.cache != null)
		{
			// A second request for the file already being loaded is ignored; a request for a
			// different file starts another loader and becomes the only one whose result is
			// accepted.
			if (!filename.equals(this.loadingFileName))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
				
				this.loading = true;
				this.loadingFileName = filename;
				
				startService(i);
				
				// A pending request for this same file is now being served, so it is cleared to
				// keep the saver receiver from starting the same load again.
				if (filename.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * setItem() method handles the setting of the current cache file. If no cache file has been loaded
	 * yet, the given file is loaded directly. Otherwise the current cache data is saved to the storage
	 * first and the given file is loaded once the saving has finished.
	 * 
	 * @param filename A String value representing the name of the cache file.
	 */
	public final void setItem(String filename)
	{
		if (filename.length() > 0)
		{
			// Before the first load there is no data worth keeping, so the file is loaded directly
			// without a save.
			if (this.cachedFileName == null || this.cachedFileName.length() == 0)
			{
				loadCache(filename);
			}
			else {
				if (!filename.equals(this.cachedFileName))
				{
					// The new file is only remembered here; it is loaded by
					// AudioCacheSaverReceiver once the save of the current file reports SAVED,
					// CANCELLED or ERROR.
					this.pendingFileName = filename;
					saveCache(this.cachedFileName);
				}
				else {
					// Asking for the file that is already loaded drops any earlier pending
					// request, so a save finishing later won't switch to another file.
					this.pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * download() method handles the remote file downloading process. If the file is already in the disk cache and
	 * overwriting is not requested, the file is reported as already in cache. Otherwise the download is started
	 * if caching is allowed.
	 * 
	 * @param file A String value representing the remote URL of the audio file to be downloaded.
	 * @param overwrite A boolean value depicting the permission to overwrite the local file on storage with the remote one.
	 * @param autoplay A boolean value indicating instruction to play the file after it has been successfully downloaded.
	 * @return True if the download has been started or the file already exists in disk cache.
	 */
	public final boolean download(String file, boolean overwrite, final boolean autoplay)
	{
		// A null or empty URL, or a missing map, returns false without changing any state.
		if (this.cache != null && file != null && file.length() > 0)
		{
			// A download starts when it is forced, when the map doesn't mark the file as cached,
			// or when the recorded local file has gone from storage; otherwise the existing copy
			// is reported.
			if (overwrite || !this.cache.isCached(file) || !new File(this.cache.getPath(file)).exists()) 
			{
				if (CachePreferences.isAllowed())
				{				
					this.cache.setStatus(file, CacheState.QUEUED);
					// The cache directory is created before the path is set, so FileDownloader can
					// write to it.
					new File(this.cache.getCacheDirectory()).mkdirs();
					// A fresh path is generated on every download, replacing any path recorded
					// earlier for this file.
					this.cache.setPath(file, this.cache.generatePath(file));
					
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", file);
					intent.putExtra("com.melretec.ligaindonesia.extra.TO_PATH", this.cache.getPath(file));
					intent.putExtra("com.melretec.ligaindonesia.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", autoplay);
					// Overwriting is decided above, so FileDownloader always gets false here, even
					// when the caller passed true.
					intent.putExtra("com.melretec.ligaindonesia.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					// A remote reply of type text/html is refused as audio content.
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.melretec.ligaindonesia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(intent);
					
					return true;
				}
				else { // cache not allowed
					return false;
				}
			}
			else 
			{
				// The file is ready on disk, so the ALREADY_IN_CACHE broadcast carries its current
				// path and the autoplay request, just as a finished download would.
				this.cache.setStatus(file, CacheState.READY);
				
				Intent i = new Intent();
				i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", file);
				i.putExtra("com.melretec.ligaindonesia.extra.TO_PATH", this.cache.getPath(file));
				i.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * cancelDownload() method handles the downloading process interruption for the given remote file. The interruption
	 * is only carried out for a file that is currently undergoing downloading process (not queued or finished).
	 *  
	 * @param file A String value representing the remote URL of the audio file to be canceled.
	 */
	public final void cancelDownload(String file)
	{
		if (this.cache != null && file != null && file.length() > 0)
		{
			CacheState status = this.cache.getStatus(file);
			// A queued download is not cancelled here, and neither is one in any other state but
			// DOWNLOADING, so only a transfer that is actually running gets a cancel request.
			if (status != CacheState.QUEUED) // if the download has already started (not simply queued)
			{
				if (status == CacheState.DOWNLOADING) // if file downloading is in progress
				{
					Intent i = new Intent("com.melretec.ligaindonesia.FileDownloader.action.CANCEL", null, 
							getApplicationContext(), FileDownloader.class);
					i.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", file);
					startService(i); // pass on the cancellation request to FileDownloader
				}
			}
		}
	}
	
	/**
	 * deleteCachedFile() method handles the local file deletion process. Caching must be allowed and the target file must be in cache.
	 * The deletion is carried out in the background if the local file exists.
	 * 
	 * @param file A String value representing the remote URL of the audio file to be deleted.
	 * @return True if the file is in cache and the deletion has been handled.
	 */
	public final boolean deleteCachedFile(final String file)
	{
		// False is returned when caching is disallowed or the file isn't in the map; true means
		// the request was handled, even if no file was deleted.
		if (this.cache != null && file != null && file.length() > 0 && CachePreferences.isAllowed() && this.cache.isCached(file))
		{
			final String path = this.cache.getPath(file);
			if (path != null && path.length() > 0)
			{
				// When the local file is missing, the map is corrected at once with no background
				// task and no DELETED broadcast.
				if (new File(path).exists())
				{
					// The callback runs after the background deletion, so it updates the map and
					// broadcasts only then; the method has already returned true.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean deleted)
						{
							if (deleted) 
							{
								// The item stays in the map with cached set to false and status
								// READY, so a later download() will fetch it again.
								cache.setCached(file, false); // updates disk cache status for the file
								cache.setStatus(file, CacheState.READY);
								
								Intent i = new Intent();
								i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.DELETED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", file);
								i.putExtra("com.melretec.ligaindonesia.extra.TO_PATH", path);
								sendBroadcast(i);
							}
							else {
								// The error carries the local path in its message and the remote
								// URL in FILE, so listeners can tell which item failed.
								String errorMessage = getString(R.string.unable_to_delete_file, path);
								
								Intent i = new Intent();
								i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.ERROR");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE", errorMessage);
								i.putExtra("com.melretec.ligaindonesia.extra.FILE", file);
								sendBroadcast(i);
							}
						}
					});
					task.execute(path);
				}
				else {
					this.cache.setCached(file, false);
					this.cache.setStatus(file, CacheState.READY);
				}
			}
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * getCacheDirectory() method returns the string path of the cache directory.
	 * 
	 * @return A String value representing the cache directory path.
	 */
	@Override
	public final String getCacheDirectory()
	{
		// Every accessor below answers with an empty or neutral value once the map has been
		// released in onDestroy().
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}
	
	/**
	 * getItem() method fetches the CacheItem instance with the given file name from the map. The CacheItem
	 * is used to store cache info about the given file. If there is no cache map, an empty item is returned.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return The corresponding instance of cache item for the given key.
	 */
	@Override
	public final CacheItem getItem(String file)
	{
		return this.cache != null ? this.cache.getItem(file) : CacheItem.empty();
	}
	
	/**
	 * contains() method checks for the existence of the given file in the map.
	 *  
	 * @param file A String value representing the URL of the audio file.
	 * @return A boolean value indicating whether the given file URL is already stored in this map or not.
	 */
	@Override
	public final boolean contains(String file)
	{
		return this.cache != null ? this.cache.contains(file) : false;
	}
	
	/**
	 * isCached() method fetches the disk cache status of the given file in the map.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return True if the file has been registered in the map and is in the disk cache.
	 */
	@Override
	public final boolean isCached(String file)
	{
		return this.cache != null ? this.cache.isCached(file) : false;
	}
	
	/**
	 * setCached() method modifies the disk cache status of the given file in the map.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param in_cached A boolean value depicting whether the corresponding cache data or the file is already in the disk cache.
	 */
	@Override
	public final void setCached(String file, boolean in_cached)
	{
		if (this.cache != null) {
			this.cache.setCached(file, in_cached);
		}
	}
	
	/**
	 * setProgress() method modifies the downloading progress percentage value of the given file.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param progress An integer number representing the progress percentage from 0% to 100%.
	 */
	@Override
	public final void setProgress(String file, int progress)
	{
		if (this.cache != null) {
			this.cache.setProgress(file, progress);
		}
	}
	
	/**
	 * getStatus() method fetches the current status of the given file. If there is no cache map,
	 * the status NONE is returned.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return An enum value depicting the state of the file.
	 */
	@Override
	public final CacheItem.CacheState getStatus(String file)
	{
		return this.cache != null ? this.cache.getStatus(file) : CacheState.NONE;
	}

	/**
	 * setStatus() method modifies the status of the given file to the designated status.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param status An enum value of the designated status for the given file.
	 */
	@Override
	public final void setStatus(String file, CacheItem.CacheState status)
	{
		if (this.cache != null) {
			this.cache.setStatus(file, status);
		}
	}
	
	/**
	 * setStatus() method modifies the status and progress percentage of the given file.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param progress An integer number representing the progress percentage from 0% to 100%.
	 * @param status An enum value of the designated status for the given file.
	 */
	@Override
	public final void setStatus(String file, int progress, CacheItem.CacheState status)
	{
		if (this.cache != null) {
			this.cache.setStatus(file, progress, status);
		}
	}
	
	/**
	 * setPath() method modifies the path of the given file to the designated path.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param path A String value representing the path of the given file (where the downloaded file is located on the device).
	 */
	@Override
	public final void setPath(String file, String path)
	{
		if (this.cache != null) {
			this.cache.setPath(file, path);
		}
	}
	
	/**
	 * setPosition() method modifies the stored playback position of the given file.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @param millis An integer number representing the playback position in milliseconds.
	 */
	@Override
	public final void setPosition(String file, int millis)
	{
		if (this.cache != null) {
			this.cache.setPosition(file, millis);
		}
	}
	
	/**
	 * getPath() method fetches the path of the given file (its location in the 
	 * device storage). If there is no cache map, an empty string is returned.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return A String value representing the path of the given file (where the downloaded file is located on the device).
	 */
	@Override
	public final String getPath(String file)
	{
		return this.cache != null ? this.cache.getPath(file) : "";
	}
	
	/**
	 * getFileName() method returns the file name of the given audio file as used for saving.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return A String containing the file name of the audio file.
	 */
	@Override
	public final String getFileName(String file)
	{
		return this.cache != null ? this.cache.getFileName(file) : "";
	}
	
	/**
	 * generatePath() method returns a String value containing the full path of the file generated 
	 * from the given file. The generated path may not exist on the device filesystem.
	 * 
	 * @param file A String value representing the URL of the audio file.
	 * @return A String value containing the full file path deriving from the given file.
	 */
	@Override
	public final String generatePath(String file)
	{
		return this.cache != null ? this.cache.generatePath(file) : "";
	}
	
	/**
	 * setStatusListener() method sets the StatusListener that is notified once the status of
	 * a file is modified in the cache map.
	 * 
	 * @param listener The StatusListener object that handles the status change as the map is modified.
	 */
	@Override
	public final void setStatusListener(AudioCacheStore.StatusListener listener)
	{
		this.statusListener = listener;
	}
	
	/**
	 * onDestroy() is being called when the service is being destroyed (different from being unbound).
	 * This method unregisters the receivers and attempts to save the current cache data into the
	 * storage by calling saveCache().
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) 
		{
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			// The flags are reset together with each receiver, since results can no longer arrive
			// once it is unregistered.
			this.saving = false;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) 
		{
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			this.loading = false;
			this.loadingFileName = "";
		}
		
		// The save has to be requested before cache is set to null, because saveCache() does
		// nothing without a map.
		saveCache(this.cachedFileName);
		if (this.cache != null) {
			// The listener is detached before the map is released so later changes no longer
			// broadcast through this service.
			this.cache.setStatusListener(null);
		}
		
		this.cache = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes onRebind() get called when a client binds again.
		return true;
	}

	/**
	 * Broadcasts the new status of the given file.
	 * 
	 * @param uri
	 * @param status
	 */
	final void broadcastStatusChange(String uri, CacheItem.CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melretec.ligaindonesia.extra.STATUS", status.name());
		i.putExtra("com.melretec.ligaindonesia.extra.FILE", uri);
		sendBroadcast(i);
	}
	
	/**
	 * Broadcasts that saving or loading of the given cache file was cancelled.
	 * 
	 * @param filename
	 */
	final void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
		sendBroadcast(i);
	}
	
	/**
	 * Broadcasts a general error without a file.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melretec.ligaindonesia.extra.FILE", "");
		sendBroadcast(i);
	}
	
	/**
	 * FileDownloaderReceiver is a BroadcastReceiver used to communicate with FileDownloader. This
	 * receiver updates the cache status of the downloaded files and forwards the download events.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * onReceive() method is being called on command from the FileDownloader via the Broadcast.
		 * This method updates the cache map and broadcasts the corresponding AudioCache event.
		 */
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
	        
	        if ("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
	        {
	        	final String uri = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
	        	
	        	if (uri != null && uri.length() > 0)
	    		{
		        	// Events for files the map doesn't know are ignored, so no status is created
		        	// for them.
		        	if (cache.contains(uri))
		        	{
			        	String path = intent.getStringExtra("com.melretec.ligaindonesia.extra.TO_PATH");
			        	
			        	cache.setStatus(uri, CacheState.DOWNLOADING);
			        	
			        	Intent i = new Intent();
			        	i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.DOWNLOADING");
			        	i.addCategory(Intent.CATEGORY_DEFAULT);
			        	i.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", uri);
			        	i.putExtra("com.melretec.ligaindonesia.extra.TO_PATH", path);
			        	sendBroadcast(i);
		        	}
	    		}
	        }
	        
	        if ("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	        	final String uri = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
	        	
	        	if (uri != null && uri.length() > 0)
	    		{
		        	if (cache.contains(uri))
		        	{
		        		String path = intent.getStringExtra("com.melretec.ligaindonesia.extra.TO_PATH");
		        		
		        		// The file is marked cached before its status changes, so listeners
		        		// reacting to DOWNLOADED already see it as in the disk cache.
		        		cache.setCached(uri, true);
			        	cache.setStatus(uri, CacheState.DOWNLOADED);
			        	
			        	boolean autoplay = intent.getBooleanExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", false);
			        	
			        	Intent i = new Intent();
			        	i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.DOWNLOADED");
			        	i.addCategory(Intent.CATEGORY_DEFAULT);
			        	i.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", uri);
			        	i.putExtra("com.melretec.ligaindonesia.extra.TO_PATH", path);
			        	i.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", autoplay);
			        	sendBroadcast(i);
		        	}
	    		}
	        }
	        else if ("com.melretec.ligaindonesia.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	final String uri = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
	        	
	        	if (uri != null && uri.length() > 0)
	    		{
		        	if (cache.contains(uri))
		        	{
		        		// A cancelled download changes only the status; no AudioCache broadcast is
		        		// sent apart from the status change.
		        		cache.setStatus(uri, CacheState.CANCELLED);
		        	}
	    		}
	        }
	        else if ("com.melretec.ligaindonesia.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	final String uri = intent.getStringExtra("com.melretec.ligaindonesia.extra.FROM_URI");
	        	
	        	if (uri != null && uri.length() > 0)
	    		{
	        		if (cache.contains(uri))
	        		{
	        			cache.setStatus(uri, CacheState.ERROR);
	        			
	        			String errorMessage = intent.getStringExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE");
		        		// A missing or empty message falls back to the general error broadcast,
		        		// whose FILE extra is empty.
		        		if (errorMessage != null && errorMessage.length() > 0) {
		        			Intent i = new Intent();
		        			i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.ERROR");
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			i.putExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE", errorMessage);
		        			i.putExtra("com.melretec.ligaindonesia.extra.FILE", uri);
		        			sendBroadcast(i);
		        		}
		        		else {
		        			broadcastError();
		        		}
	        		}
	    		}
	        }
	    }
	}

	/**
	 * AudioCacheSaverReceiver is a BroadcastReceiver used to communicate with AudioCacheSaver. This
	 * receiver finalizes the cache saving process and executes a pending loading request.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * onReceive() method is being called on command from the AudioCacheSaver via the Broadcast.
		 * This method finalizes the saving process and executes a pending loading request, if any.
		 */
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
	        
	        if ("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.SAVED".equals(action)) 
	        {
	        	String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
	        	// Only the outcome of the save this service started last is acted on; a broadcast
	        	// naming any other file leaves saving, savingFileName and the pending load
	        	// untouched.
	        	if (filename != null && filename.equals(savingFileName))
	        	{
	        		Intent i = new Intent();
	        		i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.SAVED");
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
	        		sendBroadcast(i);
		        	
		        	saving = false;
		        	savingFileName = "";
		        	
		        	// This is where a load queued by setItem() runs: the current cache file has
		        	// been written first, so switching to another cache file doesn't lose the
		        	// entries held in memory.
		        	if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
	        	}
	        }
	        else if ("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) 
	        {
	        	String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFileName))
	        	{
	        		broadcastCancelled(filename);
		        	
		        	saving = false;
		        	savingFileName = "";
		        	
		        	// A cancelled save still releases the pending load, so a setItem() request is
		        	// carried out even when the previous data wasn't written.
		        	if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
	        	}
			}
			else if ("com.melretec.ligaindonesia.AudioCacheSaver.broadcast.ERROR".equals(action)) 
			{
				String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					
					saving = false;
					savingFileName = "";
					
					// A failed save is treated like a finished one here: the pending file is
					// loaded anyway, and the unsaved data is replaced once the load arrives.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
	    }
	}
	
	/**
	 * AudioCacheLoaderReceiver is a BroadcastReceiver used to communicate with AudioCacheLoader. This
	 * receiver handles the loaded data and notification processes.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * onReceive() method is being called on command from the AudioCacheLoader via the Broadcast.
		 * This method processes the data from the received intent such as new cache instance that will
		 * replace the previous cache instance.
		 */
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
	        
	        if ("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.LOADED".equals(action)) 
	        {
	        	String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
	        	// Results for any file other than the one last requested in loadCache() are
	        	// dropped, so a late reply can't overwrite the map.
	        	if (filename != null && filename.equals(loadingFileName))
	        	{
	        		// From now on this file is the one setItem() compares against and the one
	        		// onDestroy() saves to.
	        		cachedFileName = filename;
	        		
	        		// The loaded map replaces the current one as a whole, so the status listener
	        		// attached in onCreate() is left behind on the old instance and has to be
	        		// attached again below; without it, status changes in the new map would
	        		// neither be broadcast nor reach statusListener.
	        		cache = (AudioCacheMap) intent.getParcelableExtra("com.melretec.ligaindonesia.extra.AUDIO_CACHE");
	        		
	        		if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
	        		
	        		cache.setStatusListener(new StatusListener() {
	        			@Override
	        			public void onStatusChanged(String file, CacheItem.CacheState status)
	        			{
	        				broadcastStatusChange(file, status);
	        				if (statusListener != null)
	        					statusListener.onStatusChanged(file, status);
	        			}
	        		});
	        		
	        		Intent i = new Intent();
	        		i.setAction("com.melretec.ligaindonesia.AudioCache.broadcast.LOADED");
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
	        		sendBroadcast(i);

					// The flags are cleared last, after the new map is in place and LOADED has
					// been sent.
					loading = false;
					loadingFileName = "";
	        	}
	        }
	        else if ("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
	        {
	        	String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
	        	// As with the saver, a cancel or error for another file than the one being loaded
	        	// is ignored.
	        	if (filename != null && filename.equals(loadingFileName))
	        	{
	        		broadcastCancelled(filename);
	        		
					loading = false;
					loadingFileName = "";
	        	}
	        }
			else if ("com.melretec.ligaindonesia.AudioCacheLoader.broadcast.ERROR".equals(action)) 
			{
				String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					
					loading = false;
					loadingFileName = "";
				}
			}
	    }
	}
}
