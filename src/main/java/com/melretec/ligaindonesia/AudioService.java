package com.melretec.ligaindonesia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.melretec.ligaindonesia.Playlist.AdvanceReason;
import com.melretec.ligaindonesia.Playlist.RepeatMode;
import com.melretec.ligaindonesia.Playlist.ShuffleMode;

/**
 * AudioService plays the tracks of a playlist with a MediaPlayer. The audio screens bind it (with
 * the START action) and send it their play, pause, stop, next and previous requests as intents; it
 * tells them what happens through broadcasts within the app: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * The state of the player, sent by name in the STATE extra of STATE_CHANGED.
	 */
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}
	
	private static final String ACTION_PLAY = "com.melretec.ligaindonesia.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.melretec.ligaindonesia.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.melretec.ligaindonesia.audio.action.STOP";
	private static final String ACTION_NEXT = "com.melretec.ligaindonesia.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.melretec.ligaindonesia.audio.action.PREVIOUS";
	
	private static final String EXTRA_TRACK_INDEX = "com.melretec.ligaindonesia.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.melretec.ligaindonesia.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.melretec.ligaindonesia.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.melretec.ligaindonesia.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.melretec.ligaindonesia.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.melretec.ligaindonesia.extra.ERROR_MESSAGE";
	
	private static final String BROADCAST_STATE_CHANGED = "com.melretec.ligaindonesia.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melretec.ligaindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.melretec.ligaindonesia.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.melretec.ligaindonesia.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ERROR = "com.melretec.ligaindonesia.broadcast.ERROR";
	
	/**
	 * trackIndex is the track that a play request without TRACK_INDEX plays. The screens set it to
	 * 0 wherever they hand the service a playlist.
	 */
	public int trackIndex;
	
	private Playlist playlist;
	
	/**
	 * currentItem is the track the player holds (or held last).
	 */
	private AudioItem currentItem;
	
	private MediaPlayer player;
	
	/**
	 * prepared is true while the player holds a prepared track, so that its position and duration
	 * can be read.
	 */
	private boolean prepared;
	
	private PlaybackState state = PlaybackState.Stopped;
	
	/**
	 * playerType is the PLAYER_TYPE of the last play request, sent back with each state change.
	 */
	private int playerType;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that holds this service.
		return new ServiceBinder<AudioService>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system passes null only when restarting a sticky service, which START_NOT_STICKY
		// below rules out; the check guards against it all the same.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
			{
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// A play request without TRACK_INDEX plays trackIndex.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_NEXT.equals(action))
			{
				// When next() returns false, nothing changes and the current track goes on as it
				// was.
				if ((playlist != null) && (playlist.next(AdvanceReason.MANUAL)))
				{
					startTrack(playlist.getCurrentItem());
				}
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				if ((playlist != null) && (playlist.previous()))
				{
					startTrack(playlist.getCurrentItem());
				}
			}
		}
		// If the process is killed, the service is not restarted until a new start request
		// arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Only the player is released; no state change is broadcast.
		releasePlayer();
		super.onDestroy();
	}
	
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}
	
	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}
	
	public String getStopAction()
	{
		return ACTION_STOP;
	}
	
	public String getNextAction()
	{
		return ACTION_NEXT;
	}
	
	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}
	
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}
	
	public PlaybackState getState()
	{
		return state;
	}
	
	public boolean isPrepared()
	{
		return prepared;
	}
	
	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}
	
	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}
	
	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}
	
	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}
	
	/**
	 * True when the current track is played from the network (a remote file or a live stream).
	 */
	public boolean isStreaming()
	{
		return (currentItem != null) && (!currentItem.isAsset());
	}
	
	/**
	 * The position in the current track in milliseconds, or -1 when no track is prepared.
	 */
	public int getPosition()
	{
		// player is non-null whenever prepared is true, because releasePlayer clears both.
		return prepared ? player.getCurrentPosition() : -1;
	}
	
	/**
	 * The length of the current track in milliseconds, or -1 when it is not known.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}
	
	/**
	 * Moves the prepared track to the given millisecond and broadcasts POSITION_CHANGED.
	 */
	public void seekTo(int position)
	{
		if (prepared)
		{
			// MediaPlayer seeks asynchronously, so POSITION_CHANGED carries the requested
			// position, not necessarily where the player lands.
			player.seekTo(position);
			Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
			i.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(i);
		}
	}
	
	/**
	 * The title of the current track, or "" when there is none.
	 */
	public String getNowPlayingText()
	{
		return (currentItem != null) ? currentItem.title : "";
	}
	
	/**
	 * The screens set autoPlay (always to false, together with trackIndex, before a request); the
	 * service keeps nothing of it: tracks start only on a play, next or previous request, or when a
	 * finished track advances.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
	}
	
	/**
	 * The repeat mode is the playlist's own; OFF while the service has no playlist.
	 */
	public RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
	}
	
	public void setRepeatMode(RepeatMode repeatMode)
	{
		// Without a playlist the mode is dropped.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}
	
	/**
	 * The shuffle mode is the playlist's own; SEQUENTIAL while the service has no playlist.
	 */
	public ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}
	
	/**
	 * Plays the playlist's track at index. The track the player already holds is resumed when
	 * paused and left alone when preparing or playing; another track starts from the beginning,
	 * under SHUFFLE as the first of a new pass.
	 */
	private void play(int index)
	{
		// Without a playlist, or with an invalid index, the request does nothing.
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			// The playlist's current index moves even when the held track is only resumed.
			playlist.setCurrentIndex(index);
			// Sameness goes by content, so an equal item at another index counts as the track the
			// player holds and is not restarted.
			if ((player != null) && (state != PlaybackState.Stopped) && (item.isSameAs(currentItem)))
			{
				if (state == PlaybackState.Paused)
				{
					if (prepared)
					{
						player.start();
						setState(PlaybackState.Playing);
					}
					else
					{
						// The track was paused while preparing; it starts once prepared.
						setState(PlaybackState.Preparing);
					}
				}
			}
			else
			{
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
				{
					// A track the user picks starts a new shuffled pass.
					playlist.shuffle();
				}
				startTrack(item);
			}
		}
	}
	
	/**
	 * Opens the item in a new player and prepares it; onPrepared starts it. An asset is read from
	 * the playlist's folder under assets/, any other track from its URL.
	 */
	private void startTrack(AudioItem item)
	{
		// The previous player is released before the new one is made, and prepared stays false
		// until onPrepared.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// playlist is non-null here, since every caller checks it first.
				AssetFileDescriptor descriptor = getAssets().openFd(Playlist.assetName(playlist.folder, item.url));
				try
				{
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				finally
				{
					// The player no longer needs the descriptor once setDataSource has returned.
					descriptor.close();
				}
			}
			else
			{
				player.setDataSource(item.url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail();
			return;
		}
		// TRACK_CHANGED and the new title go out before the Preparing state, so receivers already
		// know the track when the state changes.
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent i = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		i.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(i);
		setState(PlaybackState.Preparing);
		// prepareAsync returns at once; onPrepared or onError follows later.
		player.prepareAsync();
	}
	
	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			// The Playing state is only ever reached with a prepared player, so pausing here is
			// valid.
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// onPrepared leaves a paused track paused.
			setState(PlaybackState.Paused);
		}
	}
	
	/**
	 * Stops playback and releases the player. The service stays as long as a screen is bound.
	 */
	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends only the started state; a bound screen keeps the service alive.
		stopSelf();
	}
	
	/**
	 * Stops after a track that cannot be played, and broadcasts ERROR.
	 */
	private void fail()
	{
		// stop() runs first, so the Stopped state change is broadcast before ERROR.
		stop();
		Intent i = newBroadcast(BROADCAST_ERROR);
		i.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_cant_access_mediafile));
		sendBroadcast(i);
	}
	
	private void releasePlayer()
	{
		// prepared is cleared even when there is no player, so getPosition never reads a released
		// one.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			// The playlist mirrors the state, so whoever holds it sees the current state.
			playlist.playbackState = state;
		}
		Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
		i.putExtra(EXTRA_STATE, state.name());
		// Every state change repeats the player type of the last play request.
		i.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(i);
	}
	
	/**
	 * A broadcast for the screens' receivers, kept within the app.
	 */
	private Intent newBroadcast(String action)
	{
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers within this app.
		i.setPackage(getPackageName());
		return i;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A track paused during preparation stays paused but is now marked prepared, so a later
		// play starts it at once.
		if (state == PlaybackState.Preparing)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}
	
	/**
	 * A finished track advances by the playlist's repeat and shuffle modes and the next track plays;
	 * at the end of the list playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// COMPLETED tells the playlist that the track ended on its own rather than through a NEXT
		// request.
		if ((playlist != null) && (playlist.next(AdvanceReason.COMPLETED)))
		{
			startTrack(playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true consumes the error, so onCompletion is not called after it.
		return true;
	}
}
