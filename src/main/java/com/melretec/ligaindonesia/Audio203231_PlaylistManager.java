/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome by broadcast. Requests are handled one at a time
 * on the IntentService worker thread by onHandleIntent, while a cancel intent is also seen in
 * onStartCommand on the main thread, so it can flag the running loader or builder without waiting
 * in the queue. A successful load or expansion becomes the static current playlist, which later
 * expand and save requests read. Each status change is kept in a volatile field and also written
 * to shared preferences, so the static helpers can query it from any context.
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

public class Audio203231_PlaylistManager extends IntentService {

    // radio stream playlist actions
    private static final String ACTION_LOAD = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.LOAD";
    /**
     * Acted on in onStartCommand as soon as it arrives; the intent is still queued afterwards and
     * does nothing when it reaches onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.SAVE";

    // playlist load/save parameters
    private static final String EXTRA_FILENAME = "com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME";
    /**
     * This and the next three hold resource ids of string arrays; each is read with a default of 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Defaults to one day; a value of zero or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcasts
    private static final String BCAST_PLAYLIST_EXPANDED = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_LOADED = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.ERROR";

    /**
     * Added to every broadcast sent here, so receivers filter on the default category.
     */
    public static final String BCAST_CATEGORY = "android.intent.category.DEFAULT";

    // broadcast extras
    public static final String BCAST_EXTRA_FILENAME = "com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME";
    public static final String BCAST_EXTRA_PLAYLIST_ID = "com.melretec.ligaindonesia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BCAST_EXTRA_STATUS = "com.melretec.ligaindonesia.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file whose "STATUS" key holds the enum name of the last status.
     */
    private static final String PREFS = "com.melretec.ligaindonesia.Audio203231.PlaylistManager";

    /**
     * Static, so it outlives a service instance; written from the worker thread and read by other
     * code through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel request; nothing in this class sets it back to false, so it affects any
     * later request handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * Static get and set methods for the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio203231_PlaylistManager() {
        super("Audio203231_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving while status is SAVING is left alone, so a save in progress runs
        // on; loads and other saves are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, which is why the flags are set
            // here rather than in onHandleIntent; stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            Intent i;
            if (ACTION_LOAD.equals(action)) {
                // Persisted before loading starts, so isLoadingOrExpanding reports true during the
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns; an expander cancelled by an earlier request
                    // also makes this load report as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                i = new Intent();
                                i.setAction(BCAST_PLAYLIST_LOADED);
                                i.addCategory(BCAST_CATEGORY);
                                // The current playlist only changes when the load returned a fresh
                                // playlist.
                                setCurrentPlaylist(playlist);
                                i.putExtra(BCAST_EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without cancellation; the
                            // status extra tells receivers whether it was STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i = new Intent();
                            i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(BCAST_CATEGORY);
                            i.putExtra(BCAST_EXTRA_STATUS, status.name());
                            i.putExtra(BCAST_EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                } else {
                    // Reached for a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or expand left behind.
                final Playlist unexpanded = getCurrentPlaylist();
                if (unexpanded != null) {
                    final String unexpandedId = unexpanded.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test; with the flag true,
                    // savePlaylist then rejects null and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only catches a cancel that came before building; a cancel during the build
                    // is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        playlist = null;
                    } else if (unexpanded != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel arriving meanwhile
                            // can reach it.
                            expander = new Playlist.Builder(unexpanded.id, unexpanded.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder builder = expander;
                                // Copying the metadata keeps the expanded playlist's description,
                                // genre, author and artwork equal to the unexpanded one's, and the
                                // id and title come from it too.
                                builder.description = unexpanded.description;
                                builder.genre = unexpanded.genre;
                                builder.author = unexpanded.author;
                                builder.artwork = unexpanded.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // After an early cancel, status is already CANCELLED_EXPANDING and playlist is
                    // null; the guard on the final branch stops that case from being overwritten
                    // with ERROR_EXPANDING and broadcast twice.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(BCAST_CATEGORY);
                            setCurrentPlaylist(playlist);
                            i.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    // No current playlist exists, so neither a file name nor an id can go in the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or file name ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loads, is not cancelled and no older than the max age. Status is
     * set to FRESH, STALE, NOT_FOUND or ERROR_LOADING to explain the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // savedAtMillis is read from the loader after load, as the time the file was
                    // saved.
                    long ageMillisecs = now - loader.savedAtMillis;
                    // A negative age means the saved timestamp is in the future, which is also
                    // treated as stale. For example, with max age 86400000 and age 90000000,
                    // the playlist is STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // loaded playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    } else { // loaded playlist is available and up to date
                        // The playlist is only built when it is fresh; a stale file returns null.
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // loaded playlist not available
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it, where status SAVING keeps it from being
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BCAST_PLAYLIST_SAVED);
                i.addCategory(BCAST_CATEGORY);
                i.putExtra(BCAST_EXTRA_FILENAME, filename);
                sendBroadcast(i);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // all error conditions fall through here
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so other components reading the
     * preferences see each status before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works without a running service; with no "STATUS" key it
     * returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a constant name; this class only ever
            // stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BCAST_ERROR);
        i.addCategory(BCAST_CATEGORY);
        i.putExtra(BCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(BCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
}
