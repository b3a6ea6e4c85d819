package com.melretec.ligaindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetInfoTask reads the tags of an audio file stored in the app's assets. It is executed with
 * the file's AssetFileDescriptor, which it closes when done, and tells its TrackInfoListener the
 * TrackInfo, or null when the file could not be read.
 */
public class AssetInfoTask extends TrackInfoLoader
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
		try (descriptor; MediaMetadataRetriever retriever = new MediaMetadataRetriever())
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
