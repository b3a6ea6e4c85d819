package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.melretec.ligaindonesia.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current track and its repeat and shuffle modes.
 * <p>
 * The id has the form "folder/name" (e.g. "Audio203229/playlist_..."); the part before its last
 * '/' is the playlist's asset folder. An ASSET track is the asset folder + "/" + item.url, or
 * item.url alone when the folder is null or empty.
 */
public class Playlist
{
	public enum RepeatMode
	{
		/** Playback stops after the last track. */
		OFF,
		/** A finished track is played again. */
		ONE_TRACK,
		/** After the last track playback goes on with the first. */
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		/**
		 * Tracks play in a shuffled order, shuffled again each time it wraps around; the list
		 * itself (its indexes, its rows) keeps its order.
		 */
		SHUFFLE
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one finished.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		COMPLETED
	}

	/**
	 * How a playlist is stored. Its manager saves it as JSON in the app's files.
	 */
	public enum StorageMode
	{
		AUTOMATIC
	}

	/**
	 * One generator shared by all playlists.
	 */
	private static final Random RANDOM = new Random();

	public final String id;
	public final String title;
	/** The folder under assets/ holding this playlist's asset tracks, or null for assets/ itself. */
	public final String folder;
	public final String description;
	public final String artwork;
	public final String author;
	public final String settings;
	public final String category;
	public final String genre;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	public PlaybackState playbackState = PlaybackState.Stopped;
	private final ArrayList<AudioItem> items;
	/** The order the tracks play in under SHUFFLE: each index of items once. */
	private final ArrayList<Integer> order = new ArrayList<Integer>();
	/**
	 * False until the order is first shuffled: a list whose shuffleMode is set to SHUFFLE
	 * directly shuffles it on its first step.
	 */
	private boolean shuffled;
	private int currentIndex;

	Playlist(String id, String title, String description, String artwork, String author, String settings, String category, String genre, List<AudioItem> items, int currentIndex, RepeatMode repeatMode, ShuffleMode shuffleMode)
	{
		this.id = id;
		this.title = title;
		this.folder = folderOf(id);
		this.description = description;
		this.artwork = artwork;
		this.author = author;
		this.settings = settings;
		this.category = category;
		this.genre = genre;
		// A copy, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
		this.currentIndex = currentIndex;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
		// The order starts as 0..n-1. Under SEQUENTIAL, and under SHUFFLE before the first
		// shuffle, it matches the list's own order.
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
	}

	/**
	 * The part of a playlist id before its last '/', or null when it has none.
	 */
	private static String folderOf(String id)
	{
		// "Audio203229/playlist_x" gives "Audio203229", and "a/b/c" gives "a/b". No '/', or only a
		// leading one ("/name"), gives null.
		return (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : null;
	}

	/**
	 * The asset that an ASSET track's url names in the given playlist folder (see above).
	 */
	static String assetName(String folder, String url)
	{
		// An empty folder is treated like null: the url alone names the asset.
		return (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
	}

	/**
	 * True when the types array names a `playlist` entry, which the playlist manager expands.
	 */
	static boolean isExpandable(Context context, int typesId, int filesId)
	{
		String[] types = context.getResources().getStringArray(typesId);
		for (String type : types)
		{
			if (AudioItem.Source.fromName(type) == AudioItem.Source.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before comparing a service playlist with a screen's; the comparisons read only the
	 * two playlists, so there is nothing to prepare.
	 */
	static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at index, or null when index is not valid.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The url of the item at index, or null when index is not valid.
	 */
	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * The index of the current track: 0 for a new list, -1 when the list is empty.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * The first index whose item is the same as the given one (AudioItem.isSameAs), or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first index whose item has the given url, or -1.
	 */
	public int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).url, url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track, in the list's order or under SHUFFLE in the shuffled order. A
	 * track that finished (COMPLETED) under ONE_TRACK stays current. After the last track OFF
	 * stops; ONE_TRACK and ALL_TRACKS go on with the first, and under SHUFFLE the order is
	 * shuffled again first. Returns false when the list stopped (the current index is then
	 * unchanged), true when there is a current track to play.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Under ONE_TRACK, only a completed track repeats; a MANUAL step moves on as usual.
		// Without a valid current index, the list moves on as well.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		// An invalid current index has step -1, so the move starts at place 0. Under SHUFFLE, step
		// shuffles first when the order was never shuffled.
		int index = step(currentIndex) + 1;
		if (index >= items.size())
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The order is shuffled here with Collections.shuffle, not shuffle(), so no track
				// is pinned first after the wrap.
				Collections.shuffle(order, RANDOM);
			}
			index = 0;
		}
		currentIndex = track(index);
		return true;
	}

	/**
	 * Moves to the previous track (in the shuffled order under SHUFFLE). Before the first track
	 * OFF stops; the other modes go on with the last. Returns false when the list stopped (the
	 * current index is then unchanged).
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		// From an invalid current index this gives -2, which wraps to the last place unless OFF.
		int index = step(currentIndex) - 1;
		if (index < 0)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			// Under SHUFFLE this is the last place in the play order. A backward wrap keeps the
			// order as it is.
			index = items.size() - 1;
		}
		currentIndex = track(index);
		return true;
	}

	/**
	 * The place of the track at index in the play order (-1 for an index that is not valid).
	 */
	private int step(int index)
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled)
		{
			shuffle();
		}
		// Under SHUFFLE, the track's place is looked up by value, a scan of the whole order.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * The index of the track at a place in the play order.
	 */
	private int track(int step)
	{
		// The step must be a valid place: 0 to size() - 1.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
	}

	/**
	 * Shuffles the order the tracks play in under SHUFFLE; the list keeps its own order. The
	 * current track stays current and comes first, so a pass plays every other track once.
	 */
	public void shuffle()
	{
		// Marked first, so step() never shuffles a list that was shuffled directly.
		shuffled = true;
		Collections.shuffle(order, RANDOM);
		if (isValidIndex(currentIndex))
		{
			// Removes the value currentIndex, not the element at that position; remove(int) would
			// remove by position.
			order.remove(Integer.valueOf(currentIndex));
			// With the order [2, 0, 1] and current index 0, the result is [0, 2, 1].
			order.add(0, currentIndex);
		}
	}

	/**
	 * True when the other list is the same logical playlist (same id), e.g. a screen's list and
	 * the one the service plays, or a list and its reloaded or expanded copy.
	 */
	public boolean isSame(Playlist other)
	{
		// Two lists with null ids count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True when the other object is this very instance.
	 */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * True when the other list holds the same tracks in the same order and plays them in the same
	 * shuffled order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		// The play order is part of the comparison: the same tracks in another shuffled order
		// differ.
		if (other == null || other.items.size() != items.size() || !other.order.equals(order))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, types), expanding
	 * each `playlist` entry (an .m3u or .pls file, an asset or a URL) into its tracks.
	 * <p>
	 * An asset playlist entry is read from the playlist's asset folder (the part of playlistName
	 * before its last '/'); its relative entries become ASSET tracks named relative to that
	 * folder, e.g. "lists/tones.m3u" naming "e.wav" gives the track url "lists/e.wav". A remote
	 * playlist is fetched with HttpURLConnection and its relative entries are resolved against its
	 * URL. A remote track is a URL track when the playlist gives it a positive length, otherwise a
	 * STREAM. A track without a title of its own takes the playlist entry's title; every track
	 * takes the entry's description.
	 */
	public static class Builder
	{
		/** The playlist's id, "folder/name". */
		public String playlistName;
		/** The class name of the screen that owns the playlist. */
		public String ownerClass;
		public StorageMode storageMode = StorageMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String artwork;
		public String author;
		public String settings;
		public String category;
		public String genre;

		private final Context context;
		private final String title;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel() and the state queries may run on another thread than
		 * addTracks.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		public Builder(Context context)
		{
			this.context = context;
			// A builder made from a Context has no title, so its playlist's title is null.
			this.title = null;
		}

		/**
		 * For code without a Context (the playlist managers): assets are read through
		 * AndromoApplication.getAppResources().
		 */
		public Builder(String id, String title)
		{
			this.context = null;
			this.playlistName = id;
			this.title = title;
		}

		public Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId), resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds one track an entry, or the tracks of a `playlist` entry. When an entry cannot be
		 * read, build() gives null.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			running = true;
			try
			{
				// Cancelling is checked between entries. build() after a cancel gives the tracks
				// added so far.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.Source source = AudioItem.Source.fromName(types[i]);
					if (source == AudioItem.Source.PLAYLIST)
					{
						// The four arrays are read at the same index, so each must be at least as
						// long as files.
						expand(files[i], titles[i], descriptions[i]);
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, source));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// An IOException ends the loop: later entries are not read, and build() gives
				// null.
				failed = true;
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/**
		 * The playlist, with its first track current (its play order shuffled under SHUFFLE), or
		 * null when an entry could not be read.
		 */
		public Playlist build()
		{
			// Cleared even when the build fails.
			started = false;
			if (failed)
			{
				return null;
			}
			// An empty list has no current track (-1); otherwise the first is current.
			Playlist playlist = new Playlist(playlistName, title, description, artwork, author, settings, category, genre, items, items.isEmpty() ? -1 : 0, repeatMode, shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// shuffle() puts the current track first, so the first track still plays first.
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Stops adding tracks: the entry being read is dropped and no further entry is read.
		 */
		public void cancel()
		{
			cancelled = true;
			// A local copy, since expand may clear the field between the check and the disconnect.
			HttpURLConnection current = connection;
			if (current != null)
			{
				// Disconnecting from this thread lets a read blocked on the network end instead of
				// waiting.
				current.disconnect();
			}
		}

		/**
		 * True from the first addTracks until build.
		 */
		public boolean isStarted()
		{
			return started;
		}

		/**
		 * True while addTracks is reading its entries.
		 */
		public boolean isRunning()
		{
			return running;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		private void expand(String file, String entryTitle, String entryDescription) throws IOException
		{
			// A "://" in the entry marks a remote playlist; anything else is an asset.
			if (file.contains("://"))
			{
				URL url = new URL(file);
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				// Published so that cancel() can reach the connection while it is in use.
				connection = http;
				try
				{
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						throw new IOException("HTTP " + http.getResponseCode() + " for " + file);
					}
					List<String[]> entries = readEntries(http.getInputStream());
					for (String[] entry : entries)
					{
						String trackUrl = new URL(url, entry[0]).toString();
						addRemote(trackUrl, entry, entryTitle, entryDescription);
					}
				}
				finally
				{
					// Cleared before the disconnect, so a later cancel does not touch a finished
					// connection.
					connection = null;
					http.disconnect();
				}
			}
			else
			{
				// Everything up to and including the last '/': "lists/tones.m3u" gives "lists/". A
				// name without '/' gives "".
				String directory = file.substring(0, file.lastIndexOf('/') + 1);
				// The entry is opened within the playlist's asset folder. The track names built
				// below stay relative to that folder, as ASSET urls are.
				InputStream in = getAssets().open(assetName(folderOf(playlistName), file));
				List<String[]> entries;
				try
				{
					entries = readEntries(in);
				}
				finally
				{
					in.close();
				}
				for (String[] entry : entries)
				{
					if (entry[0].contains("://"))
					{
						addRemote(entry[0], entry, entryTitle, entryDescription);
					}
					else
					{
						String trackTitle = entry[1] != null ? entry[1] : entryTitle;
						items.add(new AudioItem(directory + entry[0], trackTitle, entryDescription, null, null, null, AudioItem.Source.ASSET));
					}
				}
			}
		}

		private void addRemote(String trackUrl, String[] entry, String entryTitle, String entryDescription)
		{
			String trackTitle = entry[1] != null ? entry[1] : entryTitle;
			// The length must be all digits and above 0: "215" gives URL, while "-1" (a .pls
			// stream) and "0" give STREAM.
			AudioItem.Source source = entry[2] != null && entry[2].matches("\\d+") && Long.parseLong(entry[2]) > 0 ? AudioItem.Source.URL : AudioItem.Source.STREAM;
			items.add(new AudioItem(trackUrl, trackTitle, entryDescription, null, null, null, source));
		}

		private AssetManager getAssets()
		{
			// Without a Context, the application's resources supply the assets.
			return context != null ? context.getAssets() : AndromoApplication.getAppResources().getAssets();
		}

		/**
		 * Reads an .m3u or (when it starts with "[playlist]") a .pls file. Each entry is
		 * {location, title or null, length in seconds or null}.
		 */
		private List<String[]> readEntries(InputStream in) throws IOException
		{
			// Always decoded as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			// A cancel stops reading; the lines read so far are still parsed.
			while ((line = reader.readLine()) != null && !cancelled)
			{
				line = line.trim();
				if (line.length() > 0)
				{
					lines.add(line);
				}
			}
			ArrayList<String[]> entries = new ArrayList<String[]>();
			// A .pls file is recognised only by its first non-empty line.
			if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"))
			{
				// FileN=location, TitleN=title, LengthN=seconds (-1 for a stream)
				ArrayList<String> numbers = new ArrayList<String>();
				HashMap<String, String> keys = new HashMap<String, String>();
				for (String pair : lines)
				{
					int equals = pair.indexOf('=');
					if (equals > 0)
					{
						// Keys are lower-cased, so "File1" and "file1" match; a later duplicate
						// key wins.
						String key = pair.substring(0, equals).trim().toLowerCase(Locale.US);
						keys.put(key, pair.substring(equals + 1).trim());
						if (key.startsWith("file"))
						{
							// The suffix after "file" links each location to its title and length:
							// "File2" gives "2". Entries keep the order of the File lines, not
							// their numbers.
							numbers.add(key.substring(4));
						}
					}
				}
				for (String number : numbers)
				{
					entries.add(new String[] {keys.get("file" + number), keys.get("title" + number), keys.get("length" + number)});
				}
			}
			else
			{
				// #EXTINF:seconds,title before a location; other lines starting with # are comments
				String title = null;
				String length = null;
				for (String entry : lines)
				{
					if (entry.startsWith("#EXTINF:"))
					{
						int comma = entry.indexOf(',');
						// "#EXTINF:215,Song" gives length "215" and title "Song". Without a comma,
						// the whole rest is the length and the title is null. The index 8 is the
						// length of "#EXTINF:".
						length = (comma > 0 ? entry.substring(8, comma) : entry.substring(8)).trim();
						title = comma > 0 ? entry.substring(comma + 1).trim() : null;
					}
					else if (!entry.startsWith("#"))
					{
						entries.add(new String[] {entry, title, length});
						// Reset, so an #EXTINF line applies only to the next location.
						title = null;
						length = null;
					}
				}
			}
			return entries;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, with the time of saving, and loads it again.
	 * <p>
	 * File: {"savedAtMillis": long, "playlist": {"id", "title", "description", "artwork",
	 * "author", "settings", "category", "genre", "currentIndex", "repeatMode", "shuffleMode",
	 * "order": [index, ...], "items": [{"url", "title", "description", "artist", "album", "year", "source"}]}}.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED to stop a load or a save that has not written yet. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** The time the loaded file was saved at (System.currentTimeMillis), after load. */
		public long savedAtMillis;
		private Playlist playlist;

		/**
		 * A loader that loads a saved playlist.
		 */
		public PlaylistLoader()
		{
		}

		/**
		 * A loader that saves the given playlist.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file: savedAtMillis and the playlist that getPlaylist then gives.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a saved playlist
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A cancelled loader returns without an error and without reading; callers check
			// isCancelled().
			if (!setState(LoaderState.LOADING))
			{
				return;
			}
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// Checked per 8 KiB chunk. Returning leaves the state CANCELLED and the
						// playlist unchanged; the finally still closes the stream.
						if (state == LoaderState.CANCELLED)
						{
							return;
						}
						bytes.write(buffer, 0, count);
					}
				}
				finally
				{
					in.close();
				}
				// Read as UTF-8, matching save().
				JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				savedAtMillis = root.getLong("savedAtMillis");
				playlist = fromJson(root.getJSONObject("playlist"));
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				// JSON errors are wrapped, so callers handle a single exception type.
				throw new IOException(e);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			// A cancel that came during parsing keeps the state CANCELLED, though the playlist is
			// already set.
			setState(LoaderState.LOADED);
		}

		/**
		 * The playlist that load read (null before a load).
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its savedAtMillis, replacing the file. A
		 * loader cancelled before writing writes nothing.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!setState(LoaderState.SAVING))
			{
				return;
			}
			byte[] data;
			try
			{
				JSONObject root = new JSONObject();
				// Set before writing, so it changes even when the write then fails.
				savedAtMillis = System.currentTimeMillis();
				root.put("savedAtMillis", savedAtMillis);
				root.put("playlist", toJson(playlist));
				data = root.toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			// The last cancel check: once writing starts, a cancel has no effect.
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			try
			{
				// MODE_PRIVATE replaces an existing file and keeps it to this app.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.SAVED);
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * Sets the state unless the loader was cancelled; false when it was.
		 */
		private synchronized boolean setState(LoaderState newState)
		{
			// setState never replaces CANCELLED, and synchronized makes its check and set one step
			// among callers.
			if (state == LoaderState.CANCELLED)
			{
				return false;
			}
			state = newState;
			return true;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("artwork", playlist.artwork);
			json.put("author", playlist.author);
			json.put("settings", playlist.settings);
			json.put("category", playlist.category);
			json.put("genre", playlist.genre);
			// Saved as it is, -1 included for an empty list.
			json.put("currentIndex", playlist.currentIndex);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// Saved so that a shuffled play order goes on after a reload.
			json.put("order", new JSONArray(playlist.order));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject itemJson = new JSONObject();
				itemJson.put("url", item.url);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("source", item.source.name());
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray itemsJson = json.getJSONArray("items");
			ArrayList<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < itemsJson.length(); i++)
			{
				JSONObject itemJson = itemsJson.getJSONObject(i);
				// "source" is required; the other item strings may be missing and load as null.
				items.add(new AudioItem(string(itemJson, "url"), string(itemJson, "title"), string(itemJson, "description"), string(itemJson, "artist"), string(itemJson, "album"), string(itemJson, "year"), AudioItem.Source.valueOf(itemJson.getString("source"))));
			}
			// The constructor builds the order 0..n-1, which the saved order then overwrites.
			Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), string(json, "description"), string(json, "artwork"), string(json, "author"), string(json, "settings"), string(json, "category"), string(json, "genre"), items, json.getInt("currentIndex"), RepeatMode.valueOf(json.getString("repeatMode")), ShuffleMode.valueOf(json.getString("shuffleMode")));
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++)
			{
				// Overwrites place by place. toJson writes one order entry per item.
				playlist.order.set(i, order.getInt(i));
			}
			// A saved shuffled order goes on as it was, not shuffled again on the first step.
			playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
			return playlist;
		}

		/**
		 * The string at key, or null when the key is missing (a null value is not written).
		 */
		private static String string(JSONObject json, String key) throws JSONException
		{
			return json.has(key) ? json.getString(key) : null;
		}
	}
}
