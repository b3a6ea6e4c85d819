/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and hands
 * playback to a bound AudioService and cache bookkeeping to a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved through
 * Audio203231_PlaylistManager, whose results arrive as broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop undoes every one of them,
 * so service calls and broadcast updates happen only between those two callbacks. Once both
 * services are connected and a playlist exists, startCacheSync runs CacheSyncTask in the
 * background to reconcile each row's cache state with what the player is doing. Context-menu
 * choices lead to sharing, cache downloads, setting a track as a system sound after permission
 * checks, or a track-info flow: progress dialog 3 starts a lookup task, its callback calls
 * showTrackInfo, and that opens dialog 2.
 */
package com.melretec.ligaindonesia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The audio player activity: shows the playlist and the music controls and talks to the AudioService.
 */
public class Audio203231 extends
        AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.OnTrackClickListener,
                    PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so the value is shared by every instance of this activity rather than reset on each
     * creation.
     */
    private static boolean firstRun = true;

    /** For handling the colors and toolbar things. */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /** The theme's accent color, read once */
    int accentColor = -1;

    /** The color of the swatch being used. This is used to set backgrounds. */
    private int swatchColor;

    /** The list used to display the playlist */
    protected RecyclerView recyclerView;

    /** The layout manager for the recyclerview */
    protected LinearLayoutManager layoutManager;

    /** The playlist to display */
    private Playlist playlist;

    /** The text we show as the title of the current track */
    private TextView titleView;

    /** The text we show as the total time duration of the current track */
    private TextView totalTimeView;

    /** The text we show as the current time while blinking */
    private TextView currentTimeView;

    /** The seekbar we show as the position of the current track */
    private SeekBar seekBar;

    /** The button for starting playback */
    private ImageButton playButton;

    /** The button for pausing playback */
    private ImageButton pauseButton;

    /** The view for showing track info */
    private View trackInfoView;

    /** Scroll position for the track info view */
    int trackInfoScrollY;

    /** Whether the activity is showing the track info dialog */
    boolean showingTrackInfo;

    /** The track info shown in the track info dialog */
    String trackTitle;
    /**
     * Together with trackTitle these hold the text of track-info dialog 2; showTrackInfo writes
     * them, refreshTrackInfoViews reads them, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt with the same content. showTrackInfo always
     * resets artist, album and year to empty strings, which hides their rows.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line station status built by showTrackInfo from ShoutcastInfo; an empty string hides
     * the whole station section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;

    /**
     * Last text passed to setTrackTitle; it is saved in the bundle so onCreate can put the same
     * title back, and the Stopped handling compares it with the no_track string to decide whether
     * to clear the title.
     */
    private String statusText;

    /** The item whose track info is being retrieved */
    AudioItem pendingItem;
    /**
     * The running track-info lookup (a MetadataTask, AssetInfoTask or RemoteInfoTask, chosen in
     * onPrepareDialog). It is canceled when progress dialog 3 is canceled and in onDestroy, and
     * set back to null by showTrackInfo and clearTrackInfo when a lookup ends.
     */
    TrackInfoLoader infoTask;

    /** The stream URL whose status page last failed a track info query */
    volatile String lastBadUrl;

    /** Whether the playlist can be expanded and refreshed */
    private boolean playlistExpandable;

    /** Whether this is the first run of this activity (vs configuration change) */
    private boolean freshStart;

    /** Whether the configuration was retained for a configuration change */
    private boolean configRetained;

    /** The refresh item on the options menu */
    private MenuItem refreshItem;

    /** Whether the refresh progress should be shown once the refresh item exists */
    private boolean progressPending;

    /** Whether the refresh item is shown in the menu */
    private boolean needRefresh;

    /** A toast we can reuse */
    private Toast toast = null;

    /** Which color to use for primary actions */
    private int primaryColor = -536870913;

    /** Which color to use for secondary actions */
    private int secondaryColor = -536870913;

    /** Whether the AudioService is successfully bound */
    private boolean serviceBound = false;

    /** Whether we have a pending AudioService binding */
    private boolean serviceBindPending = false;

    /** The bound AudioService. */
    private AudioService audioService;

    /** The AudioService receiver. We keep a reference around so we can unregister it. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The bound AudioCacheService. */
    private AudioCacheService cacheService;

    /** The cache sync task, kept so it can be canceled */
    private CacheSyncTask cacheTask;

    /** Whether we have a cache service bound */
    private boolean cacheBound;

    /** The audio cache file */
    private static final String AUDIO_CACHE = "Audio203231_cache.dat";

    /**
     * Set back to null whenever the cache service disconnects.
     */
    private CacheLoadTask pendingCache;

    /** The ringtone set receiver. We keep a reference around so we can unregister it. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The PlaylistManager receiver. We keep a reference around so we can unregister it. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Whether the ringtone menu item is enabled */
    private boolean ringtoneEnabled = true;

    /** Whether the notification sound menu item is enabled */
    private boolean notificationEnabled = true;

    /** Whether the alarm sound menu item is enabled */
    private boolean alarmEnabled = true;

    /** Whether the share context menu item is enabled */
    private boolean shareEnabled = true;

    /** Whether the share menu item is shown as an action */
    private boolean shareMenuEnabled = true;

    /** The pending ringtone type request, kept while permissions are asked for */
    private int pendingType = -1;

    /** The pending track, kept while permissions are asked for */
    private int pendingTrack = -1;

    /** Whether the blinking current time is currently shown */
    private boolean blinkOn = false;

    /** For posting track info results */
    private final Handler handler = new Handler();

    /** The display rotation when the activity was created */
    private int lastRotation = -1;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * File name passed to the PlaylistManager for load, save and expand, so all three operate on
     * the same stored playlist.
     */
    private static final String AUDIO_FILE = "Audio203231_playlist.json";

    /**
     * Delegates to the shared static helper, passing "material" as the style name.
     */
    @Override
    protected boolean isParentReachable() { return themeHelper.isParentReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list of parent activity class names comes from the activity_000_classes string array
     * rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores the saved state and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the view lookups below rely on the content view already being
        // in place.
        super.onCreate(savedInstanceState);

        // Title comes from the activity-specific string resource.
        setToolbarTitle(R.string.Audio203231_activity_title);

        // The music controls are inflated from a ViewStub
        ViewStub mediaControls = findViewById(R.id.music_controls);
        if (mediaControls != null) {
            // The stub is given its layout here, so the same placeholder could hold other controls
            // in other layouts.
            mediaControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking a replacement id from the stub.
            mediaControls.setInflatedId(View.NO_ID);
            View result = mediaControls.inflate();
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (result == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayPauseButtons repeats the same lazy lookup,
        // so a null here is simply retried later.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button routes to onClick, which dispatches on the view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat need no field because onClick identifies them by id
        // and the color code looks them up again.
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }

        final ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        // audio_main must contain a view with the recycler id, because the next lines use it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Rows never change the list's size, so the list skips re-measuring itself when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance. -1 means no accent color has been read yet.
        if (accentColor == -1) {
            // The accent color is used later as the label in the share fallback text.
            accentColor = ColorUtils.getAccentColor(this);
        }

        // Becomes true only when the saved state shows a track-info lookup was running when the
        // activity was torn down.
        boolean gettingTrackInfo = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, or the value
            // silently comes back as its default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means progress dialog 3 was up; the managed dialog is shown
            // again on recreation and onPrepareDialog restarts the lookup from this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText again and puts it into the title view, so the title
            // survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a refresh spinner that was requested before the options menu existed;
            // onCreateOptionsMenu shows it once the refresh item is found.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a cold creation; updateAdapter and onServiceConnected use it to start track
        // 0 once and then clear it.
        freshStart = savedInstanceState == null;

        // If the PlaylistManager is running, wait for its broadcast instead of building the playlist here
        if (Audio203231_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a cold start there is no saved flag, so expandability and the refresh item are
            // worked out here; on recreation the restored bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203231_track_types, R.array.Audio203231_track_files);
                needRefresh = playlistExpandable;
            }
            // While an expansion runs, the spinner is shown now; the PLAYLIST_EXPANDED broadcast
            // or an ERROR_EXPANDING status hides it.
            if (Audio203231_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Whether the list can be refreshed depends on the track types and files arrays, which
            // the Playlist class inspects.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203231_track_types, R.array.Audio203231_track_files);
            if (playlistExpandable) {
                // Load the saved playlist
                needRefresh = true;

                // Don't allow an old list while the track info is being shown or retrieved
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; while the track-info
                // dialog is showing or its lookup is running the limit becomes 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                // This only sends a LOAD request; the playlist arrives later through
                // PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver expand the list
                // instead.
                loadPlaylist(maxAge);
            } else {
                // There's no saved playlist, so build it from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same name is used in expandPlaylist, so both paths build playlists under one
                // identity.
                builder.playlistName = "Audio203231/playlist_677928_647262_203231";
                // The files, titles, descriptions and types arrays are read side by side, one
                // entry of each per track.
                builder = builder.addTracks(this, R.array.Audio203231_track_files, R.array.Audio203231_track_titles, R.array.Audio203231_track_descriptions, R.array.Audio203231_track_types);
                builder.storageMode = Playlist.StorageMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences file, so the user's last
                // choices apply to the new list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The owner class records which activity the playlist belongs to.
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                // audioService is still null here, since it is only set once the binding started
                // in onStart connects, so updateAdapter skips its auto-play branch and
                // onServiceConnected does that work.
                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout in the content view.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // We have to do this at least once, even if the swatch callback doesn't fire
        applyColors(-1);
    }

    // onCreate() helper methods

    private void applyColors(int primary) {
        // Without a primary color, fall back to the toolbar theme's color
        if (primary == -1) {
            // With no primary color given, the toolbar theme's text color is used; if the theme
            // attribute does not resolve (id 0) primaryColor keeps its previous value, which is
            // its field default on the first call.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, toolbarThemeId));
            }
        } else {
            primaryColor = primary;
        }
        // The secondary color starts equal to the primary one and is then taken from the toolbar
        // theme, with primaryColor passed as the second argument to getTextColor.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, toolbarThemeId), primaryColor);
        }

        // Play, pause, title, times, previous and next use the primary color; shuffle and repeat
        // use the secondary one, and updateShuffleIcon and updateRepeatIcon recolor those two
        // later according to the current mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces all its pixels with the filter color.
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        // A swatch of -1 means none was found, so the controls background is left as it is, while
        // the colors are still applied below.
        if (swatch != -1) {
            swatchColor = swatch;
            // Looks up the music controls container by the id the inflated layout keeps.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // Runs even without a swatch so the given primary color reaches the controls.
        applyColors(primary);
    }

    // Activity lifecycle

    @Override
    protected void onStart() {
        super.onStart();

        // Player mode is reread each time the activity becomes visible, so changes made elsewhere
        // take effect here.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Both flags are checked so a second bind is never issued while one is still connecting;
        // onStop clears both together.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action plus player type 0 and BIND_AUTO_CREATE create the service if it is
            // not yet running; onServiceConnected finishes the setup.
            Intent intent = new Intent("com.melretec.ligaindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; cacheConnection names the AUDIO_CACHE file and
        // then tries to start the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them to null, so
        // each start registers one fresh set.
        if (audioServiceReceiver == null) {
            // These five actions are the service broadcasts AudioServiceReceiver reacts to; the
            // default category matches broadcasts sent with it.
            IntentFilter intentFilter = new IntentFilter("com.melretec.ligaindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melretec.ligaindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Registers for the success and error broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melretec.ligaindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Registers for every PlaylistManager outcome, including load, save, expand and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // After a restart audioService still holds the previous instance, because onStop does not
        // clear it, so the seek bar can be filled at once; on a first start it is null and the bar
        // is just disabled.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists that can be refreshed have saved or expanded state to pick up again when
        // returning to the activity.
        if (playlistExpandable) {
            // The banner is refreshed only when the playlist is refreshable.
            AdManager.refresh();

            PlaylistStatus status = Audio203231_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion; SAVED reloads the stored list with the one-day
            // limit; any other status leaves the current list alone.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the scroll position here means updateAdapter can scroll back to it on the next
        // load.
        saveListState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance when the pause
        // belongs to a configuration change.
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when refreshable and when the manager is not already saving or
        // expanding, so a save is never queued behind one of those.
        if (playlistExpandable && !Audio203231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Canceling lets the task skip onPostExecute; setting the field to null lets
            // startCacheSync create a new task after the next connection.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed binding and a pending one are both unbound.
        if (serviceBound || serviceBindPending) {
            // Unbinding covers a connection that has not completed yet, because the bind request
            // itself was made.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here pairs with the registration in onStart; without it the next onStart
        // would find the field set and skip registering.
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes updateSeekBar look the seek bar up again and reset the
        // title from the service on the next start.
        titleView = null;
        seekBar = null;

        // Any refresh spinner is removed and the pending flag cleared, so it does not reappear
        // when the activity returns.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running would otherwise post its result to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Stops the blink timer so it no longer toggles the time view.
        if (blinker != null) {
            blinker.stop();
        }

        pendingItem = null;
        // onStop leaves audioService in place for the next start; only destruction drops it.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears it again.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs; onCreate treats its presence as a lookup to resume and
        // forbids an old saved playlist.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Stored under the LastBad7Html key, which onCreate reads back.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The dialog texts are saved whether or not the dialog is showing, so a lookup that
        // finished just before recreation is not lost.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Keeps a spinner requested before the options menu existed, so it can appear after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Playlist management

    private void expandPlaylist() {
        // The request uses the application context so the service start does not depend on this
        // activity instance.
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203231_PlaylistManager.class);

        // The playlist handed to the manager carries only the name, storage and modes; the track
        // data travel as resource ids in the extras below.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistName = "Audio203231/playlist_677928_647262_203231";
        builder.storageMode = Playlist.StorageMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager reads this static current playlist when it expands, and
        // PlaylistManagerReceiver reads it back afterwards.
        Audio203231_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203231_track_files);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203231_track_titles);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203231_track_descriptions);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203231_track_types);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", AUDIO_FILE);
        // Saving after expanding means the PLAYLIST_EXPANDED handler does not need to call
        // savePlaylist itself.
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Updates the adapter with the current playlist. Also handles the initial sync with the audio service.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as both the click and
            // context-menu listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203231));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is written by saveListState in the activity's own preferences; 0 is the
            // top of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPos);
                }
            }

            // On a fresh start, play the first track unless the service is busy with this playlist
            if (freshStart && playlist != null && audioService != null) {
                // isSame() compares content with the service's list, so a different but
                // equivalent playlist object still counts as playing.
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                // Example: the service is paused on another app playlist, so isPlayingPlaylist is
                // false and track 0 starts; if it is paused on this playlist nothing starts; while
                // preparing, track 0 starts regardless.
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
                // Cleared so the automatic start happens only once per cold start.
                freshStart = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int track) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (track >= 0) {
            playTrackAt(track);
        }
    }

    private void playTrackAt(int pos) {
        if (playlist != null) {
            // The current index moves before the item check, so it stays moved even when no row
            // exists at that position.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so a position the adapter cannot supply stops here
        // without contacting the service.
        AudioItem audio = (adapter != null) ? adapter.getItem(pos) : null;
        if (audio == null) {
            return;
        }

        if (audioService != null) {
            // The service is always given this activity's playlist before the play request, so the
            // index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            // Auto-play is turned off and playback then starts through the play intent's explicit
            // track index.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Forces the title to be reread from the service on the next updateSeekBar.
            titleView = null;

            // If the binding dropped, binding again with the play intent reconnects, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service, the local playlist, the icon and the preference are all updated so the
            // next getRepeatMode agrees with what plays.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        // Now save whatever it is that got changed
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name, which getRepeatMode turns back with valueOf; commit
                // writes synchronously.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        // Menu choices pass null and show no toast; the toggle button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update the playlist model itself
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local order right away; switching back only
            // changes the mode and keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Sync the changes up with the service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the local one, or
            // when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Update the UI
        updateShuffleIcon(shuffleMode);

        // Now save whatever it is that got changed
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The shuffle mode is stored under PLAYLIST_MODE in the same preferences file as
                // the repeat mode.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the default is OFF; a stored name that is not an enum constant
            // makes valueOf throw.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        // The playlist and service fallbacks are used only when getSharedPreferences yields null;
        // otherwise the stored or default name always decides.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the default is SEQUENTIAL; an unknown stored name makes valueOf
            // throw.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible, NO_POSITION is
            // replaced by the top row, 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // These go to the activity's own preferences, not the shared AudioActivity file used
            // for shuffle and repeat.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current track
                        // index.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is only shown when the playlist can be refreshed
        if (needRefresh) {
            // The item is kept so showRefreshProgress can put the spinner into it later.
            refreshItem = menu.findItem(R.id.refresh);
            // Show progress that was requested before the item existed
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and menu with false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        // The radio item matching the stored shuffle mode is checked each time the menu opens, so
        // it follows changes made with the toggle button.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode curShuffle = getShuffleMode();
                MenuItem mi = null;
                if (curShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // The stored repeat mode maps to one of three radio items; any other value checks
                // Off.
                Playlist.RepeatMode curRepeat = getRepeatMode();
                int match;
                switch (curRepeat) {
                    case OFF:
                        match = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        match = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        match = R.id.repeat_mode_all;
                        break;
                    default:
                        match = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = submenu.findItem(match);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String info = "";
                // With a prepared service the text is built from its now-playing text, skipping
                // the no_track placeholder, plus the item URL when it may be shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no usable text, the share falls back to the accent color's label.
                String shareText = (info.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor)) : info;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through a service intent rather than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the refreshed list reopens at the same
                // place.
                saveListState();

                // expandPlaylist() calls showRefreshProgress()
                expandPlaylist();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so the base class also sees the item.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices take effect only when a playlist exists; without one the base
                // class handles the item.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This choice always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        // The base class is consulted only for items not handled above.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    private boolean isPlayingPlaylist() {
        // Both sides must exist and isSame compares playlist content, so an equivalent list loaded
        // separately still counts as the service's.
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int lineSelected) {
        if (playlist != null) {
            // An invalid row gives an empty menu.
            if (!playlist.isValidIndex(lineSelected)) {
                return;
            }

            AudioItem audioItem = playlist.getItem(lineSelected);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Each item's id carries the row index and its group id selects the action;
                // onContextItemSelected reads both back. Group 6 is track info.
                menu.add(6, lineSelected, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice (group 1) needs both the flag and a phone radio; notification
            // (2), alarm (3) and share (4) follow their flags only.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, lineSelected, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, lineSelected, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, lineSelected, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, lineSelected, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the row index set when the menu was built; -1 means the item did not come
        // from the track menu.
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 pass their own number as the request type, which
                // handleSaveRequest and onRequestPermissionsResult map to ringtone, notification
                // and alarm.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Without the system write-settings permission the user is sent to the
                        // settings screen first, and the request resumes from onActivityResult.
                        if (canWriteSettings()) {
                            handleSaveRequest(1, track);
                        } else {
                            requestWriteSettings(1, track);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(2, track);
                        } else {
                            requestWriteSettings(2, track);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(3, track);
                        } else {
                            requestWriteSettings(3, track);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                // The share text is built as for the options menu share, but for
                                // the chosen row rather than the current one.
                                String notificationBarText = buildNowPlayingText(audioItem);
                                String text = (notificationBarText.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor)) : notificationBarText;
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Downloads apply only to cacheable, non-live items. A bound service
                            // is called directly, otherwise a DOWNLOAD intent starts it; the third
                            // argument and the AUTOPLAY extra are true here and false for group
                            // 12.
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Canceling a download needs a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14: // play
                    // Groups 14 and 15 both just play the chosen row.
                    playTrackAt(track);
                    break;
                case 15:
                    playTrackAt(track);
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSame(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track.
                        if (matches && playlist.isCurrentIndex(track)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSame(audioService.getPlaylist());
                        if (matches && playlist.isCurrentIndex(track)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // rewind and enqueue
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSame(audioService.getPlaylist());
                        boolean couldSetTrack = false;
                        // For the current track the player seeks to 0 and the cached position is
                        // reset; for another row only the cached position can be reset, which
                        // needs a bound cache service.
                        if (matches && playlist.isCurrentIndex(track)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(track), 0);
                            }
                            couldSetTrack = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(track), 0);
                                couldSetTrack = true;
                            }
                        }
                        // The list is redrawn only when a position was actually reset.
                        if (couldSetTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Deleting uses the bound service when present, otherwise a DELETE
                            // intent with the item's URL.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its checks led to no action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Ringtones, notification sounds and alarm sounds

    private void handleSaveRequest(int type, int track) {
        // The request is remembered so a permission result or settings return can resume it.
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the dialog explains first; a positive answer asks for the
            // permission with the type as request code, and any other outcome drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio203231.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    }
                );
            } else {
                // The request code is the type (1, 2 or 3), which onRequestPermissionsResult maps
                // back.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            // The pending request stays set while permission is asked; the result callback
            // completes or clears it.
            return;
        }

        // Types map 1 to ringtone, 2 to notification sound and 3 to alarm sound; any other value
        // does nothing but still clears the pending request.
        switch (type) {
            case 1:
                setAsAudio(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsAudio(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsAudio(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Shows a dialog asking the user for a permission.
     * @param message The message to display in the dialog.
     * @param clickListener The button click listener
     * @param cancelListener The listener to handle cancellations of the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the types passed by handleSaveRequest; the stored pendingTrack
        // identifies the row.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every result, granted, denied or not ours.
        pendingType = -1;
        pendingTrack = -1;
    }

    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        // The same pending fields are used, so onActivityResult can resume the request once the
        // user returns.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen for this app; request code
                            // 50 is matched in onActivityResult.
                            intent.setData(Uri.parse("package:com.melretec.ligaindonesia"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * Returns if the app can write to system settings (a separate permission since Android 6.0).
     */
    private boolean canWriteSettings() {
        // The separate permission exists only from API 23 (M); older versions always return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the write settings request
        if (requestCode == 50) {
            // The permission itself is checked again rather than the result code. On success
            // handleSaveRequest resumes, and may still ask for storage permission.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    handleSaveRequest(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Devices without telephony can't set a ringtone.
     */
    private boolean isPhoneCapable() {
        // Treated as phone-capable when the telephony service is missing; only PHONE_TYPE_NONE
        // rules it out.
        boolean answer = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                answer = false;
            }
        }

        return answer;
    }

    private void setAsAudio(int pos, int type) {
        // The sound file needs mounted external storage; otherwise a toast names the kind of sound
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audio = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audio = playlist.getItem(pos);
                }
                if (audio != null) {
                    if (!audio.source.isLive()) {
                        // Devices without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's folder and the
                            // RingtoneManager type; it reports back with the RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // Live streams can't be used as sounds
                        String typeString = getTypeLabel(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getTypeLabel(int type) {
        String typeString = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String notificationBarText = "";

        if (audioItem != null) {
            notificationBarText = audioItem.title;
            // Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)"; only a
            // year gives "Song (Y)"; none of the three leaves just "Song".
            if (notificationBarText != null && notificationBarText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    notificationBarText += " (";
                    if (hasAlbum) {
                        notificationBarText += album;
                        if (hasArtist) {
                            notificationBarText += ", " + artist;
                        }
                        if (hasYear) {
                            notificationBarText += ", " + year;
                        }
                    } else if (hasArtist) {
                        notificationBarText += artist;
                        if (hasYear) {
                            notificationBarText += ", " + year;
                        }
                    } else if (hasYear) {
                        notificationBarText += year;
                    }
                    notificationBarText += ")";
                }

                // Streams get their URL appended
                if (audioItem.isUrlShareable()) {
                    if (notificationBarText.length() > 0) {
                        notificationBarText += " ";
                    }
                    notificationBarText += audioItem.url;
                }
            } else {
                // A track without a title falls back to its URI
                String trackUri = audioItem.url;
                if (trackUri != null && trackUri.length() > 0) {
                    notificationBarText = audioItem.url;
                } else {
                    notificationBarText = "";
                }
            }
        }

        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, notificationBarText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and the current index, or index 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local index moves and the list is redrawn to show the new current row.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it stays in step with the menu choices.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle off -> one track -> all tracks -> off
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the progress indicator on the refresh item, or remembers to show it once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // The spinner replaces the refresh item's icon; if the menu has not been created yet
            // the request waits in progressPending.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Turn off the progress indicator
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // Removing the action view brings the refresh icon back; the pending flag is cleared
            // either way.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seekbar, the times and the title with the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is usable only while the service holds this playlist; otherwise it stays
            // disabled and the rest is skipped.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as after onStop or playTrackAt, means the title is taken
                    // from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getPosition();
                    // A position of -1 means the service has none, shown as 0:00 with the bar at
                    // the start.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; programmatic progress changes from the updater and
                        // broadcasts are ignored here.
                        if (fromTouch) {
                            if (audioService != null) {
                                // The time text follows the drag even when the service is not
                                // playing this playlist, but seeking happens only when it is.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge limits how old
        // the stored file may be.
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.LOAD", null, this, Audio203231_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", AUDIO_FILE);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203231.PlaylistManager.action.SAVE", null, this, Audio203231_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", AUDIO_FILE);
        // The manager saves whatever static current playlist it holds, so it must be set before
        // the service starts.
        Audio203231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible
        // at a time.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle toggle indicator.
     *
     * @param shuffleMode the {@link com.melretec.ligaindonesia.Playlist.ShuffleMode}
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        // SHUFFLE only recolors and keeps whatever drawable the button already has; the other
        // cases reset the shuffle drawable and use the secondary color.
        switch (shuffleMode) {
            case SHUFFLE:
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the repeat toggle indicator.
     *
     * @param repeatMode the {@link com.melretec.ligaindonesia.Playlist.RepeatMode}
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        // One-track repeat uses its own drawable; all-tracks and off share one, told apart only by
        // color.
        switch (repeatMode) {
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Show the toast, or update it if it's already being shown.
     * @param message The message to show in the toast
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick toggles replace its text instead of queuing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time duration text.
     *
     * @param time The formatted string to show as total time on the view
     */
    private void setTotalTime(String time) {
        // The view is looked up once and then cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current time position text.
     *
     * @param time The formatted string to show as current time position on the view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the main track title.
     *
     * @param title The title of the track.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Whether the cached file for the uri exists on disk */
    private boolean cachedFileExists(String uri) {
        // Needs a bound cache service and a non-empty URI; the file path comes from the cache
        // service.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Fills in the track info and shows the track info dialog.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        // Clearing these first ends the lookup state, so a later save does not restart it.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The result is posted to the handler, which was created on the activity's thread, so
            // the dialog work runs there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates it anew.
                    removeDialog(3);

                    // empty() is compared by reference, so only that exact sentinel counts as no
                    // info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // With station info, a non-empty description goes two line breaks below
                        // the title, and the station text lists status, listeners, peak, maximum
                        // and bitrate one per line.
                        String newLine = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those rows stay hidden in this
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // The dialog opens scrolled to the top, and showingTrackInfo makes
                    // refreshTrackInfoViews fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    private boolean isDifferentFromLast(final String url) {
        // True for any non-null URL when lastBadUrl is null; false for a null URL.
        return (url != null && !url.equals(lastBadUrl));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs each time a managed dialog is shown, so each showDialog(3) starts a
        // new lookup and each showDialog(2) refills the texts.
        if (id == 2) {
            // Track info
            refreshTrackInfoViews();
        } else if (id == 3) {
            // Getting track info
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for station info; files and assets are read for tag
                // info instead.
                if (item.source.isLive()) {
                    // The stream is queried only when its URI differs from lastBadUrl. Otherwise the
                    // dialog opens with no stream info.
                    if (isDifferentFromLast(item.url)) {
                        pendingItem = item;
                        Audio203231_MetadataCallback callback = new Audio203231_MetadataCallback(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        // Passing the empty sentinel makes showTrackInfo show the title and
                        // description with no station section.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio203231_InfoCallback callback = new Audio203231_InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio203231_AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.url);
                    }
                }
            } else if (handler != null) {
                // With no pending item a no-track runnable is posted.
                handler.post(new Audio203231_NoTrackRunnable(this));
            }
        }
    }

    /**
     * Fills the track info dialog (dialog 2) from the track info fields.
     */
    void refreshTrackInfoViews() {
        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text.
                if (trackTitle != null && trackTitle.length() > 0) {
                    textView.setText(trackTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown or hidden together, based only on
            // whether its string is non-empty.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the layout is done
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the track info lookup and empties the track info fields.
     */
    void clearTrackInfo() {
        // Ends the lookup and empties every dialog text, so a rebuilt dialog hides every optional
        // section.
        infoTask = null;
        pendingItem = null;
        trackTitle = "";
        trackAlbum = "";
        trackArtist = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    /**
     * Makes the next track info dialog start scrolled to the top.
     */
    void prepareTrackInfoView() {
        // Both the saved offset and the live view are reset, so neither a redraw nor a recreation
        // scrolls back down.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /** Create dialogs */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The dialog content is filled in onPrepareDialog()
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a recreation does not reopen the
                // dialog.
                dialog = dialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }}).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup runs; the dialog is removed so it is
                        // created fresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // ServiceConnection handlers

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef supplies the service instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Set the correct view state
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Give the service our playlist if it has none; adopt the service's one if it matches ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours; with a matching one,
                // this activity adopts the service's object so both share the same index and
                // state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a cold start, connecting plays track 0 unless the service already plays or
                // pauses this same playlist.
                if (freshStart) {
                    // Example: a stopped service, or one holding another playlist, starts track 0;
                    // a service already playing or paused on this playlist is left alone.
                    if (audioService.isStopped() || !playlist.isSame(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Icons are refreshed once the service is known, then the cache sync is attempted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The cache service is told which cache file holds this activity's items before any
            // sync runs.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setItem(AUDIO_CACHE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /** Starts the cache sync task once both services are bound and the list is there */
    private void startCacheSync() {
        // All four conditions must hold; cacheTask is reset only in onStop, so one sync runs at
        // most once between onStart and onStop.
        if (serviceBound && cacheBound && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /** Blinks the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, about as often as
            // BlinkTimer runs the task.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service or the seek bar is gone, for example after onStop
            // drops the seek bar.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // If we aren't playing, we don't update
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Receives the PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Evaluated before the playlist is replaced: true only when the service exists and
                // holds no playlist or one with the same content as the old list.
                boolean playerMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                // Repeat and shuffle come from the stored preferences, so the loaded list keeps
                // the user's choices rather than its saved ones.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist currentPlaylist = Audio203231_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Keep the user's repeat and shuffle settings
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // applyPlaylistToService runs before updateAdapter, so the list is drawn with
                    // the service's current track already set.
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved back right after loading.
                    savePlaylist();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    startCacheSync();
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            } else if ("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playerMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist currentPlaylist = Audio203231_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Keep the user's repeat and shuffle settings
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // The expanded list is handled like a loaded one but is not saved here, since
                    // the expand request asked the manager to save it.
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    startCacheSync();
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.melretec.ligaindonesia.Audio203231.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String playlistStatus = intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a playlist to the audio service, keeping the service's current track where it
     * can be found in the new playlist.
     *
     * @param playlist The playlist to apply to the service.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // With no service playlist the new one is handed over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist neither matches the current one nor has the same
                // content as the new one, the method returns without handing over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service index is trusted only when its item is the service's current
                    // item; otherwise the item is searched for in the new list, first as an item
                    // and then by URL.
                    int servicePos = servicePlaylist.getCurrentIndex();
                    if (servicePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePos = playlist.indexOf(serviceItem);
                            if (servicePos == -1) {
                                servicePos = playlist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    // The new list takes the index only when it is valid there; -1 leaves its
                    // index unchanged.
                    if (playlist.isValidIndex(servicePos)) {
                        playlist.setCurrentIndex(servicePos);
                    }
                }
                // The new list reflects the service's actual playback state.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Receives the AudioService broadcasts and keeps the controls in sync with the service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String intentAction = intent.getAction();

            // Only broadcasts for our playlist matter
            if (isPlayingPlaylist()) {
                if ("com.melretec.ligaindonesia.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.melretec.ligaindonesia.extra.STATE");
                    intent.getIntExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a missing or unknown one makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows pause early, stops the blink and resets the time to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which also restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped may arrive after onStop dropped the seek bar, so it is
                            // looked up again.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so each row's playing state is
                    // current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and updates both the bar and the time
                        // text.
                        int position = intent.getIntExtra("com.melretec.ligaindonesia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String titleText = intent.getStringExtra("com.melretec.ligaindonesia.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder; a real text arriving after a
                    // stop is blanked.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Don't show the title again after stopping
                            titleText = "";
                        }
                    }

                    setTrackTitle(titleText);
                } else if ("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.melretec.ligaindonesia.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors replace the title text; a missing message changes nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.melretec.ligaindonesia.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Syncs the cache statuses of the playlist items with the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Audio203231 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist == null || activity.cacheService == null) {
                changed = false;
            } else {
                // The two cache preferences are read once per run and apply to every row.
                boolean deleteDownloaded = CachePreferences.getDeleteDownloaded();
                boolean cancelQueued = CachePreferences.getCancelQueued();

                // Without an audio service only evictions are done; with one, queued downloads
                // start and playing states are corrected.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();

                    changed = false;

                    // Both loops stop early when the task is canceled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        // Evict locked items whose file is gone or that shouldn't be kept
                        if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(deleteDownloaded && activity.cachedFileExists(uri))) {
                            activity.cacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                } else {
                    boolean matchesService = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, empty() stands in, so no row counts as
                    // current.
                    AudioItem currentTrack = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.cacheService.contains(uri)) {
                            // Evict locked items whose file is gone or that shouldn't be kept
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded && !(deleteDownloaded && activity.cachedFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }

                            // Start queued downloads when prefetching
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started only when cancelQueued is set and the item
                            // is cacheable and not live.
                            if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Stop items the service isn't playing
                                if (!matchesService || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the service state on the current track
                        if (matchesService && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can cast the result.
            return new Boolean(changed);
        }

        /**
         * Refreshes the list when any status changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Runs on the main thread; the list is redrawn only when a state changed and the task
            // was not canceled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
