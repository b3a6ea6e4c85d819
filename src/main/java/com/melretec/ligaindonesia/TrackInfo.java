package com.melretec.ligaindonesia;

import android.media.MediaMetadataRetriever;

/**
 * TrackInfo holds the tags read from an audio file: artist, album and year. A tag the file does
 * not hold is an empty string.
 */
public final class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a tag the file lacks. The empty string keeps every field
		// non-null for the screens that show them.
		return value != null ? value : "";
	}
}
