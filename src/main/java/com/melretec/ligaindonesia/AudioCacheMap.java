package com.melretec.ligaindonesia;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheMap holds the cache data of the remote audio files, a CacheItem per file URL. It is
 * Parcelable, so that AudioCacheSaver and AudioCacheLoader can pass it in Intents, and it is
 * written to and read from a file with write() and read(); a parcel holds the bytes write() gives.
 * The status listener is neither parcelled nor written.
 * 
 * The cached files are stored in a directory of the app's cache storage, each under a name made
 * from its URL. The screens' cache refresh task reads and changes the map from a background
 * thread, so the items are only reached under the map's lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * EMPTY is a map that holds nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Unparcelling goes through read(). A malformed byte array surfaces as
	 * IllegalArgumentException.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Guarded by this: every read and change of items happens under the map's lock.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * Left out of write() and the parcel, so a map that is read or unparcelled starts with no
	 * listener.
	 */
	private StatusListener statusListener;

	public AudioCacheMap()
	{
	}

	@Override
	public String getCacheDirectory()
	{
		// Lives under the app context's cache directory, which the system may clear when storage
		// runs low.
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio_cache").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String file)
	{
		CacheItem item = this.items.get(file);
		// The empty item stands in for a missing file and is never added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String file)
	{
		return this.items.containsKey(file);
	}

	@Override
	public synchronized boolean isCached(String file)
	{
		CacheItem item = this.items.get(file);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized void setCached(String file, boolean cached)
	{
		itemOf(file).downloaded = cached;
	}

	@Override
	public synchronized void setProgress(String file, int progress)
	{
		itemOf(file).progress = progress;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String file)
	{
		CacheItem item = this.items.get(file);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public void setStatus(String file, CacheItem.CacheState status)
	{
		// The lock covers only the change; statusChanged calls the listener after it is released,
		// so listener code never runs while the map is locked.
		synchronized (this)
		{
			itemOf(file).state = status;
		}
		statusChanged(file, status);
	}

	@Override
	public void setStatus(String file, int progress, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			CacheItem item = itemOf(file);
			item.progress = progress;
			item.state = status;
		}
		statusChanged(file, status);
	}

	@Override
	public synchronized void setPath(String file, String path)
	{
		itemOf(file).path = path;
	}

	@Override
	public synchronized String getPath(String file)
	{
		CacheItem item = this.items.get(file);
		return item != null ? item.path : "";
	}

	@Override
	public synchronized void setPosition(String file, int millis)
	{
		itemOf(file).position = millis;
	}

	/**
	 * The name is the MD5 digest of the URL in hex, followed by the URL's file extension if it has
	 * one.
	 */
	@Override
	public String getFileName(String file)
	{
		String name;
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(file.getBytes(StandardCharsets.UTF_8));
			// %032x keeps the leading zeros that BigInteger drops. The 16 digest bytes always give
			// 32 hex digits, so a digest starting 0x0a yields "0a...", not "a...".
			name = String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform provides MD5.
			throw new IllegalStateException(e);
		}
		// Gives "" when the URL has no extension, leaving the bare digest as the name;
		// ".../song.mp3" gives the 32 digits followed by ".mp3".
		String extension = MimeTypeMap.getFileExtensionFromUrl(file);
		return extension.length() > 0 ? name + "." + extension : name;
	}

	@Override
	public String generatePath(String file)
	{
		return new File(getCacheDirectory(), getFileName(file)).getPath();
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener)
	{
		this.statusListener = listener;
	}

	/**
	 * Writes the items, in the form read() reads.
	 */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// Entries follow HashMap order, which read() does not depend on.
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			CacheItem item = entry.getValue();
			// writeUTF throws NullPointerException for a null key or path, and
			// UTFDataFormatException for a string over 65535 encoded bytes.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			// The state is stored by name. Renaming a CacheState constant makes files written
			// before unreadable; reordering the constants does not.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeInt(item.position);
		}
	}

	/**
	 * Reads a map written by write().
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A negative size reads as an empty map, since the loop never runs.
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			CacheItem item = new CacheItem();
			String file = in.readUTF();
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			// valueOf throws IllegalArgumentException for an unknown name; AudioCacheLoader counts
			// that as a read error.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.position = in.readInt();
			// If a key repeats, the item read last is kept.
			map.items.put(file, item);
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			// Writing to memory fails only on data write() cannot encode, such as a string that is
			// too long.
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	/**
	 * @return The item of the file, added to the map if it isn't there yet. Called under the lock.
	 */
	private CacheItem itemOf(String file)
	{
		// Every setter goes through here, so setting anything on an unknown file adds it. Getters
		// never add items.
		CacheItem item = this.items.get(file);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(file, item);
		}
		return item;
	}

	private void statusChanged(String file, CacheItem.CacheState status)
	{
		StatusListener listener;
		synchronized (this)
		{
			// The listener is read under the lock but called outside it.
			listener = this.statusListener;
		}
		if (listener != null)
			listener.onStatusChanged(file, status);
	}
}
