/*
 * Loads, expands and saves playlists on IntentService's worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. Loading reads a saved file and rejects it when it
 * is older than a maximum age. Expanding rebuilds the current playlist with tracks from four
 * string-array resources and can save the result; saving writes the current playlist to a file.
 * Results go into a static currentPlaylist that the rest of the process reads. Each status change
 * is written to shared preferences so the static helpers can query it from any context. A CANCEL
 * intent acts in onStartCommand instead of waiting in the queue.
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

// This class provides background processing of playlists (loading, expanding, saving).

public class Audio203229_PlaylistManager extends IntentService
{
	/**
	 * These fields are read from both the main thread (onStartCommand, onDestroy) and the worker
	 * thread, hence volatile. playlistLoader is replaced on each load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * This flag is only ever set to true, so after a CANCEL, every later LOAD or EXPAND handled by
	 * this instance counts as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service and is shared across the process. It is set after a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio203229_PlaylistManager()
	{
		super("Audio203229_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// onDestroy can run while the worker thread is still inside a load or expand, so those
		// jobs are marked cancelled here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			// Cancel a loader that is still working unless a save is in progress.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread as soon as the intent arrives, so it can cancel a job
			// the worker is already running. The intent is still passed on to the queue, where
			// onHandleIntent ignores it.
			if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf without an id stops the service even if other intents are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.LOAD".equals(action))
			{
				// The status is set before any work, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME");
				Playlist loadedPlaylist;
				// Default maximum age is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING; a null name is
				// left out of the error broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist (filename, maxAgeMillisecs);

					// The loader and the expander are checked as well as the flag, and the
					// expander may still be the one left from an earlier EXPAND in this instance.
					if (!cancelled && (playlistLoader == null || !(playlistLoader.isCancelled())) && (playlistExpander == null || !(playlistExpander.isCancelled())))
					{
						if (loadedPlaylist != null)
						{
							Intent broadcast;
							broadcast = new Intent();
							if (broadcast != null)
							{
								broadcast.setAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// A null result from a load that was not cancelled is reported here,
							// and the STATUS extra tells receivers why, for example STALE or
							// NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static currentPlaylist, so a load or setCurrentPlaylist
				// must come first. With none, it fails with ERROR_EXPANDING and an error broadcast
				// carrying no ids.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId;
				Playlist expanded = null;
				boolean saveAfterExpanding;
				String filenameToSave = null;
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// All four array ids are required: a missing extra leaves 0, which is not a
					// valid resource id, and getStringArray then throws.
					int filesId = intent.getIntExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filenameToSave = intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME");
					// If the flag is set, a null filename still passes this test, so a save is
					// attempted and ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra("com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder is stored in the field before use, so CANCEL or
							// onDestroy can cancel it from the main thread mid-build.
							playlistExpander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								Playlist.Builder builder = playlistExpander;
								builder.description = playlistToExpand.description;
								builder.artwork = playlistToExpand.artwork;
								builder.author = playlistToExpand.author;
								builder.settings = playlistToExpand.settings;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder is reported as cancelled even if it produced a result.
					if (playlistExpander != null && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							if (broadcast != null)
							{
								broadcast.setAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is replaced before broadcasting, as in loading.
								currentPlaylist = expanded;
								broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcast);
							}
						}
						if (saveAfterExpanding)
						{
							// Saving runs on the same worker thread after the expanded broadcast
							// and sends its own SAVED or error broadcast.
							savePlaylist(expanded, filenameToSave);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The status test keeps the early cancelled-flag path, which has already
						// broadcast, from sending a second error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist, which may be null; savePlaylist reports
				// that as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		// The loader is stored in the field so onStartCommand and onDestroy can cancel it from the
		// main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The current time is taken before loading, so time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed()))
				{
					long ageMillisecs = now - playlistLoader.savedAtMillis;
					// A maximum age of 0 or less turns the check off, and a negative age (a saved
					// time in the future) counts as stale. For example, with a limit of 86,400,000
					// ms, a file saved 90,000,000 ms ago gives STALE and a null result.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// A cancelled load sets no status here, which leaves LOADING for
					// onHandleIntent to turn into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException, a subclass of IOException, is caught first, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING also tells onDestroy not to cancel this loader.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					// SAVED is set only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast;
					broadcast = new Intent();
					if (broadcast != null)
					{
						broadcast.setAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus statusValue)
	{
		// The in-memory status feeds the STATUS extra of the broadcasts, and the stored copy
		// serves the static readers.
		status = statusValue;
		SharedPreferences settings = getSharedPreferences("com.melretec.ligaindonesia.Audio203229.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", statusValue.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.melretec.ligaindonesia.Audio203229.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Each error broadcast carries the current status name; the filename and the playlist id
		// are added only when non-null.
		Intent broadcast = new Intent();
		broadcast.setAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
