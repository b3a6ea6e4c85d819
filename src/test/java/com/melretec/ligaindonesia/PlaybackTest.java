/*
 * Drives AudioService through Audio203229 and the other screens and checks both the service's
 * state and what the screen shows. The media player is a Robolectric shadow in which every source
 * lasts LENGTH ms. Playback time moves only when the main looper clock is advanced, so positions
 * follow from advance() calls. Services the screens start are not run by the platform: runService
 * hands each AudioService intent to the service bound through TestServices and drops the others.
 * Broadcasts are looked up afterwards by action.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melretec.ligaindonesia.AudioService.PlaybackState;
import com.melretec.ligaindonesia.Playlist.RepeatMode;
import com.melretec.ligaindonesia.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Playback through AudioService as the screens drive it: rows, the control buttons, the menu and
 * the seek bar, with the service's broadcasts shown on the screen. Every track lasts 65 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * 65000 ms shows as 1:05. Advancing the clock by this much finishes a track.
	 */
	private static final int LENGTH = 65000;

	private Application app;

	private Audio203229 screen;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Set before each test; unplayableTrackShowsTheError replaces it with one that schedules
		// an error.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		TestServices.bindAll();
	}

	/** Starts Audio203229 as the app does; on a fresh start it plays its first track. */
	private void start()
	{
		screen = Robolectric.buildActivity(Audio203229.class).setup().get();
		TestServices.settle();
		runService();
	}

	/** The host's part: runs the intents the screen started on the bound AudioService. */
	private void runService()
	{
		Intent intent;
		// Started services of other classes are taken off the queue and dropped, so it is empty
		// when the looper is idled.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
			{
				TestServices.audioService.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position)
	{
		// Rows are the children of the recycler's first child, in list order.
		return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(position);
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		runService();
	}

	private void menu(Activity activity, int id)
	{
		shadowOf(activity).clickMenuItem(id);
		runService();
	}

	private static void advance(int millis)
	{
		// idleFor moves the main looper clock forward and runs whatever comes due, which is how
		// playback time passes here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static AudioService service()
	{
		return TestServices.audioService;
	}

	/** The last broadcast the app sent with the action, or null. */
	private Intent lastBroadcast(String action)
	{
		// Keeps the last match, so a repeated broadcast yields the latest one.
		Intent last = null;
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
		{
			if (("com.melretec.ligaindonesia.broadcast." + action).equals(broadcast.getAction()))
			{
				last = broadcast;
			}
		}
		return last;
	}

	private String sharedText(Activity activity)
	{
		// Share starts an activity, and its EXTRA_TEXT is the shared text.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappedRowPlaysAndShowsItsTitleAndLength()
	{
		start();
		// Row 1 is the second track in Audio203229's list, Tone C 523 Hz.
		row(1).performClick();
		runService();
		assertEquals(PlaybackState.Playing, service().getState());
		assertEquals("Tone C 523 Hz", service().getCurrentItem().title);
		assertEquals("Tone C 523 Hz", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		advance(2000);
		// 2000 ms on the clock gives 0:02.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void returningScreenShowsWhatPlaysNow()
	{
		ActivityController<Audio203229> controller = Robolectric.buildActivity(Audio203229.class).setup();
		screen = controller.get();
		TestServices.settle();
		runService();
		// Stopping the screen leaves the service playing. LENGTH + 5000 runs the first track out
		// and goes 5 s into the next, so the restarted screen shows Tone C at 0:05.
		controller.pause().stop();
		advance(LENGTH + 5000);
		controller.restart().resume();
		TestServices.settle();
		assertEquals("Tone C 523 Hz", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// A fresh start of the screen leaves the track that plays its list alone.
		screen = Robolectric.buildActivity(Audio203229.class).setup().get();
		TestServices.settle();
		runService();
		assertEquals("Tone C 523 Hz", service().getCurrentItem().title);
	}

	@Test
	public void pauseBlinksTheTimeThenPlayResumesAndStopStops()
	{
		start();
		advance(3000);
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time changes visibility every 500 ms: one step flips it and
		// the next flips it back.
		int shown = time.getVisibility();
		advance(500);
		assertNotEquals(shown, time.getVisibility());
		advance(500);
		assertEquals(shown, time.getVisibility());

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service().getState());
		// Play resumes the paused track, Tone A, rather than moving on.
		assertEquals("Tone A 440 Hz", service().getCurrentItem().title);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		advance(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
		// 3 s before the pause plus 1.5 s after play is 4.5 s, shown as 0:04.
		assertEquals("0:04", text(R.id.time_current));

		menu(screen, R.id.stop);
		assertEquals(PlaybackState.Stopped, service().getState());
		// Stop clears the title and resets the time to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextPreviousAndDraggingTheSeekBar()
	{
		start();
		click(R.id.next);
		assertEquals("Tone C 523 Hz", service().getCurrentItem().title);
		assertEquals("Tone C 523 Hz", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A 440 Hz", service().getCurrentItem().title);
		assertEquals(PlaybackState.Playing, service().getState());

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A touch at the bar's middle seeks to about half of 65000 ms. The 20000 to 45000 window
		// leaves room for the bar's padding.
		float x = bar.getWidth() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		int position = service().getPosition();
		assertTrue(position > 20000 && position < 45000);
		assertEquals(position, bar.getProgress());
		// The same position reaches the service, the bar and the POSITION_CHANGED broadcast.
		assertEquals(position, lastBroadcast("POSITION_CHANGED").getIntExtra("com.melretec.ligaindonesia.extra.SEEK_POSITION", -1));
		// the middle of a 65 s track
		assertEquals("0:32", text(R.id.time_current));
	}

	@Test
	public void finishedTrackAdvancesByTheRepeatMode()
	{
		start();
		// With repeat off, the first LENGTH moves to the second track and the second LENGTH ends
		// the list, so playback stops.
		advance(LENGTH);
		assertEquals("Tone C 523 Hz", text(R.id.track_title));
		assertEquals(PlaybackState.Playing, service().getState());
		advance(LENGTH);
		assertEquals(PlaybackState.Stopped, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		menu(screen, R.id.repeat_mode_single);
		// After the list has run out, play starts again from its last track, Tone C, which
		// ONE_TRACK then repeats.
		click(R.id.play);
		assertEquals("Tone C 523 Hz", service().getCurrentItem().title);
		advance(LENGTH);
		assertEquals("Tone C 523 Hz", service().getCurrentItem().title);
		assertEquals(PlaybackState.Playing, service().getState());

		menu(screen, R.id.repeat_mode_all);
		// With ALL_TRACKS, the end of the last track wraps round to the first, Tone A.
		advance(LENGTH);
		assertEquals("Tone A 440 Hz", service().getCurrentItem().title);
		assertEquals("Tone A 440 Hz", text(R.id.track_title));
		assertEquals(PlaybackState.Playing, service().getState());
	}

	@Test
	public void repeatButtonCyclesAndTheModesHoldForEveryScreen()
	{
		start();
		// Each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The fourth click here
		// sets ONE_TRACK again before the menu sets ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(RepeatMode.OFF, service().getRepeatMode());
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menu(screen, R.id.shuffle_mode_on);
		menu(screen, R.id.repeat_mode_all);

		// The next screen plays its own list with the stored modes.
		Robolectric.buildActivity(Audio203230.class).setup().get();
		TestServices.settle();
		runService();
		// The track now playing comes from Audio203230's list, not Audio203229's.
		assertEquals("Tone D 294 Hz", service().getNowPlayingText());
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
	}

	@Test
	public void shareTellsWhatIsPlayingOrTheFallback()
	{
		start();
		menu(screen, R.id.share);
		assertEquals("Listening to Tone A 440 Hz", sharedText(screen));
		// A context menu item with group id 4 and item id 1; the screen shares row 1's track for
		// it, Tone C 523 Hz.
		RoboMenuItem row = new RoboMenuItem(1);
		row.setGroupId(4);
		screen.onContextItemSelected(row);
		assertEquals("Listening to Tone C 523 Hz", sharedText(screen));

		menu(screen, R.id.stop);
		menu(screen, R.id.share);
		// After stop, share still names the current track, Tone A.
		assertEquals("Listening to Tone A 440 Hz", sharedText(screen));

		// With nothing playing, a screen whose list has not arrived yet has no track to tell of.
		Activity empty = Robolectric.buildActivity(Audio203231.class).setup().get();
		TestServices.settle();
		menu(empty, R.id.share);
		// The fallback names the theme's accent colour, #FF9800.
		assertEquals("Listening to #FF9800", sharedText(empty));
	}

	@Test
	public void unplayableTrackShowsTheError()
	{
		ShadowMediaPlayer.setMediaInfoProvider(ds ->
		{
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
			// The error at offset 1 ms falls within the advance(10) below, after start has begun
			// playing.
			info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
			return info;
		});
		start();
		advance(10);
		assertEquals(PlaybackState.Stopped, service().getState());
		String message = app.getString(R.string.error_cant_access_mediafile);
		assertEquals(message, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The same error text goes into the title view and into the ERROR broadcast's extra.
		assertEquals(message, lastBroadcast("ERROR").getStringExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE"));
	}
}
