package com.melretec.ligaindonesia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FileDownloader downloads the file at the extra FROM_URI to the path in the extra TO_PATH, one
 * request after the other. It asks for the type in the extra ACCEPT_HEADER and refuses an answer
 * whose type is listed in the extra UNACCEPTABLE_MIME_TYPES. It answers AudioCacheService with
 * broadcasts carrying FROM_URI: DOWNLOADING (with TO_PATH) when it starts, DOWNLOADED (with
 * TO_PATH and the request's AUTOPLAY) once the file is complete at TO_PATH, CANCELLED when its
 * action CANCEL stopped it, ERROR (with ERROR_MESSAGE) when it failed.
 * 
 * The file is written next to TO_PATH first and moved there once complete, so TO_PATH only ever
 * holds a complete file.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.melretec.ligaindonesia.FileDownloader.action.CANCEL";

	private static final String FROM_URI = "com.melretec.ligaindonesia.extra.FROM_URI";
	private static final String TO_PATH = "com.melretec.ligaindonesia.extra.TO_PATH";

	/**
	 * Timeouts for connecting and for each read. They do not limit the time of the whole download.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	/**
	 * The URLs whose download a CANCEL request has asked to stop. A request is marked as it
	 * arrives, so the download running on the worker thread sees it at once; the mark is removed
	 * when the CANCEL request itself comes up on the worker thread.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as the request arrives, before the queue. The
		// CANCEL intent itself waits in the queue behind the running download. A null intent is
		// passed on untouched.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			String from = intent.getStringExtra(FROM_URI);
			if (from != null)
				this.cancelled.add(from);
		}
		// Queues the intent, so a CANCEL also reaches onHandleIntent later, where its mark is
		// cleared.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from = intent.getStringExtra(FROM_URI);
		if (CANCEL.equals(intent.getAction()))
		{
			// The download this request was for has ended by now.
			if (from != null)
				this.cancelled.remove(from);
			return;
		}

		String to = intent.getStringExtra(TO_PATH);
		String accept = intent.getStringExtra("com.melretec.ligaindonesia.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melretec.ligaindonesia.extra.UNACCEPTABLE_MIME_TYPES");
		boolean autoplay = intent.getBooleanExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", false);

		// Sent before connecting, so the receiver learns the path even when the connection then
		// fails.
		Intent downloading = answer("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADING", from);
		downloading.putExtra(TO_PATH, to);
		sendBroadcast(downloading);

		File target = new File(to);
		// The part file sits in the same directory as the target, so the final rename stays within
		// it: /x/a.mp3 is written as /x/a.mp3.part.
		File part = new File(to + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			try
			{
				connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
				connection.setReadTimeout(READ_TIMEOUT_MILLIS);
				if (accept != null)
					connection.setRequestProperty("Accept", accept);

				int status = connection.getResponseCode();
				// Any status but 200 ends in an ERROR broadcast carrying the status and its
				// message.
				if (status != HttpURLConnection.HTTP_OK)
					throw new IOException(from + ": HTTP " + status + " " + connection.getResponseMessage());

				String type = connection.getContentType();
				// Only the media type is compared, lower-cased and without parameters:
				// "Audio/MPEG; charset=x" is looked up as "audio/mpeg". The list's entries must
				// therefore be lower-case.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
					throw new IOException(from + ": unacceptable content type " + type);

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[8192];
					int n;
					// The cancel mark is checked before each read, so a cancel stops the copy at
					// the next 8 KiB chunk. A read blocked on the network waits up to the read
					// timeout.
					while (!this.cancelled.contains(from) && (n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				}
			}
			finally
			{
				// Disconnects even when a status or type check throws.
				connection.disconnect();
			}

			// Checked again because the loop ends the same way on a cancel as at the end of the
			// stream.
			if (this.cancelled.contains(from))
			{
				// The partial file is dropped, and TO_PATH is left as it was.
				part.delete();
				sendBroadcast(answer("com.melretec.ligaindonesia.FileDownloader.broadcast.CANCELLED", from));
				return;
			}

			// A failed move is reported as an error, and the catch deletes the part file.
			if (!part.renameTo(target))
				throw new IOException(to + ": cannot be written");
		}
		catch (IOException | RuntimeException e)
		{
			part.delete();
			Intent error = answer("com.melretec.ligaindonesia.FileDownloader.broadcast.ERROR", from);
			error.putExtra("com.melretec.ligaindonesia.extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
			return;
		}

		Intent downloaded = answer("com.melretec.ligaindonesia.FileDownloader.broadcast.DOWNLOADED", from);
		downloaded.putExtra(TO_PATH, to);
		// AUTOPLAY is not used for the download; it is handed back as the request gave it.
		downloaded.putExtra("com.melretec.ligaindonesia.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	/**
	 * @return A broadcast of the given action about the given URL.
	 */
	private static Intent answer(String action, String from)
	{
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FROM_URI, from);
		return i;
	}
}
