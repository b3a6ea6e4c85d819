package com.melretec.ligaindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetInfoTask reads the tags of an audio file stored in the app's assets. It is executed with
 * the file's AssetFileDescriptor, which it closes when done, and tells its TrackInfoListener the
 * TrackInfo, or null when the file could not be read.
 */
public class AssetInfoTask extends TrackInfoLoader.TagLoader
{
	public AssetInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	/**
	 * Any source but an AssetFileDescriptor fails the cast with ClassCastException.
	 */
	@Override
	void setSource(MediaMetadataRetriever retriever, Object file) throws IOException
	{
		// The retriever no longer needs the descriptor once setDataSource has returned.
		try (AssetFileDescriptor descriptor = (AssetFileDescriptor) file)
		{
			// The descriptor spans the whole APK file. The offset and length pick out the asset
			// inside it; the descriptor alone would read from the start of the APK.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}
	}
}
