package com.melretec.ligaindonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * TrackInfoLoader is the common type of the background tasks that look up the information of a
 * track (MetadataTask, AssetInfoTask, RemoteInfoTask). The screens keep the running task in a
 * field of this type, start it with execute(...) and stop it with cancel(true).
 * 
 * Its parameters are plain Objects, so execute() takes what each task reads: a URL (String) for
 * MetadataTask and RemoteInfoTask, an AssetFileDescriptor for AssetInfoTask. Each task reads only
 * its first parameter, and tells its listener the result on the main thread; a cancelled task
 * tells nothing.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, Object>
{
	/**
	 * TagLoader is what AssetInfoTask and RemoteInfoTask share: it reads the tags of the file that
	 * setSource() gives the retriever, and tells its TrackInfoListener the TrackInfo, or null when
	 * the file could not be read.
	 */
	abstract static class TagLoader extends TrackInfoLoader
	{
		private final TrackInfoListener listener;

		TagLoader(TrackInfoListener listener)
		{
			this.listener = listener;
		}

		/**
		 * Sets the retriever's data source to the file the task was executed with.
		 */
		abstract void setSource(MediaMetadataRetriever retriever, Object file) throws IOException;

		@Override
		protected Object doInBackground(Object... params)
		{
			// The retriever is closed whether the read succeeds or fails.
			try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
			{
				// Only the first parameter is read. With no parameters, the
				// ArrayIndexOutOfBoundsException is caught below and the result is null.
				setSource(retriever, params[0]);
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
			// AsyncTask calls this on the main thread, and only when the task was not cancelled. A
			// null result passes through the cast unchanged.
			this.listener.onTrackInfo((TrackInfo) result);
		}
	}
}
