package com.melretec.ligaindonesia;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleteTask deletes the files at the given paths in the background and tells its
 * DeleteCallback on the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/**
	 * DeleteCallback is told the result of a FileDeleteTask.
	 */
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// Every path is tried, even after one fails. The result is true only when all
			// deletions succeeded, and true for no paths.
			if (!new File(path).delete())
				deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// Runs on the main thread, after the background work is done.
		this.callback.onDeleted(deleted);
	}
}
