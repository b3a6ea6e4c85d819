/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives a bound AudioService by sending it start-service intents that carry
 * the service's own action strings. The playlist is built straight from four resource arrays, or,
 * when those arrays are expandable, it comes from Audio203230_PlaylistManager. That service loads,
 * expands and saves a JSON file and replies with broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the audio and cache services and registers three receivers, and onStop saves,
 * unbinds and unregisters them. Screen state is kept in the instance Bundle and in
 * SharedPreferences. Once both services are bound and a playlist exists, CacheSyncTask reconciles
 * cache entries in the background, and the track context menu leads through permission steps to
 * set ringtones, share a track, or open the track info dialogs.
 */
package com.melretec.ligaindonesia;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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
 * The activity passes itself to PlaylistAdapter as both the track click listener and the context
 * menu listener, and to each control button as its click listener. Row taps, long presses and
 * button presses therefore all arrive in onTrackClicked, onCreateTrackContextMenu and onClick of
 * this one object.
 */
public class Audio203230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Holds the last text given to the track title. It is saved under "StatusText" and put back in
     * onCreate. The stop handling compares it with the no_track string to decide whether the title
     * should be blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * True only when onCreate received no saved state. It is cleared after the first decision on
     * automatic playback, made in refreshAdapter or in onServiceConnected, so track 0 is started
     * at most once per fresh launch.
     */
    private boolean initialLoad;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a progress spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists, and the refresh item's handler calls expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays need Audio203230_PlaylistManager to expand them. When
     * false, onCreate builds the playlist directly and all load, save and refresh work is skipped.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is created on first use and reused, so a new message replaces the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint for the controls. applyThemeColors replaces it with the toolbar theme's text
     * color or with a color passed in.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint used for the shuffle and repeat indicators when their mode is off. applyThemeColors
     * derives it from accentColor.
     */
    private int dimColor =    0xDFFFFFFF;
    /**
     * audioBindPending is set when bindService is called, and audioBound when the connection
     * arrives. onStop unbinds if either flag is set, so a bind still in progress is released too,
     * and onStart checks both so it never binds twice.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;

    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;

    /**
     * Visibility phase of the elapsed-time text while playback is paused. The blink runnable flips
     * it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. It is used to post track info results and error
     * runnables back onto the thread that owns the views.
     */
    private final Handler uiHandler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared in the cache connection's onServiceDisconnected.
     */
    private CacheLoadTask cacheLoadTask;
    /**
     * Non-null while a cache sync has been started in this start cycle. startCacheSync refuses to
     * start a second one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view inflated for dialog 2. refreshTrackInfoViews fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved and restored across recreation
     * and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onPrepareDialog for dialog 3 reads it, and it is
     * saved as a Parcelable so a lookup can resume after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata, asset or remote info lookup. It is kept so that cancelling the
     * progress dialog or destroying the activity can cancel the task.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True while dialog 2 is showing. It is cleared by the dialog's OK button or by cancelling it,
     * and it gates refreshTrackInfoViews.
     */
    boolean showingTrackInfo;
    /**
     * A live stream whose url equals this value skips the metadata lookup. The value is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Display rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Calls the runnable built in the constructor on each tick. It is started while playback is
     * paused and stopped when playback plays, stops or prepares, and again in onDestroy.
     */
    private BlinkTimer blinkHelper;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The blink timer is built in the constructor, before onCreate has run. currentTimeView may
     * still be null when a tick fires, so the null check skips the tick instead of failing.
     */
    public Audio203230() {
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // The flag is flipped after it is applied. Starting from false, the first tick
                    // hides the time, the second shows it, and so on, which makes the paused
                    // position blink.
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203230_activity_title);

        // The controls live in a ViewStub that is inflated here. setInflatedId(NO_ID) lets the
        // inflated root keep whatever id its own layout gives it instead of taking the stub's
        // inflated id.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. That method also fills the fields lazily if they are still null.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that the size of its own view does not depend on
        // the adapter contents, so list changes skip a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset color. themeColor starts at -1 for every new instance, so the accent
        // color is looked up here.
        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }

        // Becomes true when the saved state holds a track info lookup that was in progress. In
        // that case the playlist load asks for a max age of zero instead of one day.
        boolean startTrackInfoWhenReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string is used exactly as written here and in onSaveInstanceState; the two
            // must stay identical or the value is lost on recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) startTrackInfoWhenReady = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitleText stores statusText again and writes the restored title into the
            // view.
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        initialLoad = (savedInstanceState == null);

        // If the manager is already loading or expanding, it is not asked again. Its result
        // arrives through PlaylistManagerReceiver, which is registered in onStart, and a running
        // expansion only needs the spinner.
        final boolean managerBusy = Audio203230_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            // Expandable arrays are resolved by the manager. The refresh action is enabled, and a
            // load request is sent instead of building the list here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203230_track_types, R.array.Audio203230_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // The max age is one day (86,400,000 ms) in the normal case. Zero is passed
                // instead when the track info dialog was showing or a lookup was pending at save
                // time.
                if ((!showingTrackInfo) && (!startTrackInfoWhenReady)) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);

            } else {
                // For plain arrays the playlist is built at once from the file, title, description
                // and type arrays. Shuffle and repeat modes come from shared preferences, and the
                // adapter is filled right away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistName = "Audio203230/playlist_677928_647262_203230";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio203230_track_files,
                        R.array.Audio203230_track_titles, R.array.Audio203230_track_descriptions,
                        R.array.Audio203230_track_types);
                trackBuilder.storageMode = Playlist.StorageMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch nothing was restored, so the expandable flag is worked out from
            // the arrays even though the manager is already busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203230_track_types,
                                                      R.array.Audio203230_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean working = Audio203230_PlaylistManager.isExpanding(this);
            if (working) showProgressIndicator();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the color from the toolbar theme instead of a given
        // value.
        applyThemeColors(-1);
    }

    /**
     * Used as the argument to ColorUtils.getLabel when a share message has no track text. -1 means
     * not yet set.
     */
    int themeColor = -1;

    /**
     * With newColor of -1 the accent comes from the text color of the toolbar theme, if the theme
     * defines one; otherwise the field keeps its current value. Opaque white (0xFFFFFFFF) equals
     * -1 as an int, so passing white is read the same way. The dim color then defaults to the
     * accent, unless the toolbar theme yields a different text color with the accent as its
     * fallback. Play, pause, previous, next and both time texts get the accent, and the shuffle
     * and repeat indicators get the dim color.
     */
    private void applyThemeColors(int newColor) {
        // Color for the controls sections
        if (newColor == -1) {
            // Check if the theme has a specific style for the toolbar
            int new_toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (new_toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemed(this, new_toolbarTheme);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
            // else use the default color
        } else {
            accentColor = newColor;
        }
        // Set before the theme lookup below, so dimColor matches accentColor whenever the toolbar
        // theme attribute does not resolve.
        dimColor = accentColor;
        // Check if the theme has a specific style for the toolbar
        int new_toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (new_toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemed(this, new_toolbarTheme);
            dimColor = ThemeUtils.getTextColor(toolbarContext, accentColor);
        }
        // else don't change the color

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView= findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        // Both mode indicators start dim. updateShuffleIndicator and updateRepeatIndicator retint
        // them once the real modes are known.
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        textView= findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Last toolbar swatch color, applied as the background of the controls bar.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int newColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(newColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The bind intent carries the START action and a PLAYER_TYPE extra of 0, the same extra
        // the play button sends. audioBindPending marks the bind as requested until
        // onServiceConnected sets audioBound.
        if ((!audioBound) && (!audioBindPending)) {
            audioBindPending = true;
            Intent playIntent = new Intent("com.melretec.ligaindonesia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while it is not already connected. Its
        // connection callback loads the cache file and tries to start the sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered here and unregistered in onStop. Playback, ringtone and
        // playlist manager broadcasts are therefore handled only between onStart and onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.melretec.ligaindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melretec.ligaindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service reference is held at this point.
        // onServiceConnected calls it again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio203230_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Each pause writes the list scroll position, the playback state and the current track to
     * per-activity preferences through savePlaybackState.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * An expandable playlist is handed to the manager for saving unless the manager is already
     * saving or expanding. After that the cache sync is cancelled, both services are unbound and
     * all three receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio203230_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updateSeekBar rewrite the title from the
        // service's now-playing text. The seek bar is also looked up again there.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info lookup is cancelled and the pending item cleared. The service reference
        // is dropped, and the blink timer is stopped so it no longer touches the views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) blinkHelper.stop();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager an empty playlist that carries the name, storage mode, shuffle and repeat
     * modes and owner class through its static setter. The four resource array ids, the JSON file
     * name and SAVE_AFTER_EXPANDING are then sent to the manager. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays up until one of them hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio203230_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistName = "Audio203230/playlist_677928_647262_203230";
        builder.storageMode = Playlist.StorageMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio203230_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203230_track_files);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203230_track_titles);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203230_track_descriptions);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203230_track_types);

        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203230_playlist.json");
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressIndicator();
    }

    /**
     * The first call creates a PlaylistAdapter bound to the row layout, and later calls only swap
     * the playlist into the existing adapter. The list is then scrolled to the row index that
     * savePlaybackState stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this, this,
                                playlist,
                                R.layout.audio_list_row_audio203230));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            int listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE); // per-activity
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // On a fresh launch with the service bound, track 0 starts if the service is stopped,
            // or if it is paused on a different playlist. For example, a service paused on this
            // same playlist is left paused. initialLoad is cleared so the check is not repeated.
            if ((initialLoad) && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSame(servicePlaylist);
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * The local playlist's current index is moved first, even when no service is bound. The item
     * comes from the adapter, and the service is only told to play when both the item and the
     * service reference exist.
     */
    private void playTrackAt(int index) {

        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) item = adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // trackIndex is reset and the autoplay flag cleared before the play action, as on
                // every explicit play or pause request here.
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent targets the service's own class with its play action and carries
                // the chosen row as TRACK_INDEX.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the cached title view makes updateSeekBar, or the next call to it,
                // fetch and display the new now-playing text.
                trackTitleView = null;
                // If the binding has dropped, the same intent is used to bind again, and
                // onServiceConnected then refreshes the seek bar. Otherwise the seek bar is
                // refreshed here.
                if (!audioBound) {
                    audioBindPending = true;
                    bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator and stores the
     * mode name under REPEAT_MODE with a synchronous commit. Menu selections pass a null message
     * and stay silent; the indicator button passes a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(newRepeatMode);
        if (playlist != null) playlist.repeatMode = newRepeatMode;
        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled too, unless
     * hasSameOrder reports that it already matches the local list. The mode is then stored under
     * PLAYLIST_MODE, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy is changed separately because the service can hold a playlist object
        // other than the one shown here.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylists = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shufflePlaylists) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name is parsed with RepeatMode.valueOf, with OFF's name as the default for a
     * missing key; a stored name that matches no constant makes valueOf throw. The chain through
     * the local playlist, then the service, then OFF is used when no value came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, such as an empty list where the
     * layout manager reports NO_POSITION. When a playlist exists it also stores its playback state
     * name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The share item is kept only when showShareMenuItem is set and is forced into the toolbar
     * with its icon. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showProgressIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow preferences. SEQUENTIAL
     * checks shuffle-off and any other mode checks shuffle-on; OFF, ONE_TRACK and ALL_TRACKS map
     * to the three repeat items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:        id = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;    break;
                    default:         id = R.id.repeat_mode_off;    break;
                }
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // With a prepared service the message is "listening to" plus the now-playing text,
            // unless that text is empty or equals no_track, plus the item url when it is
            // shareable. Otherwise the text is built from the local current item. An empty result
            // falls back to the listening_to string filled with ColorUtils.getLabel of themeColor.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String info = audioService.getNowPlayingText();
                    if ((info != null) && (info.length() > 0)
                            && (!info.equals(getString(R.string.no_track)))) message = getString(R.string.listening_to, info);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrlShareable())) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Saves the scroll position and playback state before asking the manager to rebuild
            // the playlist, so refreshAdapter can restore the scroll position afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the selection is also passed to the
            // superclass after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items only take effect when a playlist is loaded. Otherwise the mode
            // stays as it is and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and it holds the same playlist as this screen. The
     * buttons, seek bar and receivers use it so that the service's state is shown and changed only
     * for this list.
     */
    private boolean isPlayingPlaylist() {
        boolean usingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            usingPlaylist = playlist.isSame(audioService.getPlaylist());
        }
        return usingPlaylist;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuIndex) {
        if ((playlist != null) && (playlist.isValidIndex(menuIndex))) {

            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((showRingtoneItem) && (hasTelephony()))
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, matching how
     * onCreateTrackContextMenu built them. A position of NO_POSITION is handed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isHandled = true;
        boolean updateAdapter = false;
        Intent intent = null;
        int listPosition = menuItem.getItemId();
        if (listPosition == RecyclerView.NO_POSITION) {
            isHandled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 share one flow. On Android M and later without write-settings
                // access, the settings screen is opened first and onActivityResult continues to
                // the storage permission step. Otherwise the storage permission step runs at once,
                // and the group number becomes the pending action.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(1, listPosition);
                        } else {
                            // Access to the system settings is required to set a ringtone on Android M+.
                            requestWriteSettingsPermission(1, listPosition);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(2, listPosition);
                        } else {
                            // Access to the system settings is required to set a ringtone on Android M+.
                            requestWriteSettingsPermission(2, listPosition);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(3, listPosition);
                        } else {
                            // Access to the system settings is required to set a ringtone on Android M+.
                            requestWriteSettingsPermission(3, listPosition);
                        }
                    }
                    break;

                // Shares the row's listening text, or the label fallback when that text is empty.
                // Toasts report a missing item or a missing playlist, and the chooser is started
                // only when an intent was built.
                case 4:
                    if (showShareItem) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listPosition);
                            if (item != null) {
                                String message = buildListeningText(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                // The item is stored as pending and progress dialog 3 is shown. onPrepareDialog
                // for dialog 3 starts the lookup that eventually opens dialog 2.
                case 6:  // Get metadata for the selected track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. A bound cache service is called
                // directly, with a third argument that matches the AUTOPLAY extra; otherwise the
                // cache service is started with a DOWNLOAD intent.
                case 11:  // Start downloading in the background and play when done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:  // Just download in the background.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; nothing is sent when it is not
                // connected.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:  // Play the selected row.
                    playTrackAt(listPosition);
                    break;

                case 15:  // Play the selected row.
                    playTrackAt(listPosition);
                    break;

                // Pause and stop apply only when the service plays this playlist and the row is
                // its current track, so a long press on another row cannot interrupt playback.
                case 16:
                    if ((audioService != null) && (playlist != null) && (isPlayingPlaylist())
                            && (playlist.isCurrentIndex(listPosition))) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:  // Stop playing the current track.
                    if ((audioService != null) && (playlist != null) && (isPlayingPlaylist())
                            && (playlist.isCurrentIndex(listPosition))) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // If the row is the current track of this playlist in the service, playback seeks
                // to 0 and the cached position is reset. Otherwise only the cached position is
                // reset, when the cache service is bound. Either way the adapter is redrawn so the
                // row shows the reset.
                case 18:  // Restart the current track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean stopped = false;
                        if ((isPlayingPlaylist()) && (playlist.isCurrentIndex(listPosition))) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(listPosition), 0);
                            }
                            stopped = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(listPosition), 0);
                            stopped = true;
                        }
                        if (stopped) updateAdapter = true;
                    }
                    break;

                // Deletes the cached copy of the row's file, directly through the bound cache
                // service or with a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    isHandled = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        // Only the restart action sets updateAdapter, so the other actions leave the list as
        // drawn.
        if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        return isHandled;
    }

    /**
     * -1 means no pending action. These two fields carry the chosen action and row across the
     * rationale dialog, the system permission prompt and the write-settings screen. The action
     * number also serves as the permission request code.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;

    /**
     * Without WRITE_EXTERNAL_STORAGE, a rationale dialog is shown first when the system asks for
     * one; otherwise the permission is requested directly with the action as request code. When
     * the permission is already granted the action runs at once: 1 sets a ringtone, 2 a
     * notification sound, 3 an alarm sound. The pending fields are then cleared.
     */
    private void requestPermissionForAction(int action, int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission with pendingAction as request
                                    // code, so onRequestPermissionsResult receives 1, 2 or 3 and
                                    // knows which sound type to set.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK
                                        ActivityCompat.requestPermissions(Audio203230.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        action);
            }
        } else {
            // Permission is granted.
            switch (action) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog with back or outside touch goes to onCancel, and every path except OK
     * clears the pending fields.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOk,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, as returned when the request is interrupted, counts as denied.
     * The pending fields are cleared afterwards for every request code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // Set as ringtone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Set as notification sound.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Set as alarm sound.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the action and row, then explains why write-settings access is needed. OK opens the
     * system write-settings screen for this app's package with request code 50, and
     * onActivityResult picks up the result.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.melretec.ligaindonesia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Android M no runtime check exists for system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Clears the running task and pending item first, then posts the UI work to uiHandler so it
     * runs on that handler's thread. The progress dialog is removed, the info fields are filled,
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss the progress dialog.
                        removeDialog(3);

                        // The != test compares object references with ShoutcastInfo.empty(). When
                        // the stream info has a description, the title becomes the track title, a
                        // blank line and that description.
                        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {

                            final String newline = System.getProperty("line.separator");
                            if (shoutcastInfo.getDescription().length() > 0) {
                                trackInfoTitle = audioItem.title + newline + newline
                                        + shoutcastInfo.getDescription();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            // Five lines are built: online or offline status, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate, each
                            // joined with the platform line separator.
                            trackInfoShoutcast =
                                    (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year have no source here and are blanked, so
                        // refreshTrackInfoViews hides their sections.
                        trackInfoArtist = "";
                        trackInfoAlbum  = "";
                        trackInfoYear   = "";
                        trackInfoDescription  = audioItem.description;
                        // Each new lookup opens the dialog at the top.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // showDialog(2) creates the dialog through onCreateDialog the first time.
                        // onPrepareDialog runs on every show and fills the views from the fields
                        // set above.
                        showDialog(2);

                        isDifferentFromLast(audioItem.url);
                    }
                }
            );
        }
    }

    /**
     * True when the uri is not null and differs from lastBadUrl; a null uri is never treated as
     * different.
     */
    private boolean isDifferentFromLast(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * On connect the service is taken from the binder's reference and marked bound, the seek bar
     * is refreshed, and the blink timer starts if playback is paused. The two playlists are then
     * reconciled, automatic playback is decided, the indicators are updated and the cache sync is
     * attempted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSame reports as this
                // one, the screen adopts the service's instance so both share one current index
                // and order. When the service has no list or an empty one, this screen's playlist
                // is handed to it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // initialLoad is true only for a fresh launch (no saved state), so rotation or
                // return from the back stack never auto-starts track 0, nor does a service that
                // already plays or pauses this same playlist; it is cleared here so a later
                // reconnect does not restart playback.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSame(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        // Only the flag is cleared here; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache file named for this activity is loaded as soon as the cache service connects.
        // The sync is then attempted, and it runs only if the audio service is bound as well.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.loadCache("Audio203230_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // The cache sync runs once both services are bound and the list is there.
    private void startCacheSync() {
        if (audioBound && cacheBound && (playlist != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        ProgressDialog progress;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialogInterface, int whichButton) {
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialogInterface) {
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .create();
                break;

            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears the pending item
                // and removes the dialog so it is rebuilt next time. With no task running, the
                // dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Ends the running lookup and empties the track info fields, so nothing from a previous
     * track survives.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Makes the next info dialog start at the top of its scroll view.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields while it is showing; onPrepareDialog calls it.
     */
    void refreshTrackInfoViews() {
        // Each section's heading, divider and text are shown only when its field is non-empty;
        // otherwise all three are GONE. For example, a live stream shows title, stream status and
        // description, while artist, album and year stay hidden. An empty title shows
        // track_has_no_title.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            View headingView  = trackInfoView.findViewById(R.id.artist_heading);
            View lineView     = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView  = trackInfoView.findViewById(R.id.album_heading);
            lineView     = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView  = trackInfoView.findViewById(R.id.year_heading);
            lineView     = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView  = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView     = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView  = trackInfoView.findViewById(R.id.description_heading);
            lineView     = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // This puts back the offset saved before recreation, which would otherwise
                        // be lost against a view that is still empty.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Dialog 2 is refilled from the fields on every show. Dialog 3 starts the lookup for
     * pendingTrackInfoItem: stream metadata for live items, asset info for bundled files and
     * remote info for other urls. Each task is kept in trackInfoTask so cancelling the dialog can
     * stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            refreshTrackInfoViews();

        } else if (id == 3) {

            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {

                if (audioItem.source.isLive()) {
                    // A live stream whose uri equals lastBadUrl skips the network lookup and
                    // shows the basic info at once.
                    if (isDifferentFromLast(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataTask.Listener callback = new Audio203230_MetadataCallback(this, audioItem);

                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio203230_InfoCallback(this, audioItem);

                    // Bundled assets are opened from the playlist folder when it is set; a url
                    // "a.mp3" with folder "audio" opens "audio/a.mp3". If opening fails, the task
                    // and pending item are cleared and an error runnable is posted instead.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = audioItem.url;
                            final String assetFolder = playlist.folder;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetInfoTask.execute(fd);

                        } catch (IOException ioex) {
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Audio203230_AssetErrorRunnable(this, audioItem)
                                );
                            }
                        }

                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.url);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(
                        new Audio203230_NoTrackRunnable(this)
                );
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. Its result code says nothing about the grant,
     * so canWrite is checked again. If access was granted and an action and row are pending, the
     * flow continues to the storage permission step; if not, the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingAction != -1) && (pendingTrackIndex != -1)) {
                    requestPermissionForAction(pendingAction, pendingTrackIndex);
                }
            } else {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported
     * PHONE_TYPE_NONE, as on devices without a phone radio, returns false.
     */
    private boolean hasTelephony() {

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused for any
     * sound type, and ringtones are refused on devices without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int listIndex, int type) {

        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    audioItem = playlist.getItem(listIndex);
                }
                if (audioItem != null) {

                    if (audioItem.source.isLive()) {
                        final String typeLabel = getTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeLabel = getTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have a label; any other type throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * A title is followed by whichever of artist, album and year exist, in parentheses and
     * comma-separated. For example, title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". A shareable url is appended after a space. Without a title only the url is
     * used, and the result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum  = ((album != null) && (album.length() > 0));
                boolean haveYear   = ((year != null) && (year.length() > 0));

                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    text = text + " (";
                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isUrlShareable()) {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }
            } else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop forward the service's actions. Previous and next go to the service
     * only when it plays this list; otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // The play button does not wait for isPlayingPlaylist: it always installs this
            // screen's playlist in the service, so pressing play switches the service to this
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Before the menu is built there is no refresh item to animate, so the request is remembered
     * in startProgressWhenReady and onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists and drops any deferred request, so a later menu build
     * does not show a stale spinner.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops it. It is enabled only when
     * the service plays this list. For a prepared track it gets the duration as its maximum, the
     * position (-1 shows 0:00) and both time texts, and while playing the one-second updater is
     * posted.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when the cached view is null. playTrackAt and
                    // onStop clear that view to force a refresh here.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Intentionally not implemented.
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Intentionally not implemented.
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the service position and reschedules itself every 1000 ms while the service reports
     * playing. It stops once playback pauses or ends, or once onStop has cleared seekBar. A
     * position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer is a
     * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which the receiver answers by expanding
     * the arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.LOAD", null,
                                   this, Audio203230_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203230_playlist.json");
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service can find the list to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203230.PlaylistManager.action.SAVE", null,
                                   this, Audio203230_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203230_playlist.json");
        Audio203230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's current track when the service is playing the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list that matches neither the old local list nor the new one, the
        // method returns and leaves the service's playlist unchanged. When it is the new list's
        // counterpart, the service's current track is located in the new list by item, then by
        // url, and that index is copied over if valid. The playback state is copied and the new
        // list is handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's list index is trusted only when the item at that index is the
                    // service's current item. If not, for example after the list was rebuilt in a
                    // new order, the current item is searched for in the new list.
                    if ((serviceTrackIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUrl(serviceTrack.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and the service
     * plays this list, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else      playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else      pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor,    PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor,    PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other mode show the repeat icon dimmed. For ALL_TRACKS the second
     * setColorFilter call replaces the first, so the accent tint is the one that applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. The shared toast gets its text replaced before show, so
     * repeated mode changes update one toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found on first use and cached; when the layout has no such view the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the text is still saved with
     * the instance state and put back later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intentionally not implemented.
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so playback of
     * another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.melretec.ligaindonesia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melretec.ligaindonesia.extra.STATE");
                    int playerType = intent.getIntExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name. After any handled state,
                    // the adapter is redrawn so row indicators follow the player.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) blinkHelper.start();
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On stop, the seek bar and elapsed time go back to 0:00 and the blink
                        // stops with the time left visible. A title other than no_track is
                        // blanked.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
                        // While preparing, the title becomes the service's now-playing text and
                        // the pause button shows. The position is reset to 0:00 until playback
                        // starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melretec.ligaindonesia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, a real
                    // title replaces the text with an empty string, so a stopped player shows
                    // either no_track or nothing.
                    String text = intent.getStringExtra("com.melretec.ligaindonesia.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.melretec.ligaindonesia.broadcast.ERROR".equals(action)) {
                    // Error messages from the service are shown in place of the track title.
                    String message = intent.getStringExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; both are received without
     * further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.melretec.ligaindonesia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, keeps the stored shuffle and repeat modes, is synced with the service and redrawn. A
     * missing saved playlist triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean needsSync = false;
            if ("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // needsSync is computed before playlist is replaced, because it must compare the
                // service's list with the old local list. It is true when the service has no list
                // or holds the same list as this screen.
                needsSync = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSame(playlist))));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio203230_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is handed back to the manager for saving, with the modes
                    // just applied.
                    savePlaylist();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    startCacheSync();

                    updateSeekBar();
                    // After a load, a service paused on this list gets the blinking elapsed time
                    // again.
                    if ((audioService != null) && (isPlayingPlaylist())
                            && ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the arrays are expanded instead, and the
                // spinner runs until the expansion finishes.
                expandPlaylist();

            } else if ("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                needsSync = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSame(playlist))));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio203230_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    startCacheSync();
                }

                // The spinner is hidden after an expansion even when the manager returned no
                // playlist.
                hideProgressIndicator();

            } else if ("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.melretec.ligaindonesia.Audio203230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for an unknown status name; among the statuses, only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread, reading the activity's fields through the
     * activity reference. It compares each cache entry with the files on disk and with the
     * service's playback, and returns a Boolean telling whether any entry was changed.
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio203230 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                final boolean deleteDownloaded = CachePreferences.getDeleteDownloaded();
                final boolean cancelQueued = CachePreferences.getCancelQueued();

                if (activity.audioService != null) {
                    boolean playlistSelected = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, every current-track step below is gated
                    // on playlistSelected, so no row is marked as playing, streaming or paused.
                    AudioItem audioItem = playlistSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.url;
                            final boolean isCurrentTrack = item.isSameAs(audioItem);

                            if (activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                // haveCacheFiles is true only when deleteDownloaded is set and the
                                // file at the cache service's path for the url exists. Whenever it
                                // is false, the downloaded entry is marked as not cached.
                                if (cacheItem.downloaded) {  // The cache files are on disk.
                                    boolean haveCacheFiles = deleteDownloaded && (activity.cacheService != null)
                                            && (fileName != null) && (fileName.length() > 0)
                                            && ((new File(activity.cacheService.getPath(fileName))).exists());
                                    if (!haveCacheFiles) {
                                        activity.cacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With cancelQueued set, each queued entry for a cacheable
                                // non-live item is passed to download with the same arguments as
                                // the download-only menu action.
                                if ((cancelQueued) && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if ((item.isCacheable()) && (!item.source.isLive())) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playlistSelected) || (!isCurrentTrack)) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track takes its cache state from the service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused.
                            if (playlistSelected && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file check runs, so no playback
                    // state is changed.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.url;
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {  // The cache files are on disk.
                                    boolean haveCacheFiles = deleteDownloaded && (activity.cacheService != null)
                                            && (fileName != null) && (fileName.length() > 0)
                                            && ((new File(activity.cacheService.getPath(fileName))).exists());
                                    if (!haveCacheFiles) {
                                        activity.cacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed.booleanValue())) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
            // Intentionally not implemented.
        }
    }
}
