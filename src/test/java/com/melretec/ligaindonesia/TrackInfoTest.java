/*
 * Checks the Track info dialog that each audio screen opens from a row's menu, for asset tracks,
 * remote files and live streams. Each test builds a screen, hands it a one-track playlist through
 * that screen's manager and broadcast, long-presses row 0 and waits for the dialog. Tags come from
 * Robolectric's MediaMetadataRetriever shadow. Station data comes from a local server whose 7.html
 * handler counts requests and answers with the status field, so the tests can tell when a lookup
 * is repeated. tearDown stops the server and clears the static playlists and the DataSource
 * transform, so none of them reach a later test.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/** The three screens, each with its own track-info code, and a shipped asset of each. */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio203229.class, Audio203230.class, Audio203231.class);
	/**
	 * ASSETS[i] belongs to SCREENS[i] and lies in that screen's asset folder, named after its
	 * simple class name.
	 */
	private static final String[] ASSETS = { "tone_a_440.wav", "tone_d_294.wav", "tone_b_494.wav" };

	private HttpServer server;
	/** Requests the local server got for its 7.html page. */
	private final AtomicInteger pageRequests = new AtomicInteger();
	/** The status the server answers its page with, 0 for none. */
	private volatile int status = 200;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
		Audio203229_PlaylistManager.setCurrentPlaylist(null);
		Audio203230_PlaylistManager.setCurrentPlaylist(null);
		Audio203231_PlaylistManager.setCurrentPlaylist(null);
		DataSource.reset();
	}

	@Test
	public void assetTrackShowsItsTags() throws IOException
	{
		// Robolectric keys an asset's tags by its FileDescriptor object; this keys them by its place.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < SCREENS.size(); i++)
		{
			Activity screen = startScreen(SCREENS.get(i));
			handPlaylist(screen, ASSETS[i], "asset");
			AssetFileDescriptor asset = screen.getAssets().openFd(screen.getClass().getSimpleName() + "/" + ASSETS[i]);
			// The key is built from the same asset file the screen opens, so with the transform
			// above its offset gives the same key.
			DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

			Dialog info = trackInfo(screen, 0);
			assertEquals("Test Track", text(info, R.id.title_text));
			assertEquals("The Tuners", text(info, R.id.artist_text));
			assertEquals("Pure Tones", text(info, R.id.album_text));
			assertEquals("2024", text(info, R.id.year_text));
			assertEquals("A track of this test.", text(info, R.id.description_text));
			// A track that is not a stream hides the station field.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void remoteFileShowsItsTags()
	{
		// Robolectric's retriever answers from these tags and opens nothing.
		String url = "http://127.0.0.1:9/tone.mp3";
		// For a URL source, the shadow's tags are keyed by the URL string itself.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Activity screen = startScreen(Audio203229.class);
		handPlaylist(screen, url, "url");

		Dialog info = trackInfo(screen, 0);
		assertEquals("The Tuners", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		// No album tag was added, so the album field stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription()
	{
		for (Class<? extends Activity> cls : SCREENS)
		{
			Activity screen = startScreen(cls);
			// No asset of that name exists. The dialog still shows what the playlist supplied, and
			// hides the tag fields.
			handPlaylist(screen, "missing.wav", "asset");

			Dialog info = trackInfo(screen, 0);
			assertEquals("Test Track", text(info, R.id.title_text));
			assertEquals("A track of this test.", text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
			assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		}
	}

	@Test
	public void liveStreamShowsItsStation() throws IOException
	{
		// From the assertions below, field 1 is listeners (12), field 5 unique listeners (9),
		// field 6 the bitrate (128), and the last field the song (Night & Day), with its HTML
		// entity decoded.
		String stream = serve("<html><body>12,1,30,100,9,128,Night &amp; Day</body></html>");
		String line = System.getProperty("line.separator");
		for (Class<? extends Activity> cls : SCREENS)
		{
			Activity screen = startScreen(cls);
			handPlaylist(screen, stream, "stream");

			Dialog info = trackInfo(screen, 0);
			// The song is appended to the track title after one blank line, made of two platform
			// line separators.
			assertEquals("Test Track" + line + line + "Night & Day", text(info, R.id.title_text));
			String station = text(info, R.id.shoutcast_text);
			assertTrue(station, station.contains("Listeners: 12 (9 unique)"));
			assertTrue(station, station.contains("Bitrate: 128 kbps"));
		}
	}

	@Test
	public void pageThatIsNotAStationsIsNotFetchedAgain() throws IOException
	{
		String stream = serve("<html><body>It works!</body></html>");
		for (Class<? extends Activity> cls : SCREENS)
		{
			// The count is reset for each screen, so the assertion below checks that screen's
			// lookups alone.
			pageRequests.set(0);
			Activity screen = startScreen(cls);
			handPlaylist(screen, stream, "stream");

			Dialog info = trackInfo(screen, 0);
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			info = trackInfo(screen, 0);
			// Two dialogs, one request. A page that is not in station format is remembered, and
			// the second dialog does not fetch it.
			assertEquals(cls.getSimpleName(), 1, pageRequests.get());
			assertEquals("Test Track", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("A track of this test.", text(info, R.id.description_text));
		}
	}

	@Test
	public void stationErrorIsNotFetchedAgainButAFailedFetchIs() throws IOException
	{
		String stream = serve("<html><body>Not found</body></html>");
		Activity screen = startScreen(Audio203229.class);
		handPlaylist(screen, stream, "stream");

		// With status 0 the server drops the connection. That counts as a failed fetch, so the
		// second lookup asks again.
		status = 0;
		int first = lookUp(screen);
		int second = lookUp(screen);
		assertTrue(second > first);

		// A 404 with a body is an answer. One more request is made, and the lookup after it adds
		// none.
		status = 404;
		int answered = lookUp(screen);
		assertTrue(answered > second);
		assertEquals(answered, lookUp(screen));
	}

	/** Shows the first row's track info, closes it and gives the requests the server got so far. */
	private int lookUp(Activity screen)
	{
		((AlertDialog) trackInfo(screen, 0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the running total, so callers compare values between calls.
		return pageRequests.get();
	}

	private static Activity startScreen(Class<? extends Activity> cls)
	{
		// The services are bound before the screen is built, since the screen binds to them as it
		// starts.
		TestServices.bindAll();
		Activity screen = Robolectric.buildActivity(cls).setup().get();
		TestServices.settle();
		return screen;
	}

	/** Hands the screen a one-track list the way its playlist manager does after expanding. */
	private static void handPlaylist(Activity screen, String file, String type)
	{
		String name = screen.getClass().getSimpleName();
		// The list's name sits under the screen's own folder, matching how each screen's lists are
		// named.
		Playlist playlist = new Playlist.Builder(name + "/test", "Test")
				.addTracks(new String[] { file }, new String[] { "Test Track" }, new String[] { "A track of this test." }, new String[] { type })
				.build();
		// Each screen reads its own static manager, so the list goes to the manager of the
		// screen's class.
		if (screen instanceof Audio203229)
			Audio203229_PlaylistManager.setCurrentPlaylist(playlist);
		else if (screen instanceof Audio203230)
			Audio203230_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Audio203231_PlaylistManager.setCurrentPlaylist(playlist);
		// The action carries the screen's simple name, so only that screen's receiver is meant to
		// act on it.
		Intent broadcast = new Intent("com.melretec.ligaindonesia." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		screen.sendBroadcast(broadcast);
		TestServices.settle();
	}

	/** Long-presses the row, picks "Track info" in its menu and waits for the info dialog. */
	private static Dialog trackInfo(Activity screen, int position)
	{
		// The rows are children of the recycler's first child, not of the recycler itself.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertTrue(rows.getChildAt(position).performLongClick());
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int item = 0;
		// Finds the Track info entry by its shown text.
		while (!screen.getString(R.string.audio_context_menu_track_info).equals(menu.getAdapter().getItem(item).toString()))
			item++;
		shadowOf(menu).performItemClick(item);
		// Each settle idles the looper 20 times with a 20 ms sleep between, about 400 ms. So up to
		// 25 rounds allow roughly 10 s for background lookups.
		for (int i = 0; i < 25 && !isInfoShowing(ShadowDialog.getLatestDialog()); i++)
			TestServices.settle();
		assertTrue(isInfoShowing(ShadowDialog.getLatestDialog()));
		return ShadowDialog.getLatestDialog();
	}

	private static boolean isInfoShowing(Dialog dialog)
	{
		// The menu dialog can still be the latest dialog. Only the info dialog has a title_text
		// view.
		return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Reading a field also asserts that it is shown, so a hidden field fails here instead of
		// yielding its old text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	/** Starts a local server whose 7.html page is the given text; gives a stream URL on it. */
	private String serve(String page) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's thread, so pageRequests is atomic and status is
		// volatile.
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			if (status == 0)
			{
				// Closes the connection without an answer.
				exchange.close();
				return;
			}
			// The body is sent as ISO-8859-1 bytes, one byte per character.
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// The returned stream URL has no handler of its own. The requests counted are the ones the
		// screens make to /7.html on the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}
}
