/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar whose play, pause,
 * skip, shuffle, repeat and seek actions reach AudioService as startService intents, while its
 * state is read through a bound reference. The playlist is built at once from resource arrays, or
 * loaded or expanded by Audio203229_PlaylistManager, which returns it through a static holder and
 * a broadcast handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers three receivers, and onStop undoes this. Once both services are bound and a
 * playlist exists, CacheRefreshTask syncs cache states. Long-pressing a row offers track info,
 * sharing and set-as-sound actions behind a permission chain.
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

import com.melretec.ligaindonesia.AndromoActivity.ActivityHelper;
import com.melretec.ligaindonesia.AudioService.PlaybackState;
import com.melretec.ligaindonesia.CacheItem.CacheState;
import com.melretec.ligaindonesia.Playlist.AdvanceReason;
import com.melretec.ligaindonesia.Playlist.RepeatMode;
import com.melretec.ligaindonesia.Playlist.ShuffleMode;
import com.melretec.ligaindonesia.Playlist.StorageMode;
import com.melretec.ligaindonesia.PlaylistAdapter.OnTrackClickListener;
import com.melretec.ligaindonesia.PlaylistAdapter.OnTrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the track click and context-menu
 * listener handed to PlaylistAdapter, so row taps and long presses both come back to methods of
 * this activity.
 */
public class Audio203229
extends AndromoActivity
implements View.OnClickListener, OnTrackClickListener, OnTrackContextMenuListener {
    /**
     * Bound cache service, set in cacheConnection. Each use is null-checked, and the download and
     * delete paths fall back to startService intents to AudioCacheService when it is absent.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true only in onServiceConnected and false on disconnect or in onStop;
     * serviceBinding turns true when bindService is called and is reset only in onStop. onStart
     * binds only when both are false, so it does not bind again while a bind is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * True from cacheConnection's connect callback until its disconnect callback or onStop
     * unbinds.
     */
    private boolean cacheBound;
    /**
     * Lookup feeding the track-info dialog. It is started in onPrepareDialog, dropped by
     * showTrackInfo and clearTrackInfo, and cancelled by the progress dialog's cancel listener and
     * by onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved to the Bundle as GettingTrackInfo, and a
     * non-null value after restore makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrack;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null from startCacheRefresh until onStop cancels and clears it. It is not cleared when
     * the task finishes, so startCacheRefresh starts at most one refresh between an onStart and
     * the following onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set true only for an expandable
     * playlist and is saved in the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made while refreshMenuItem was still null;
     * onCreateOptionsMenu shows the spinner once the item exists and then clears this.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Compared with a live track's URL in isDifferentFromLast; an equal URL skips the network
     * metadata fetch and shows empty station info instead. It travels through the Bundle under the
     * key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Playlist shown by the list. onServiceConnected may replace it with the service's own object,
     * and PlaylistManagerReceiver replaces it with the manager's list, so code should read the
     * field again rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils, and both share paths use its
     * label as the fallback text when no track text is available.
     */
    int themeAccentColor;
    /**
     * True only for a launch without a saved Bundle. Whichever of refreshPlaylistAdapter or
     * onServiceConnected first sees both a playlist and a bound service may start track 0 and then
     * clears it.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    /**
     * True while the track-info dialog is open. It is saved so a recreated activity refills the
     * dialog, and after restore it makes onCreate pass a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * A set-as request waiting on permissions: the type is 1, 2 or 3 for ringtone, notification or
     * alarm, matching the context-menu groups, and the index is the row position. Both are -1 when
     * nothing waits, and each cancel, denial or finished request resets them.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    /**
     * Dialog contents are kept in fields so onSaveInstanceState can store them and
     * refreshTrackInfoViews can fill the dialog again after recreation; trackInfoScrollY is the
     * scroll offset restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode;
    private static boolean autoStartPending;
    private Toast toast;
    /**
     * Last text passed to setTrackTitle. It is saved in the Bundle and compared with the no_track
     * string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private CacheLoadTask pendingCacheLoad;
    /**
     * Static, and created once in the static block, so one helper is shared by every instance of
     * this activity and survives recreation.
     */
    private static ActivityHelper activityHelper;
    /**
     * toolbarColor is the swatch background. toolbarTextColor tints play, pause, previous, next,
     * the title and both times, and toolbarIconColor tints the shuffle and repeat icons in their
     * off state.
     */
    private int toolbarColor;
    private int toolbarTextColor;
    private int toolbarIconColor;
    /**
     * True when the resource arrays describe a list the manager must expand; it selects the load
     * or expand path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the long-press menu entries; each one is checked both when the menu is built
     * and again when its entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * it.
     */
    private boolean showShareAction = true;
    private int displayRotation = -1;

    /**
     * The -1 values mark an unset accent color and no pending permission request; playerMode
     * starts as STREAM until onStart reads the stored mode.
     */
    public Audio203229() {
        super();
        this.themeAccentColor = -1;
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        this.toolbarTextColor = -536870913;
        this.toolbarIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
    }

    static {
        Audio203229.autoStartPending = true;
        Audio203229.activityHelper = new ActivityHelper();
    }

    @Override
    protected boolean isParentReachable() {
        return Audio203229.activityHelper.isParentReachable(this, "material");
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
        return this.getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved state, then either asks the manager to load
     * or expand the playlist or builds a fixed list right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio203229_activity_title);

        // The control bar lives in a ViewStub. NO_ID keeps the id that the music_controls layout
        // gives its root view, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet; updatePlayPauseButtons uses the same
        // lazy lookup on these fields.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Every control button routes to onClick, which tells them apart by view id; a button
        // missing from the layout is simply skipped.
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indShuffle = this.findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setOnClickListener(this);
        }

        ImageButton indRepeat = this.findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is used without a null check
        // here, in playTrackAt and in the receivers.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeAccentColor == -1) {
            this.themeAccentColor = ColorUtils.getAccentColor(this);
        }
        boolean autoTrackTriggered;
        // Restores what onSaveInstanceState wrote. A pending lookup or an open info dialog sets
        // autoTrackTriggered, which turns the playlist max age below to 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            autoTrackTriggered = this.pendingTrack != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title at once instead of waiting for the next service broadcast.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoTrackTriggered = false;
        }
        // initialLoad is false after any recreation, so a rotation does not restart playback from
        // track 0.
        this.initialLoad = (savedInstanceState == null);
        // If the manager service is already loading or expanding, no new request is sent; its
        // result arrives as a broadcast that PlaylistManagerReceiver handles once onStart
        // registers it.
        boolean hasPlaylistManager = Audio203229_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPlaylistManager) {
            // An expandable list is read back from Audio203229_playlist.json by the manager
            // instead of being built here, and the refresh menu item is kept so the user can
            // expand it again.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203229_track_types, R.array.Audio203229_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, passed on a plain launch; when the info dialog was open
                // or a lookup was pending, the max age passed is 0.
                long maxAgeMillis = (!this.showingTrackInfo && !autoTrackTriggered) ? 86400000 : 0;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built straight from the four resource arrays with the stored
                // shuffle and repeat modes and this class as owner, then shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistName = "Audio203229/playlist_677928_647262_203229";
                builder = builder.addTracks(this, R.array.Audio203229_track_files, R.array.Audio203229_track_titles, R.array.Audio203229_track_descriptions, R.array.Audio203229_track_types);
                builder.storageMode = StorageMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation the values
            // restored from the Bundle above stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203229_track_types, R.array.Audio203229_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is still running; if the menu is not
            // built yet this only sets startProgressWhenReady.
            if (Audio203229_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read once per creation; "window" is the WindowManager service name.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        this.applyThemeColors(-1);
    }

    // -1 takes the text color from the toolbar theme
    private void applyThemeColors(int swatchTextColor) {
        // The text color comes from the swatch when given, otherwise from the toolbar theme. When
        // R.attr.toolbar_theme resolves to 0, the text color keeps its earlier value and the icon
        // color equals it; otherwise the icon color is read from the theme with the text color
        // passed as the second argument.
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, theme));
            }
        } else {
            this.toolbarTextColor = swatchTextColor;
        }
        this.toolbarIconColor = this.toolbarTextColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, theme), this.toolbarTextColor);
        }
        // The text color tints the transport buttons, title and times; the shuffle and repeat
        // indicators get the icon color and are tinted again by updateShuffleIcon and
        // updateRepeatIcon whenever their mode changes.
        ImageView playImage = this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }
        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarTextColor);
        }
        ImageView prevImage = this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * Called with the toolbar swatch. A bgColor of -1 leaves the control bar background unchanged
     * while the text color is still applied; the cast assumes the music_controls root is a
     * LinearLayout.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(bodyTextColor);
    }

    /**
     * Runs on every visible start: reads the player mode, binds AudioService and
     * AudioCacheService, and registers the three receivers that onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            // The START action with PLAYER_TYPE 0 is the bind intent. Setting serviceBinding
            // before the call keeps a second onStart from binding again before onServiceConnected
            // fires.
            this.serviceBinding = true;
            Intent startAudioService = new Intent("com.melretec.ligaindonesia.audio.action.START", (Uri) null, this, AudioService.class);
            startAudioService.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
            // The service starts if it is not running.
            this.bindService(startAudioService, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag, so cacheBound stays false until cacheConnection's
        // connect callback runs.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A non-null receiver field means it is registered; onStop nulls each one after
        // unregistering it, so registration and unregistration stay paired across start and stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.melretec.ligaindonesia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melretec.ligaindonesia.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        // Ringtone results come back here after setAudioAsType starts SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.melretec.ligaindonesia.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // The manager reports load, miss, save, expansion and error through these five actions,
        // all handled by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // If the service is not bound yet this just disables the seek bar; onServiceConnected
        // calls refreshSeekBar again once audioService is set.
        this.refreshSeekBar();
    }

    /**
     * Only for an expandable list: an EXPANDED status triggers a new expansion, a SAVED status
     * reloads the saved file with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio203229_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                this.loadPlaylist(maxAgeMillis);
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
     * Stores the scroll position and playback state before the activity may be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the playlist back through the manager unless it is already saving or expanding,
     * cancels the cache refresh, then unbinds both services and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio203229_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        // cancel(true) makes the refresh loop stop between tracks through isCancelled, and
        // clearing the field lets the next onStart begin a fresh refresh.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // The service is only unbound here, also while a bind is pending or after a disconnect,
        // and it keeps playing if it was started with startService.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so refreshSeekBar and setTrackTitle look them up again, and
        // refreshSeekBar then also reloads the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        // This also clears startProgressWhenReady, so a spinner request still pending is dropped
        // on stop.
        this.hideRefreshProgress();
    }

    /**
     * A running lookup is cancelled, and the references to the pending track and the bound service
     * are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        // Stops the blinking of the current time.
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * retainingConfig marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The scroll offset is read from the dialog's scroll
     * view only while the info dialog is showing; otherwise no offset is saved and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to expand the resource list. An empty named playlist with the
     * current modes goes through the static setCurrentPlaylist holder rather than the intent, and
     * the arrays go as resource ids. The result arrives at PlaylistManagerReceiver, which hides
     * the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio203229_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistName = "Audio203229/playlist_677928_647262_203229";
        builder.storageMode = StorageMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio203229_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203229_track_files);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203229_track_titles);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203229_track_descriptions);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203229_track_types);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203229_playlist.json");
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistPosition, or row 0 when nothing was saved.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203229));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // On a fresh launch with the service bound, track 0 starts when the service is
            // stopped, or paused on another list; a service that is playing is left alone. When
            // the service is not bound yet, initialLoad stays true and onServiceConnected makes
            // the decision.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean startFromFirst = false;
                boolean playlistMatch = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    startFromFirst = true;
                } else if (this.audioService.isPaused() && !playlistMatch) {
                    startFromFirst = true;
                }
                if (startFromFirst) {
                    this.playTrackAt(0);
                }
                this.initialLoad = false;
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * Selects the position in the local list, hands that list to the service and sends the play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item there or the service
     * is not bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The cast requires the adapter to be the PlaylistAdapter set in refreshPlaylistAdapter.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            startIntent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            // Clearing the cached title view makes the next refreshSeekBar reload the now-playing
            // text.
            this.trackTitleView = null;
            // When not bound yet, the same play intent is also used to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the icon and stores the mode
     * name under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast,
     * which is what the menu paths pass.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences settings = this.getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list; switching to SEQUENTIAL only changes the flag
     * and leaves the current order. The service's list gets the same mode and is shuffled only
     * when hasSameOrder reports its order differs from the local list, or when there is no local
     * list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean needToShuffle;
                if (this.playlist != null) {
                    needToShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needToShuffle = true;
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences settings = this.getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins: valueOf never returns null, so the fallbacks below run only when
     * getSharedPreferences returns null. A missing key gives OFF, and a stored name that matches
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, turning -1 (no row fully visible, as with an empty list)
     * into 0, plus the playback state name and current index. getPreferences stores them in a file
     * private to this activity class, and refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int lastListIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == -1) {
                lastListIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastListIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        int lastTrackIndex = this.playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", lastTrackIndex);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon or removed. The refresh item exists only when
     * needRefreshAction is set; its reference is kept so showRefreshProgress can swap in the
     * progress view, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share stays in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
     * modes even after they change through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subMenuItem;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null && (subMenu = item.getSubMenu()) != null &&
                (subMenuItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            subMenuItem.setChecked(true);
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions; anything not marked as handled here is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        Playlist currentList;

        itemHandled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                itemHandled = true;
                // Share text priority: with a prepared service, its now-playing text unless empty
                // or no_track, plus the current URL when shareable; otherwise the local current
                // track through buildListeningToText; if still empty, the label for
                // themeAccentColor. For title "Song" with a shareable URL, the result is
                // listening_to filled with "Song", then a space and the URL.
                String listeningToText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String audioTitle = this.audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrlShareable()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningToText = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    String themeName = ColorUtils.getLabel(this, this.themeAccentColor);
                    listeningToText = this.getString(R.string.listening_to, themeName);
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", listeningToText);
                this.startActivity(share);
                break;
            }
            // Stop goes through startService to the service's stop action; without a bound service
            // nothing happens.
            case R.id.stop: {
                itemHandled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            // The scroll row is saved first because the expanded list later replaces the adapter's
            // playlist and refreshPlaylistAdapter scrolls back to the saved row.
            case R.id.refresh: {
                itemHandled = true;
                this.savePlaylistPosition();
                this.expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries count as handled only with a playlist loaded; otherwise the
            // superclass receives them.
            case R.id.repeat_mode_off: {
                currentList = this.playlist;
                if (currentList != null){
                    this.setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                currentList = this.playlist;
                if (currentList != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                currentList = this.playlist;
                if (currentList != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            // Only reports that there is no current track.
            case R.id.goto_current_track: {
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service holds a list isSame to this one; it gates seeking, previous
     * and next, the pause button, and every AudioServiceReceiver update.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row position, which onContextItemSelected reads back. Nothing is added
     * for an invalid position, and the ringtone entry appears only when isCellularDevice is true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled)  {
                if (this.isCellularDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id; an item id of -1, or any
     * group not listed here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean itemHandled;
        position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        itemHandled = true;

        switch (item.getGroupId()) {
            // Group 18 rewinds a track: for the service's current track it seeks to 0 and resets
            // the saved cache position; for any other track it only resets the saved position, and
            // only when the cache service is bound. The rows are redrawn when anything changed.
            case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistIsActive;
                        boolean playlistModified = false;

                        playlistIsActive = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playlistIsActive) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                String url = this.playlist.getUrl(position);
                                this.audioCacheService.setPosition(url,0);
                            }
                            playlistModified = true;
                        } else {
                            if (this.audioCacheService != null) {
                                String url = this.playlist.getUrl(position);
                                this.audioCacheService.setPosition(url,0);
                                playlistModified = true;
                            }
                        }

                        if (playlistModified) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Groups 1 to 3 need write-settings access first: with it, the request goes straight
            // to the storage permission step; without it, the user is sent to the system settings
            // screen and onActivityResult resumes the request. The group number doubles as the
            // pending request type.
            case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.requestRingtonePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.requestRingtonePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one row's text built by buildListeningToText; a missing item or playlist
            // shows an error toast instead.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if ((this.playlist != null)) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String listeningToText = this.buildListeningToText(track);
                            if (listeningToText.length() == 0) {
                                String themeName = ColorUtils.getLabel(this, this.themeAccentColor);
                                listeningToText = this.getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Stores the row as pendingTrack and opens progress dialog 3; onPrepareDialog reads
            // pendingTrack and starts the lookup.
            case 6: if (this.playlist != null) {
                        AudioItem track;

                        track = this.playlist.getItem(position);
                        if (track != null) {
                            track.source.isLive();
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    break;
            // Groups 11 and 12 download a cacheable, non-live track, with autoplay true and false.
            // They call the bound cache service directly, or start it with a DOWNLOAD intent when
            // it is not bound.
            case 11: if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isCacheable()) {
                            if (!track.source.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.url,false,true);
                                } else {
                                    Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD",(Uri)null,this.getApplicationContext(),AudioCacheService.class);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", track.url);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY",true);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
            case 12: if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isCacheable()) {
                            if (!track.source.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.url,false,false);
                                } else {
                                    Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DOWNLOAD",(Uri)null,this.getApplicationContext(),AudioCacheService.class);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", track.url);
                                    intent.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY",false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13: if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
            // Groups 14 and 15 both play the row.
            case 14:
                    this.playTrackAt(position);
                    break;
            case 15:
                    this.playTrackAt(position);
                    break;
            // Groups 16 and 17 pause or stop the service, but only when the row is the current
            // track of the list the service holds.
            case 16: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistIsActive;
                        playlistIsActive = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playlistIsActive) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17: {
                    if (this.audioService != null && (this.playlist != null)) {
                        boolean playlistIsActive;
                        playlistIsActive = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playlistIsActive) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.melretec.ligaindonesia.AudioCache.action.DELETE",(Uri)null,this.getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.melretec.ligaindonesia.extra.FROM_URI", track.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
            default: itemHandled = false;
                     break;
        }
        return itemHandled || super.onContextItemSelected(item);
    }

    /**
     * Step two of a set-as request. The type and row are stored first because the permission
     * result arrives later in onRequestPermissionsResult. Without storage permission it shows the
     * rationale dialog when the platform asks for one, else requests at once; with permission
     * already granted, setAudioAsType runs now and the pending values are reset.
     */
    private void requestRingtonePermission(int target, int position) {
        this.pendingRequestType = target;
        this.pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,  "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    // The request code is the stored type, 1 to 3, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio203229.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        target);
            }
        } else {
            switch (target) {
                case 1:
                    this.setAudioAsType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setAudioAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setAudioAsType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or an outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission; a grant applies the stored row
     * with the matching ringtone type, a denial does nothing. The pending request is cleared in
     * every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsType(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsType(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsType(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Step one of a set-as request when the app may not change system settings: OK opens the
     * platform's write-settings screen for this package with request code 50 and keeps the pending
     * values for onActivityResult; cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = requestIndex;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.melretec.ligaindonesia"));
                                    startActivityForResult(intent, 50);
                                }
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer there is always true.
     */
    private boolean canWriteSystemSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Result path for the info lookup: clears the task and pending track, then does the UI work
     * through handler, which was created with the activity on the main thread, so callers on other
     * threads can use it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes and discards the progress dialog so a later lookup builds a fresh
                    // one.
                    removeDialog(3);
                    // Null or empty station info shows only the title. Otherwise a non-empty
                    // description is appended after a blank line, and the station text lists
                    // online status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                (line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) +
                                (line + getString(R.string.metadata_peak_listeners, info.peakListeners)) +
                                (line + getString(R.string.metadata_max_listeners, info.maxListeners)) +
                                (line + getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    // Artist, album and year are cleared, so refreshTrackInfoViews hides those
                    // rows in this dialog; the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog runs on each showDialog call and fills the dialog views from
                    // the fields set above.
                    showDialog(2);
                    // The result is discarded. This only compares the URL against lastBadUrl.
                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    /**
     * This is true only for a non-null string that differs from lastBadUrl. A null lastBadUrl makes
     * every non-null URL count as changed.
     */
    private boolean isDifferentFromLast(String url) {
        return (url != null) && (!url.equals(this.lastBadUrl));
    }

    /**
     * Managed dialogs: id 2 is the info dialog and id 3 the progress dialog shown while a lookup
     * runs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so refreshTrackInfoViews,
                // prepareTrackInfoView and onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int button) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and discards the dialog;
                // with no task running it just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
     * Runs on every showDialog call. For dialog 3 it starts the lookup that fits the pending
     * track: stream metadata for a live track, an asset task for a bundled file, or a remote task
     * for a URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.refreshTrackInfoViews();
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.source.isLive()) {
                    // A URL unchanged from lastBadUrl skips the network fetch and shows the empty
                    // station info.
                    if (this.isDifferentFromLast(track.url)) {
                        this.pendingTrack = track;
                        MetadataTask.Listener listener = new Audio203229_MetadataCallback(this, track);
                        this.trackInfoTask = new MetadataTask(listener);
                        this.trackInfoTask.execute(new String[]{track.url});
                    } else {
                        this.showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoListener listener = new Audio203229_InfoCallback(this, track);
                    if (track.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(listener);
                        try {
                            AssetFileDescriptor descriptor = null;
                            String assetName = track.url;
                            // Asset names are relative to the playlist folder when one is set:
                            // folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens the url as it is.
                            if ((this.playlist.folder != null) && (!"".equals(this.playlist.folder))) {
                                assetName = this.playlist.folder + "/" + assetName;
                            }
                            descriptor = this.getAssets().openFd(assetName);
                            this.trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio203229_AssetErrorRunnable(this, track));
                            }
                        }
                    } else {
                        this.trackInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask.execute(new String[]{track.url});
                    }
                }
            } else {
                // With no pending track, a runnable is posted instead of starting any lookup.
                if (this.handler != null) {
                    this.handler.post(new Audio203229_NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Ends the track-info lookup and empties the six track-info strings.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }

    /**
     * The next info dialog starts at the top of its scroll view.
     */
    void prepareTrackInfoView() {
        this.trackInfoScrollY = 0;
        if (this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, only while it is showing and inflated.
     * Artist, album, year, station text and description each have a heading, a line and a text
     * view, all shown when the value is non-empty and all hidden otherwise; an empty title shows
     * track_has_no_title.
     */
    void refreshTrackInfoViews() {
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((this.trackInfoTitle != null) && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is restored in a posted runnable, after the text is laid
                    // out, and only when a description exists; trackInfoScrollY is read when the
                    // runnable runs.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen (request 50): if access is now granted and a
     * request is pending, it moves on to the storage permission step; if not, the request is
     * dropped. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    this.requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of a set-as request, run only with external storage mounted. Live streams are
     * refused, and a ringtone is refused when isCellularDevice is false; notification and alarm
     * sounds pass. Otherwise SetRingtoneService gets the item, the playlist folder and the type,
     * and answers with broadcasts to SetRingtoneReceiver.
     */
    private void setAudioAsType(int index, int ringtoneType) {
        boolean hasExtStorage = "mounted".equals(Environment.getExternalStorageState());
        if (hasExtStorage) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String setAsText = this.getRingtoneTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, setAsText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((this.isCellularDevice()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String setAsText = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, setAsText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws, and the callers
     * here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String setAsText = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                    setAsText = this.getString(R.string.ringtone);
                }
                break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                    setAsText = this.getString(R.string.notification_sound);
                }
                break;

            case RingtoneManager.TYPE_ALARM: {
                    setAsText = this.getString(R.string.alarm_sound);
                }
                break;

            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return setAsText;
    }

    /**
     * Builds share text. A titled item gives the title, then non-empty artist, album and year in
     * parentheses joined by commas, then a space and the URL when shareable; title "Song", artist
     * "Band" and album "Live" give "Song (Band, Live)". An untitled item uses its URL alone, a
     * null item an empty string, all passed through listening_to.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            trackText = audioItem.title;
            if ((trackText != null) && (trackText.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    trackText = trackText + " (";
                    if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasAlbum) {
                            trackText = trackText + (", " + album);
                        }
                        if (hasYear) {
                            trackText = trackText + (", " + year);
                        }
                    } else if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasYear) {
                            trackText = trackText + (", " + year);
                        }
                    } else if (hasYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }
                if (audioItem.isUrlShareable()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    trackText = audioItem.url;
                } else {
                    trackText = "";
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Control bar clicks, told apart by view id. Play hands this list to the service and plays its
     * current index, or 0 with no list; pause and stop only send their action when the service is
     * bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.melretec.ligaindonesia.extra.TRACK_INDEX", playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // with a toast naming the new mode.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh item now, or records the request for onCreateOptionsMenu
     * while the menu does not exist yet.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar on each call and enables it only while the service holds this list. When
     * prepared, max is the duration and progress the position, each -1 shown as 0:00, and
     * progressUpdater starts if playing. The title is reloaded only when trackTitleView was
     * cleared by onStop or playTrackAt.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (this.isPlaylistActive())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}
                    @Override
                    public final void onProgressChanged(final SeekBar bar,
                            final int progress,
                            final boolean fromUser) {
                        // Only user drags seek, and only while the list is still active;
                        // setProgress calls from broadcasts and progressUpdater arrive with
                        // fromUser false and are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons follow the service's playing state only on the enabled path; the
                // disabled path leaves them as they were.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the manager to read Audio203229_playlist.json with the given max age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.LOAD", null, this, Audio203229_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203229_playlist.json");
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The list goes to the manager through the static holder before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.melretec.ligaindonesia.Audio203229.PlaylistManager.action.SAVE", null, this, Audio203229_PlaylistManager.class);
        intent.putExtra("com.melretec.ligaindonesia.PlaylistManager.extra.FILENAME", "Audio203229_playlist.json");
        Audio203229_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * Updates the control bar from AudioService broadcasts; every broadcast is ignored unless the
     * service holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio203229.this.isPlaylistActive()) {
                if ("com.melretec.ligaindonesia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melretec.ligaindonesia.extra.STATE");
                    intent.getIntExtra("com.melretec.ligaindonesia.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                    // unknown name throws.
                    PlaybackState newState = PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Preparing shows the pause button and a reset time at once; Playing
                        // reloads the seek bar, which restarts progressUpdater; Paused starts the
                        // blinking time; Stopped resets the time and blanks the title unless it
                        // shows no_track.
                        case Preparing:
                            if (Audio203229.this.audioService != null) {
                                setTrackTitle(Audio203229.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            refreshSeekBar();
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
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio203229.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(Audio203229.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The rows are redrawn after every state change so the list shows the new
                    // state.
                    RecyclerView.Adapter adapter = Audio203229.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melretec.ligaindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio203229.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melretec.ligaindonesia.extra.SEEK_POSITION", 0);
                        Audio203229.this.seekBar.setProgress(seekPosition);
                        Audio203229.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melretec.ligaindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no update here.
                } else if ("com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty one is blanked while the service
                    // is stopped and the title is not no_track, in line with the Stopped case
                    // above.
                    String nowPlayingText = intent.getStringExtra("com.melretec.ligaindonesia.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = Audio203229.this.getString(R.string.no_track);
                    } else if ((Audio203229.this.audioService != null) &&
                            (Audio203229.this.audioService.getState() == PlaybackState.Stopped) &&
                            (Audio203229.this.statusText != null) &&
                            (!Audio203229.this.statusText.equals(Audio203229.this.getString(R.string.no_track)))) {
                       nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.melretec.ligaindonesia.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title; a null message is ignored.
                    String message = intent.getStringExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver = null;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results are not shown to the user.
            if ("com.melretec.ligaindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melretec.ligaindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces the local one, takes
     * the stored modes, is handed to the service and starts a cache refresh; a missing saved list
     * triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistIsActive = false;
            String action = intent.getAction();
            if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service counts as on this list when it holds none
                // or holds one isSame to the old local list, so it can take the new one.
                playlistIsActive = (Audio203229.this.audioService != null) &&
                        ((Audio203229.this.audioService.getPlaylist() == null) ||
                         (Audio203229.this.audioService.getPlaylist().isSame(Audio203229.this.playlist)));
                RepeatMode repeatMode = Audio203229.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio203229.this.getShuffleMode();
                final Playlist managerPlaylist = Audio203229_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio203229.this.playlist = managerPlaylist;
                    Audio203229.this.playlist.repeatMode = repeatMode;
                    Audio203229.this.playlist.shuffleMode = shuffleMode;
                    this.setPlaylistFromManager();
                    Audio203229.this.refreshPlaylistAdapter();
                    Audio203229.this.updateShuffleIcon(Audio203229.this.getShuffleMode());
                    Audio203229.this.updateRepeatIcon(Audio203229.this.getRepeatMode());
                    // Only the load path writes the list back and refreshes the seek bar and
                    // blinking; the expansion path below does neither.
                    Audio203229.this.savePlaylistState();
                    if (playlistIsActive) {
                        Audio203229.this.audioService.setPlaylist(Audio203229.this.playlist);
                        Audio203229.this.audioService.trackIndex = 0;
                    }
                    Audio203229.this.startCacheRefresh();
                    Audio203229.this.refreshSeekBar();
                    if ((Audio203229.this.audioService != null) && (Audio203229.this.isPlaylistActive()) &&
                        (Audio203229.this.audioService.getState() == PlaybackState.Paused)) {
                        if (Audio203229.this.blinker != null) {
                            Audio203229.this.blinker.start();
                        }
                    }
                }
            } else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio203229.this.expandPlaylist();
            } else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistIsActive = (Audio203229.this.audioService != null) &&
                    ((Audio203229.this.audioService.getPlaylist() == null) ||
                     (Audio203229.this.audioService.getPlaylist().isSame(Audio203229.this.playlist)));
                RepeatMode repeatMode = Audio203229.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio203229.this.getShuffleMode();
                final Playlist managerPlaylist = Audio203229_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio203229.this.playlist = managerPlaylist;
                    Audio203229.this.playlist.repeatMode = repeatMode;
                    Audio203229.this.playlist.shuffleMode = shuffleMode;
                    this.setPlaylistFromManager();
                    Audio203229.this.refreshPlaylistAdapter();
                    Audio203229.this.updateShuffleIcon(Audio203229.this.getShuffleMode());
                    Audio203229.this.updateRepeatIcon(Audio203229.this.getRepeatMode());
                    if (playlistIsActive) {
                        Audio203229.this.audioService.setPlaylist(Audio203229.this.playlist);
                        Audio203229.this.audioService.trackIndex = 0;
                    }
                    Audio203229.this.startCacheRefresh();
                }
                // The spinner is hidden even when the manager returned no list.
                Audio203229.this.hideRefreshProgress();
            } else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.melretec.ligaindonesia.Audio203229.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other statuses are ignored. The STATUS
                // extra must name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.melretec.ligaindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio203229.this.hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the service, keeping the track it is playing selected
        private void setPlaylistFromManager() {
            // If the service's list does not match and is not isSame to the new one, this returns
            // without handing it over. Otherwise the service's current track is found in the new
            // list, first by item, then by URL, and selected; the service's playback state is
            // copied before the new list is set.
            Playlist managerPlaylist = Audio203229.this.playlist;
            if ((Audio203229.this.audioService != null) && (managerPlaylist != null)) {
                Playlist servicePlaylist = Audio203229.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(Audio203229.this.playlist)) {
                        if (!servicePlaylist.isSame(managerPlaylist)) {
                            return;
                        }
                        int foundIndex = servicePlaylist.getCurrentIndex();
                        if ((foundIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(foundIndex), Audio203229.this.audioService.getCurrentItem()))) {
                            AudioItem trackItem = Audio203229.this.audioService.getCurrentItem();
                            if (trackItem != null) {
                                foundIndex = managerPlaylist.indexOf(trackItem);
                                if (foundIndex == -1) {
                                    foundIndex = managerPlaylist.indexOfUrl(trackItem.url);
                                }
                            } else {
                                foundIndex = -1;
                            }
                        }
                        if (managerPlaylist.isValidIndex(foundIndex)) {
                            managerPlaylist.setCurrentIndex(foundIndex);
                        }
                    }
                    managerPlaylist.playbackState = Audio203229.this.audioService.getState();
                }
                Audio203229.this.audioService.setPlaylist(managerPlaylist);
                Audio203229.this.audioService.trackIndex = 0;
            }
        }
    }

    /**
     * On connect, the activity and the service settle on one playlist object: a non-empty service
     * list isSame to ours replaces ours, so both hold the same instance, and a missing or empty
     * one is replaced by ours. A service already paused starts the time blinking.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSame(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // On a fresh launch, the first connection starts track 0, unless the service
                    // already plays or pauses this same playlist, and then clears initialLoad, so
                    // this never repeats on later binds or on config changes restored from a Bundle.
                    if (initialLoad) {
                        if (audioService.isStopped() || !playlist.isSame(audioService.getPlaylist())) {
                            playTrackAt(0);
                        }
                        initialLoad = false;
                    }
                }
            }
            updateShuffleIcon(Audio203229.this.getShuffleMode());
            updateRepeatIcon(Audio203229.this.getRepeatMode());
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left as it is, so onStart does not rebind while the old binding is
            // still registered. Only onStop unbinds it and resets both flags.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * The cache service is pointed at this activity's cache file before the first refresh starts;
     * its binder must also be a ServiceBinder.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setItem("Audio203229_cache.dat");
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    // The cache refresh runs once both services are bound and the list is there
    private void startCacheRefresh() {
        if (this.serviceBound && this.cacheBound && this.playlist != null && this.cacheRefreshTask == null) {
            // The field check limits this to one task until onStop clears it; the activity
            // reference is set before execute because doInBackground reads its fields.
            this.cacheRefreshTask = new CacheRefreshTask();
            this.cacheRefreshTask.activity = this;
            this.cacheRefreshTask.execute();
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the time and each later tick flips it.
        private boolean blinkVisible = false;

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position once a second and reschedules itself only while playing, so the chain
     * ends on pause or stop; refreshSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing is true and this list is active; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean switched = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (switched) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (switched) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the text color; SEQUENTIAL and any other mode
     * reset the drawable and use the icon color, so the two states differ by tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other mode use the plain repeat drawable in the icon color, ONE_TRACK the
     * repeat-one drawable in the text color, and ALL_TRACKS the plain drawable ending in the text
     * color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                // One toast is reused so quick taps replace the text instead of queueing several
                // toasts.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The three setters find their view once and cache it; onStop clears trackTitleView so a later
     * call looks it up again.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so it is still saved in the
        // Bundle.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    // Brings the cache states of the playlist's items in line with playback
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by startCacheRefresh before execute; doInBackground reads its playlist and services
         * off the main thread.
         */
        Audio203229 activity;

        /**
         * Walks the tracks until done or cancelled and returns whether any cache entry changed. A
         * downloaded entry keeps its cached mark only when the delete-downloaded preference is on
         * and its file exists; otherwise setCached(false) runs.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            boolean cacheChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean deleteDownloaded = CachePreferences.getDeleteDownloaded();
                boolean cancelQueued = CachePreferences.getCancelQueued();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When this list is not the service's, currentItem is the empty item, so no
                    // track counts as current.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean deleteThis = true;
                                    if (deleteDownloaded) {
                                        boolean hasFile = false;
                                        if ((activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                            File cacheFile = new File(activity.audioCacheService.getPath(fromUri));
                                            if (cacheFile.exists()) {
                                                hasFile = true;
                                            }
                                        }
                                        if (hasFile) {
                                            deleteThis = false;
                                        }
                                    }
                                    if (deleteThis) {
                                        activity.audioCacheService.setCached(fromUri,false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // With cancel-queued on, a queued cacheable non-live entry gets
                                // download(url, false, false) again; an entry in PLAYING or
                                // STREAMING that is not the current track of the active list is
                                // set to STOPPED.
                                if ((cancelQueued) && (state == CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.source.isLive())) {
                                        activity.audioCacheService.download(item.url,false,false);
                                    }
                                } else if ((state == CacheState.PLAYING || (state == CacheState.STREAMING))){
                                    if ((!playlistIsActive) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track of the active list is marked STREAMING or PLAYING
                            // while playing, or PAUSED when paused, whether or not it already had
                            // a cache entry.
                            if (isCurrentTrack && playlistIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService, only the downloaded marks are checked.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean deleteThis = true;
                                    if (deleteDownloaded) {
                                        boolean hasFile = false;
                                        if ((activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                            File cacheFile = new File(activity.audioCacheService.getPath(fromUri));
                                            if (cacheFile.exists()) {
                                                hasFile = true;
                                            }
                                        }
                                        if (hasFile) {
                                            deleteThis = false;
                                        }
                                    }
                                    if (deleteThis) {
                                        activity.audioCacheService.setCached(fromUri,false);
                                        cacheChanged = true;

                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean refreshRecyclerView = (Boolean) obj;
            if (!isCancelled()) {
                if (refreshRecyclerView) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
