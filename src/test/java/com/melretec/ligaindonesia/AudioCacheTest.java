/*
 * Tests the audio cache end to end. Each test sends AudioCacheService an action intent through
 * onStartCommand, then takes the service that call started from the shadow application and runs it
 * itself, after passing its intent through a Parcel. A loopback HTTP server is created before each
 * test and stopped after it; it serves a 20000-byte audio body, an HTML page and a slow stream.
 * Results are read back from the service's state queries and from the last broadcast sent with a
 * given action, with the main looper idled so those broadcasts are delivered before the checks.
 */
package com.melretec.ligaindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.melretec.ligaindonesia.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * The audio cache: AudioCacheService driven through its intents, with the services it starts run
 * as the platform would run them, and a local HTTP server standing for the remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Common prefix of the extra keys used here; the tests append the extra's name, such as
	 * FILENAME, FROM_URI or TO_PATH.
	 */
	private static final String EXTRA = "com.melretec.ligaindonesia.extra.";
	/**
	 * Body of /tone.mp3 and the source of the slow stream's 1024-byte chunks. setUp fills it with
	 * the low eight bits of each index, so the pattern repeats every 256 bytes and a shifted or
	 * cut copy fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private Application app;
	private HttpServer server;
	/**
	 * Accept header of the last /tone.mp3 request. It is written on the server's thread and read
	 * on the test thread, hence volatile.
	 */
	private volatile String accept;
	/**
	 * Built anew in setUp. The test that needs a second service builds its own.
	 */
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url() reads back from
		// server.getAddress(). A backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.mp3", ex -> {
			accept = ex.getRequestHeaders().getFirst("Accept");
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Giving the exact length makes the reply carry a Content-Length of 20000.
			ex.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(AUDIO);
			}
		});
		// An .mp3 path answered with an HTML content type, so the downloader's content-type check,
		// not the URL, decides the outcome.
		server.createContext("/page.mp3", ex -> {
			byte[] page = "<html></html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(page);
			}
		});
		// Serves a little at a time, for at most about ten seconds.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 selects chunked encoding, so the client learns no total size in advance.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody())
			{
				// 500 chunks of 1024 bytes, 20 ms apart: about 512000 bytes over about 10 s. That
				// is long enough for the cancel test to find the download in DOWNLOADING.
				for (int i = 0; i < 500; i++)
				{
					out.write(AUDIO, 0, 1024);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// When the client drops the connection after a cancel, the write fails. Closing
				// the exchange here ends the handler instead of letting the exception escape.
				ex.close();
			}
		});
		server.start();
		// Only create() is called. The tests call onStartCommand by hand so that each step happens
		// when they choose.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown()
	{
		// Delay 0 stops at once, without waiting for open exchanges such as a slow.mp3 handler
		// still writing.
		server.stop(0);
	}

	@Test
	public void downloadPutsTheFileInTheCache() throws IOException
	{
		String url = url("/tone.mp3");
		// The cache itself does not act on AUTOPLAY here, but it must come back unchanged on the
		// DOWNLOADED broadcast.
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true), 0, 1);
		// QUEUED is set by onStartCommand itself, before any FileDownloader has run.
		assertEquals(CacheState.QUEUED, cache.getStatus(url));
		// run() calls onHandleIntent on the test thread, so the download has finished when it
		// returns.
		run(FileDownloader.class, FileDownloader::onHandleIntent);

		assertEquals("audio/*", accept);
		assertTrue(cache.isCached(url));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
		// The cached file holds exactly the served bytes, at the path the service reports.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
		Intent downloaded = lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.DOWNLOADED");
		assertEquals(cache.getPath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

		// A file already in the cache is not downloaded again.
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
		// No FileDownloader was started for the second request; the only reply is a broadcast.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(url, lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void htmlReplyIsRefused()
	{
		String url = url("/page.mp3");
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
		run(FileDownloader.class, FileDownloader::onHandleIntent);

		assertEquals(CacheState.ERROR, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		// A rejected reply leaves no file at the generated path.
		assertFalse(new File(cache.getPath(url)).exists());
		Intent error = lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
		// Only part of the message is checked, so the message may say more than this phrase.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unacceptable content type"));
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		String url = url("/slow.mp3");
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
		// The download runs on the downloader's own worker thread, as a started IntentService does.
		Intent request = parcelled(shadowOf(app).getNextStartedService());
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		// Waiting for DOWNLOADING makes the cancel hit a download in progress rather than one
		// still queued.
		waitFor(() -> cache.getStatus(url) == CacheState.DOWNLOADING);

		// cancelDownload starts another intent for the downloader. The test delivers it to the
		// same running instance with startId 2, as a second start of a live service would arrive.
		cache.cancelDownload(url);
		Intent cancel = parcelled(shadowOf(app).getNextStartedService());
		downloader.get().onStartCommand(cancel, 0, 2);
		waitFor(() -> cache.getStatus(url) == CacheState.CANCELLED);
		// destroy() comes only after CANCELLED is seen, so the state checked below is the one the
		// cancel produced.
		downloader.destroy();

		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getPath(url)).exists());
		// The path with a .part suffix is checked too, so no partial file is left next to the
		// final one.
		assertFalse(new File(cache.getPath(url) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException
	{
		String url = url("/tone.mp3");
		// The file is placed by hand at the path the service would generate, and the entry is
		// marked cached, so the delete runs without a download first.
		File file = new File(cache.generatePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setPath(url, file.getPath());
		cache.setCached(url, true);

		cache.onStartCommand(action("DELETE", "FROM_URI", url), 0, 1);
		// isCached turns false only later, so the test polls with waitFor rather than checking
		// right after onStartCommand.
		waitFor(() -> !cache.isCached(url));

		assertFalse(file.exists());
		// After a delete the entry stays, back in READY, rather than being removed.
		assertEquals(CacheState.READY, cache.getStatus(url));
		assertEquals(url, lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void savedMapLoadsBackAndSetItemSavesFirst()
	{
		String url = url("/tone.mp3");
		cache.setPath(url, "/somewhere/tone.mp3");
		cache.setCached(url, true);
		// Each field gets a distinct non-default value, so the reload below shows that every one
		// was written and read.
		cache.setStatus(url, 40, CacheState.PAUSED);
		cache.setPosition(url, 1234);
		cache.onStartCommand(action("SAVE_CACHE", "FILENAME", "a.dat"), 0, 1);
		run(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
		// The return value is not used: lastBroadcast throws when no SAVED broadcast was sent, so
		// this line is the check.
		lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.SAVED");

		// A second, fresh service shows that the values come from the file and not from memory.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(action("LOAD_CACHE", "FILENAME", "a.dat"), 0, 1);
		run(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
		lastBroadcast("com.melretec.ligaindonesia.AudioCache.broadcast.LOADED");
		CacheItem item = other.getItem(url);
		assertEquals("/somewhere/tone.mp3", item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheState.PAUSED, item.state);
		assertEquals(40, item.progress);
		assertEquals(1234, item.position);

		// Switching to another file saves the loaded one first, and only then loads the other.
		other.setPosition(url, 5678);
		// run() asserts each started service's class, so the saver-then-loader order is checked
		// here and not only the outcome.
		other.setItem("b.dat");
		run(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
		run(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
		// b.dat was never saved, so after it loads the entry for url is gone.
		assertFalse(other.contains(url));
		other.setItem("a.dat");
		run(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
		run(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
		// 5678 and not 1234: the position set after the load reached a.dat through the save made
		// on leaving it.
		assertEquals(5678, other.getItem(url).position);
	}

	@Test
	public void screensBindTheCacheAndRefreshIt()
	{
		for (Class<? extends Activity> screen : List.of(Audio203229.class, Audio203230.class, Audio203231.class))
		{
			// Called again for each screen, before that screen starts.
			TestServices.bindAll();
			// A mark left by an earlier run for a file that is gone: the refresh task clears it.
			String track = app.getResources().getStringArray(app.getResources().getIdentifier(
					screen.getSimpleName() + "_track_files", "array", app.getPackageName()))[0];
			TestServices.cacheService.setCached(track, true);

			Robolectric.buildActivity(screen).setup();
			// Once bound, the cache service loads the screen's own cache file; Audio203231's list
			// comes later, from its playlist manager, run here as the platform would.
			String loaded = null;
			// Drains the started services, idling the main looper after each one so that intents
			// started in reply are seen in the next round. The loop ends when none is left.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			{
				if (started.getComponent().getClassName().equals(AudioCacheLoader.class.getName()))
					loaded = started.getStringExtra(EXTRA + "FILENAME");
				else if (started.getComponent().getClassName().equals(Audio203231_PlaylistManager.class.getName()))
					Robolectric.buildService(Audio203231_PlaylistManager.class, started).create().get().onHandleIntent(started);
			}
			// The filename of the last AudioCacheLoader started. Other started services are
			// dropped.
			assertEquals(screen.getSimpleName() + "_cache.dat", loaded);
			waitFor(() -> !TestServices.cacheService.isCached(track));
		}
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** One of AudioCacheService's own actions with one extra. */
	private Intent action(String action, String extra, String value)
	{
		// An explicit intent for AudioCacheService; the action suffix picks what the service does.
		Intent i = new Intent("com.melretec.ligaindonesia.AudioCache.action." + action, null, app, AudioCacheService.class);
		return i.putExtra(EXTRA + extra, value);
	}

	/** Runs the next started service, which must be of the given class, as the platform would. */
	private <T extends IntentService> void run(Class<T> cls, BiConsumer<T, Intent> work)
	{
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Parcelled before the controller is built, so the service and onHandleIntent see the same
		// delivered copy.
		intent = parcelled(intent);
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
		work.accept(controller.get(), intent);
		controller.destroy();
		// Idling after destroy delivers the broadcasts the service sent before the caller looks
		// for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent as the platform delivers it to a started service: through a Parcel. */
	private static Intent parcelled(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		try
		{
			intent.writeToParcel(parcel, 0);
			// Rewinds to the start; without this, createFromParcel would read past the data just
			// written.
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			// Lets any of the app's own classes among the extras be found when they are
			// unparcelled.
			copy.setExtrasClassLoader(AudioCacheTest.class.getClassLoader());
			return copy;
		}
		finally
		{
			// Returns the pooled Parcel even if reading throws.
			parcel.recycle();
		}
	}

	private Intent lastBroadcast(String action)
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the end, so a test that caused the same action twice gets the latest one.
		for (int i = sent.size() - 1; i >= 0; i--)
		{
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		throw new AssertionError("no broadcast " + action);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	private static void waitFor(BooleanSupplier condition)
	{
		// A wall-clock deadline of ten seconds. Each round idles the looper, checks the condition,
		// then sleeps 10 ms so background threads can run.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Checked after the condition, so a condition that holds on the last round still
			// passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
