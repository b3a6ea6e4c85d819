/*
 * Checks Playlist's step-by-step navigation and its expansion of a remote PLS file, under
 * Robolectric. The list helper builds lists of asset tracks with a chosen repeat and shuffle mode.
 * The tests then move through them with setCurrentIndex, next, previous and shuffle, and read the
 * result back through getCurrentIndex, getUrl and getItem. The remote test serves a PLS body from
 * a local HTTP server and stops that server in a finally block, so a failed assertion does not
 * leave the port bound.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melretec.ligaindonesia.Playlist.AdvanceReason;
import com.melretec.ligaindonesia.Playlist.RepeatMode;
import com.melretec.ligaindonesia.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The same array serves as URLs, titles and descriptions, so track i has both URL and title
	 * t<i>.wav. Every type is asset, so building the list touches no network. The modes are set on
	 * the builder's fields before build.
	 */
	private static Playlist list(int count, RepeatMode repeat, ShuffleMode shuffle)
	{
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.Builder builder = new Playlist.Builder("Screen/list", "List");
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void theUsersNextAndPreviousFollowTheRepeatMode()
	{
		// With repeat OFF and the list on its first track, previous returns false and the index
		// stays 0, so there is no backward wrap.
		Playlist off = list(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		// under ONE_TRACK the user's Next still moves on, and both wrap around
		Playlist one = list(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(2);
		// From index 2 of 3, a MANUAL next lands on 0, and previous from 0 lands back on 2.
		assertTrue(one.next(AdvanceReason.MANUAL));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.previous());
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceAPassAndKeepsTheRows()
	{
		Playlist playlist = list(6, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
		// Shuffling while on row 3 keeps the current index at 3, so the reorder does not change
		// the playing track. A next followed by a previous returns to it.
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		// two passes: the wrap shuffles again, and each pass still plays every track once
		for (int pass = 0; pass < 2; pass++)
		{
			// The set holds the distinct indices seen in one pass. Six COMPLETED advances over six
			// tracks give a size of 6 only if no track repeats within the pass.
			HashSet<Integer> played = new HashSet<Integer>();
			for (int i = 0; i < 6; i++)
			{
				played.add(playlist.getCurrentIndex());
				assertTrue(playlist.next(AdvanceReason.COMPLETED));
			}
			assertEquals(6, played.size());
		}
		// After all the shuffling, getUrl(i) still gives t<i>.wav. Shuffle changes the order of
		// play, not the stored rows.
		for (int i = 0; i < 6; i++)
		{
			assertEquals("t" + i + ".wav", playlist.getUrl(i));
		}
	}

	@Test
	public void aRemotePlsExpandsIntoItsTracks() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio/list.pls", exchange ->
		{
			// Entry 1 is a relative file name with a title and a length of 180. Entry 2 is an
			// absolute URL with a length of -1 and no title.
			byte[] body = "[playlist]\nFile1=song.mp3\nTitle1=Song\nLength1=180\nFile2=http://127.0.0.1:1/live\nLength2=-1\nNumberOfEntries=2\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
			// A single row of type playlist. Build fetches it and replaces it with the entries of
			// the PLS file, so size is 2, not 1.
			Playlist remote = new Playlist.Builder("Screen/list", "List").addTracks(new String[] {base + "list.pls"}, new String[] {"Radio"}, new String[] {"About"}, new String[] {"playlist"}).build();
			assertEquals(2, remote.size());
			// The relative song.mp3 resolves against the folder of the PLS URL, /radio/.
			assertEquals(base + "song.mp3", remote.getUrl(0));
			assertEquals("Song", remote.getItem(0).title);
			assertEquals(AudioItem.Source.URL, remote.getItem(0).source);
			// Entry 2 has no Title line, so it takes the row's title, Radio. It comes back as
			// STREAM, while entry 1 comes back as URL.
			assertEquals("Radio", remote.getItem(1).title);
			assertEquals(AudioItem.Source.STREAM, remote.getItem(1).source);

			// The only context is /radio/list.pls, so missing.pls gets a 404. With that, build
			// returns null rather than an empty list.
			assertNull(new Playlist.Builder("Screen/list", "List").addTracks(new String[] {base + "missing.pls"}, new String[] {"Radio"}, new String[] {"About"}, new String[] {"playlist"}).build());
		}
		finally
		{
			server.stop(0);
		}
	}
}
