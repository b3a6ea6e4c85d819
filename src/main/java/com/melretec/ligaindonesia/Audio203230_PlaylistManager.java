/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Loading keeps a saved file only if it is young enough;
 * expanding rebuilds the current playlist with tracks from four string-array resources and can
 * then save it; saving writes the current playlist to a file. The static current playlist carries
 * results across requests and service instances, and every status change is committed to shared
 * preferences for the static getStatus helpers.
 */
package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203230_PlaylistManager extends IntentService {
	public static final String BROADCAST_PLAYLIST_LOADED = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.melretec.ligaindonesia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so later load or expand requests handled by this instance that get
	 * past their first checks report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Builder expander;
	private volatile Playlist.PlaylistLoader loader;

	// static variable - persists between this Service being created/destroyed
	private static Playlist currentPlaylist = null;

	public Audio203230_PlaylistManager() {
		super("Audio203230_PlaylistManager");
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// While status is SAVING the loader is left alone, so a save under way is not cut off when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		// Cancel must be handled here: IntentService queues intents for its one worker thread, but
		// this method runs on the main thread and so can reach a load or expansion that is already
		// running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A null or empty filename fails at once; broadcastError omits a null filename from
			// the intent.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation from any source overrides the load result, even when a playlist was
			// read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so receivers
						// can fetch it as soon as they hear of it.
						setCurrentPlaylist(playlist);
						bcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcast);
					}
				} else {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is whatever loadPlaylist set: NOT_FOUND, STALE or
					// ERROR_LOADING.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currPlaylist = getCurrentPlaylist();
			// Expansion needs a current playlist from an earlier load or setCurrentPlaylist call;
			// without one it fails with neither filename nor id in the error.
			if (currPlaylist != null) {
				String playlistId = currPlaylist.id;
				final String[] files;
				final String[] titles;
				final String[] descriptions;
				final String[] types;
				
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the extra set true and a filename other than empty; a
				// null filename passes this test, and savePlaylist then broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
				} else if (currPlaylist != null) {
					final Resources resources = getResources();
					// The builder goes into the expander field before use so a cancel request or
					// onDestroy can stop it mid-build.
					if (resources == null || (expander = new Playlist.Builder(currPlaylist.id, currPlaylist.title)) == null) {
						playlist = null;
					} else {
						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						types = resources.getStringArray(typesId);

						Playlist.Builder builder = expander;
						builder.category = currPlaylist.category;
						builder.author = currPlaylist.author;
						builder.genre = currPlaylist.genre;
						builder.artwork = currPlaylist.artwork;
						playlist = builder.addTracks(files, titles, descriptions, types).build();
					}
				}

				// A cancel that lands during the build overrides any playlist the build returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(bcast);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, or a null or empty filename, this ends in an ERROR_SAVING
			// broadcast.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is young
	 * enough; otherwise it returns null with the reason in status, except that cancellation leaves
	 * status at LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now;
		long age;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Java requires FileNotFoundException, a subclass of IOException, to be caught first;
			// it maps to NOT_FOUND while other I/O errors map to ERROR_LOADING.
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// Example with the one-day default: a file saved two days before now is 172800000
				// ms old, over 86400000, so status becomes STALE and null is returned; a
				// maxAgeMillisecs of zero or less skips the age test.
				if (loader.isCancelled()) {
					;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillisecs > 0L && ((age = now - loader.savedAtMillis) < 0L
						|| age > maxAgeMillisecs)) {
					// playlist exists but is too old or has a future timestamp
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				// the playlist has never been saved
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The labelled block is a single failure exit: a null playlist, a null or empty filename or an
	 * IOException falls through to ERROR_SAVING and an error broadcast, while success returns
	 * right after the SAVED broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		fail:
			if (playlist != null && filename != null && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader field lets a cancel request reach this save.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					break fail;
				}

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field and commits the name under STATUS; commit writes synchronously, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.melretec.ligaindonesia.Audio203230.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// read the last status saved by the PlaylistManager service
	static PlaylistStatus getStatus (ContextWrapper context) {
		// UNKNOWN is returned until something is stored; a stored value must be a PlaylistStatus
		// name, as valueOf throws IllegalArgumentException for any other string.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.melretec.ligaindonesia.Audio203230.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// see if the playlist is currently being expanded by the PlaylistManager service
	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, which is the last one written and can outlive the
	 * service that wrote it.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status name is always attached, while filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(bcast);
	}
}
