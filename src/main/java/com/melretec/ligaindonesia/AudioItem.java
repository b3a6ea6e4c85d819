package com.melretec.ligaindonesia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET track, url is the asset's name relative to the playlist's
 * folder (the asset is folder + "/" + url, or url when Playlist.folder is null or empty); otherwise
 * it is the remote address.
 */
public final class AudioItem implements Parcelable
{
	/**
	 * The track's type, one word a track in the track_types arrays: asset, url, stream, playlist.
	 */
	public enum Source
	{
		/** A file under assets/, inside the playlist's folder when it has one. */
		ASSET,
		/** A remote file: cacheable, its URL shareable. */
		URL,
		/** A live stream: shareable, never cached. */
		STREAM,
		/** An .m3u or .pls file (asset or URL) that the playlist builder expands into its tracks. */
		PLAYLIST;

		public boolean isLive()
		{
			return this == STREAM;
		}

		/**
		 * The type named by a word of the track_types arrays ("asset", "url", "stream", "playlist").
		 */
		static Source fromName(String name)
		{
			// Trimmed and upper-cased, so " Asset" matches ASSET. Locale.US keeps "playlist" as
			// PLAYLIST under a Turkish locale, where "i" would turn into a dotted capital. An
			// unknown word throws IllegalArgumentException; null throws NullPointerException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Source source;

	public AudioItem(String url, String title, String description, String artist, String album, String year, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.source = source;
	}

	/**
	 * An item that is the same as no track of any playlist.
	 */
	public static AudioItem empty()
	{
		// url and the texts are "", but artist, album and year are null. isSameAs tells null and
		// "" apart, so a track with "" in those fields is not the same as this one.
		return new AudioItem("", "", "", null, null, null, Source.ASSET);
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	public boolean isCacheable()
	{
		return source == Source.URL;
	}

	/**
	 * An ASSET url is only a relative asset name, so it is not shareable.
	 */
	public boolean isUrlShareable()
	{
		return source == Source.URL || source == Source.STREAM;
	}

	/**
	 * True when the other item is the same track: same type, address and texts.
	 */
	public boolean isSameAs(AudioItem other)
	{
		// TextUtils.equals treats null as equal only to null.
		return other != null
			&& source == other.source
			&& TextUtils.equals(url, other.url)
			&& TextUtils.equals(title, other.title)
			&& TextUtils.equals(description, other.description)
			&& TextUtils.equals(artist, other.artist)
			&& TextUtils.equals(album, other.album)
			&& TextUtils.equals(year, other.year);
	}

	/**
	 * isSameAs for two items that may be null; two nulls are the same.
	 */
	public static boolean areSame(AudioItem first, AudioItem second)
	{
		if (first == null)
		{
			// A null first item matches only a null second one. A null second with a non-null
			// first is handled by isSameAs.
			return second == null;
		}
		return first.isSameAs(second);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The field order must match createFromParcel exactly.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source goes by name and is read back with valueOf, so renaming a constant breaks
		// parcels made before the rename.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			Source source = Source.valueOf(in.readString());
			return new AudioItem(url, title, description, artist, album, year, source);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
