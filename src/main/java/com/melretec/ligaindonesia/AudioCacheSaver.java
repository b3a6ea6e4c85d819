package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AudioCacheSaver writes the AudioCacheMap given in the extra AUDIO_CACHE to the file named in the
 * extra FILENAME among the app's files, and answers AudioCacheService with a broadcast carrying
 * FILENAME: SAVED once written, ERROR when writing failed, CANCELLED when the request holds no map.
 * The file is replaced as a whole, so a failed write leaves the file saved before.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");
		// Unparcelled through AudioCacheMap.CREATOR, which reads the bytes write() produced.
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.melretec.ligaindonesia.extra.AUDIO_CACHE");

		String result;
		if (cache == null)
		{
			result = "com.melretec.ligaindonesia.AudioCacheSaver.broadcast.CANCELLED";
		}
		else
		{
			// The same name under getFilesDir() that AudioCacheLoader reads.
			AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
			FileOutputStream stream = null;
			try
			{
				// startWrite keeps the existing file as a backup. finishWrite commits the new file
				// and drops the backup; failWrite deletes the new file and restores the backup.
				stream = file.startWrite();
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				cache.write(out);
				// The buffer is flushed before finishWrite syncs and closes the stream; bytes
				// still in the buffer would otherwise be lost.
				out.flush();
				file.finishWrite(stream);
				result = "com.melretec.ligaindonesia.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
			{
				// The stream is null when startWrite itself failed, leaving nothing to undo.
				if (stream != null)
					file.failWrite(stream);
				result = "com.melretec.ligaindonesia.AudioCacheSaver.broadcast.ERROR";
			}
		}

		// Only FILENAME is sent back, never the map.
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
