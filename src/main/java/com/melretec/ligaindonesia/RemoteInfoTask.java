package com.melretec.ligaindonesia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * RemoteInfoTask reads the tags of a remote audio file. It is executed with the file's URL and
 * tells its TrackInfoListener the TrackInfo, or null when the file could not be read.
 */
public class RemoteInfoTask extends TrackInfoLoader
{
	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		String url = (String) params[0];
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			retriever.setDataSource(url, new HashMap<String, String>());
			return TrackInfo.from(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		this.listener.onTrackInfo((TrackInfo) result);
	}
}
