/*
 * Tests the three per-screen playlist managers, started services that build, save and reload a
 * screen's track list and report through broadcasts. Each manager keeps its current playlist in a
 * static field behind static getCurrentPlaylist and setCurrentPlaylist, which is why all three are
 * cleared before each test. The intents the screens start are run by hand: runManager231 runs
 * every started Audio203231_PlaylistManager intent and records its action. run() builds a manager,
 * passes it the earlier start commands, calls onHandleIntent by reflection and returns the last
 * broadcast. Outcomes are compared as the broadcast's action plus its STATUS extra.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of the extras the managers read and put on their broadcasts.
	 */
	private static final String EXTRA = "com.melretec.ligaindonesia.PlaylistManager.extra.";
	/**
	 * Audio203231's three track titles, in row order.
	 */
	private static final List<String> TONES_231 = Arrays.asList("Tone B 494 Hz", "Tone E 659 Hz", "Tone G 784 Hz");

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearManagers()
	{
		// the managers keep their list in a static field, which outlives a test
		Audio203229_PlaylistManager.setCurrentPlaylist(null);
		Audio203230_PlaylistManager.setCurrentPlaylist(null);
		Audio203231_PlaylistManager.setCurrentPlaylist(null);
	}

	private static List<String> rows(Activity activity)
	{
		// The rows are the children of the recycler's first child; each row's title view gives one
		// entry.
		ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Runs the Audio203231 manager on each intent started for it; returns the actions run. */
	private List<String> runManager231()
	{
		ArrayList<String> actions = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(Audio203231_PlaylistManager.class.getName()))
			{
				// The part after the last dot, so an action ending in .LOAD is recorded as LOAD.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				// Started intents for other classes are taken off the queue and dropped.
				Robolectric.buildService(Audio203231_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
				TestServices.settle();
			}
		}
		return actions;
	}

	@Test
	public void eachScreenShowsItsTracks()
	{
		TestServices.bindAll();
		assertEquals(Arrays.asList("Tone A 440 Hz", "Tone C 523 Hz"), rows(Robolectric.buildActivity(Audio203229.class).setup().get()));
		assertEquals(Arrays.asList("Tone D 294 Hz", "Tone F 349 Hz"), rows(Robolectric.buildActivity(Audio203230.class).setup().get()));
		Activity screen = Robolectric.buildActivity(Audio203231.class).setup().get();
		// Audio203231 has no rows until its manager runs: it asks for LOAD, then EXPAND.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager231());
		assertEquals(TONES_231, rows(screen));
	}

	@Test
	public void theExpandableScreenReloadsItsSavedListAndRefreshExpandsAgain()
	{
		TestServices.bindAll();
		ActivityController<Audio203231> first = Robolectric.buildActivity(Audio203231.class).setup();
		runManager231();
		first.pause().stop().destroy();
		// Runs what the closing screen started. The static list is then cleared, so the next
		// screen must get its list from the saved file.
		runManager231();
		Audio203231_PlaylistManager.setCurrentPlaylist(null);

		Audio203231 screen = Robolectric.buildActivity(Audio203231.class).setup().get();
		// With a saved list to load, no EXPAND is asked for; a SAVE follows the LOAD.
		assertEquals(Arrays.asList("LOAD", "SAVE"), runManager231());
		assertEquals(TONES_231, rows(screen));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// Refresh asks for EXPAND alone, and the rows come back unchanged.
		assertEquals(Arrays.asList("EXPAND"), runManager231());
		assertEquals(TONES_231, rows(screen));

		// shuffling reorders the play order, not the rows: a tapped row plays its own track
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(TONES_231, rows(screen));
		((ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(2).performClick();
		assertEquals("Tone G 784 Hz", TestServices.audioService.getPlaylist().getCurrentItem().title);
	}

	@Test
	public void withShuffleOnAPickedRowThenNextPlaysEveryOtherTrackOnce()
	{
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		// Stores shuffle as the mode before the screen starts, so the list arrives with shuffle
		// already on.
		app.getSharedPreferences("com.melretec.ligaindonesia.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		TestServices.bindAll();
		Audio203231 screen = Robolectric.buildActivity(Audio203231.class).setup().get();
		runManager231();
		// the list arrives with shuffle on; the last row is picked, then Next is pressed three times
		((ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(2).performClick();
		ArrayList<String> played = new ArrayList<String>();
		// Four rounds. Each runs the pending intents on AudioService, records the current title,
		// then presses Next.
		for (int i = 0; i < 4; i++)
		{
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				TestServices.audioService.onStartCommand(intent, 0, 1);
			}
			played.add(TestServices.audioService.getCurrentItem().title);
			screen.findViewById(R.id.next).performClick();
		}
		assertEquals("Tone G 784 Hz", played.get(0));
		// The first three titles are the three tracks, each once.
		assertEquals(new HashSet<String>(TONES_231), new HashSet<String>(played.subList(0, 3)));
		// repeat is off: the pass ends on its last track
		assertEquals(played.get(2), played.get(3));
	}

	/**
	 * Runs one intent of the given action on a manager, after starting it with the earlier actions;
	 * returns the last broadcast it sent.
	 */
	private Intent run(Class<?> manager, String action, String filename, long maxAge, String... earlier) throws Exception
	{
		// The first 11 characters of the class name, for example Audio203229, which every action
		// of that manager starts with.
		String screen = manager.getSimpleName().substring(0, 11);
		Intent intent = new Intent("com.melretec.ligaindonesia." + screen + ".PlaylistManager.action." + action);
		if (filename != null)
		{
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		// 0 leaves the extra out, so the manager uses its own age limit.
		if (maxAge != 0)
		{
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		// Each manager is given Audio203231's resource arrays, so all three expand to the same
		// three tracks.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio203231_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio203231_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio203231_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio203231_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Cleared so that the broadcast returned was sent by this run.
		shadowOf(app).clearBroadcastIntents();
		android.app.Service service = Robolectric.buildService(manager.asSubclass(android.app.Service.class), intent).create().get();
		for (String first : earlier)
		{
			// Earlier actions go through onStartCommand only and are not handled. A CANCEL sent
			// this way is known to the service before the handled intent runs.
			service.onStartCommand(new Intent("com.melretec.ligaindonesia." + screen + ".PlaylistManager.action." + first), 0, 1);
		}
		// The manager is known here only as a Class<?>, so onHandleIntent is found and called by
		// reflection.
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.invoke(service, intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static Playlist current(Class<?> manager) throws Exception
	{
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private static String ending(Intent broadcast)
	{
		String action = broadcast.getAction();
		String status = broadcast.getStringExtra(EXTRA + "STATUS");
		// An ERROR broadcast with STATUS ERROR_LOADING gives "ERROR ERROR_LOADING"; with no STATUS
		// the action stands alone.
		return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
	}

	@Test
	public void eachManagerExpandsSavesAndReloadsAList() throws Exception
	{
		for (Class<?> manager : Arrays.asList(Audio203229_PlaylistManager.class, Audio203230_PlaylistManager.class, Audio203231_PlaylistManager.class))
		{
			Playlist.Builder builder = new Playlist.Builder(app);
			builder.playlistName = "Audio203231/list";
			// Artwork is set so the reload can show that it survives the round trip.
			builder.artwork = "cover.png";
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
			String file = manager.getSimpleName() + ".json";

			assertEquals("PLAYLIST_SAVED", ending(run(manager, "EXPAND", file, 0)));
			Playlist expanded = current(manager);
			// Three tracks, from Audio203231's arrays.
			assertEquals(3, expanded.size());
			// the list is saved again with its current track, modes and play order
			expanded.setCurrentIndex(1);
			expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// shuffle() changes the play order, which hasSameOrder compares after the reload.
			expanded.shuffle();
			// Taken before the save, as the lower bound for savedAtMillis in the file.
			long before = System.currentTimeMillis();
			assertEquals("PLAYLIST_SAVED", ending(run(manager, "SAVE", file, 0)));

			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
			assertEquals("PLAYLIST_LOADED", ending(run(manager, "LOAD", file, 0)));
			Playlist loaded = current(manager);
			assertEquals("tone_g_784.wav", loaded.getUrl(2));
			assertTrue(loaded.isSame(expanded));
			assertTrue(loaded.hasSameOrder(expanded));
			// The artist is left null and stays null after the reload.
			assertNull(loaded.getItem(0).artist);
			assertEquals("cover.png", loaded.artwork);
			assertEquals(1, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

			// a list saved more than a day ago is stale
			JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8));
			assertTrue(saved.getLong("savedAtMillis") >= before && saved.getLong("savedAtMillis") <= System.currentTimeMillis());
			// 25 hours back, one hour past a day.
			saved.put("savedAtMillis", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
			Files.write(app.getFileStreamPath(file).toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
			// The default limit rejects the file as STALE; a 2-day limit loads the same file.
			assertEquals("PLAYLIST_NOT_LOADED STALE", ending(run(manager, "LOAD", file, 0)));
			assertEquals("PLAYLIST_LOADED", ending(run(manager, "LOAD", file, 2 * 24 * 60 * 60 * 1000L)));

			// A missing file gives NOT_FOUND; a missing FILENAME extra gives ERROR_LOADING.
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ending(run(manager, "LOAD", "none.json", 0)));
			assertEquals("ERROR ERROR_LOADING", ending(run(manager, "LOAD", null, 0)));
			// a cancel that comes before the expansion ends it as cancelled, not as failed too
			assertEquals("ERROR CANCELLED_EXPANDING", ending(run(manager, "EXPAND", file, 0, "CANCEL")));
		}
	}
}
