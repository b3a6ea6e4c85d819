package com.melretec.ligaindonesia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * RemoteInfoTask reads the tags of a remote audio file. It is executed with the file's URL and
 * tells its TrackInfoListener the TrackInfo, or null when the file could not be read.
 */
public class RemoteInfoTask extends TrackInfoLoader.TagLoader
{
	public RemoteInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, Object file)
	{
		// The file must be the URL string. The empty map means no request headers are sent.
		retriever.setDataSource((String) file, new HashMap<String, String>());
	}
}
