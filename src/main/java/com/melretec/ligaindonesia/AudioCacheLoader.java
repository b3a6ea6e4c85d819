package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader reads the AudioCacheMap from the file named in the extra FILENAME among the
 * app's files (written by AudioCacheSaver), and answers AudioCacheService with a broadcast
 * carrying FILENAME: LOADED with the map in the extra AUDIO_CACHE, or ERROR when the file could
 * not be read. A file that doesn't exist yet loads as an empty map, so that the service saves to
 * it later.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.melretec.ligaindonesia.extra.FILENAME");

		AudioCacheMap cache;
		// AtomicFile.openRead falls back to the backup left by an interrupted AudioCacheSaver
		// write. A null filename makes new File throw NullPointerException inside the try.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new AtomicFile(new File(getFilesDir(), filename)).openRead())))
		{
			cache = AudioCacheMap.read(in);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is itself an IOException, so this catch has to come before the
			// broader one.
			cache = new AudioCacheMap();
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException covers a corrupt file, such as an unknown state name rejected by
			// valueOf, as well as a null filename.
			cache = null;
		}

		Intent i = new Intent(cache != null ? "com.melretec.ligaindonesia.AudioCacheLoader.broadcast.LOADED"
				: "com.melretec.ligaindonesia.AudioCacheLoader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melretec.ligaindonesia.extra.FILENAME", filename);
		// An ERROR broadcast carries only FILENAME and no map.
		if (cache != null)
			i.putExtra("com.melretec.ligaindonesia.extra.AUDIO_CACHE", cache);
		sendBroadcast(i);
	}
}
