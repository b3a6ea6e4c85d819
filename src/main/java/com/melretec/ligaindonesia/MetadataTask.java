package com.melretec.ligaindonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * MetadataTask fetches the station details of a live stream. It is executed with the stream's URL
 * and reads the Shoutcast status page found at the URL's host and port: "/7.html".
 * 
 * On the main thread it tells its Listener onMetadata(info) with the details. When there are none
 * it first tells onResponse(url, code) why, with a negative code, and then onMetadata with
 * ShoutcastInfo.empty(), so the screen can show the track without station details:
 * <ul>
 * <li>-1 ({@link #NOT_A_STATUS_PAGE}): the server answered 200 but the text is not a 7.html page.</li>
 * <li>-2 ({@link #FETCH_FAILED}): the page could not be fetched (a bad URL, or a connection or read failure).</li>
 * <li>-3 ({@link #HTTP_ERROR}): the server answered with another HTTP status than 200.</li>
 * </ul>
 * onResponse is handed the stream URL the task was executed with, so that the screens need not ask
 * about a bad station again. A cancelled task tells nothing.
 */
public class MetadataTask extends TrackInfoLoader
{
	/**
	 * Listener receives the result of a MetadataTask on the main thread.
	 */
	public interface Listener
	{
		void onMetadata(ShoutcastInfo info);

		/**
		 * @param url The stream URL the task was executed with.
		 * @param code Why there are no details: NOT_A_STATUS_PAGE, FETCH_FAILED or HTTP_ERROR.
		 */
		void onResponse(String url, int code);
	}

	static final int NOT_A_STATUS_PAGE = -1;
	static final int FETCH_FAILED = -2;
	static final int HTTP_ERROR = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/** The status page is a few dozen bytes; reading stops here should a server send a stream instead. */
	private static final int MAX_PAGE_BYTES = 16384;

	private final Listener listener;

	/** The stream URL and the code told to onResponse when no details were read. */
	private String url;
	private int code;

	public MetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// Kept before anything can fail, so onResponse always has the URL.
		this.url = (String) params[0];
		try
		{
			URL stream = new URL(this.url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// A Shoutcast server answers other clients than browsers with the stream itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");

				// Any other status, a redirect included, counts as HTTP_ERROR.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					this.code = HTTP_ERROR;
					return null;
				}

				ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream(), charsetOf(connection.getContentType())));
				if (info == null)
				{
					// The code is only read when the result is null, so the success path leaves it
					// unset.
					this.code = NOT_A_STATUS_PAGE;
				}
				return info;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Runtime failures count too, such as a URL that is not HTTP failing the cast.
			this.code = FETCH_FAILED;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result != null)
		{
			this.listener.onMetadata((ShoutcastInfo) result);
		}
		else
		{
			// onResponse comes first, so the screen records the bad station before it shows the
			// track without details.
			this.listener.onResponse(this.url, this.code);
			this.listener.onMetadata(ShoutcastInfo.empty());
		}
	}

	private static String charsetOf(String contentType)
	{
		if (contentType != null)
		{
			int at = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (at >= 0)
				return contentType.substring(at + "charset=".length()).split(";")[0].trim().replace("\"", "");
		}
		// ISO-8859-1 is HTTP's default for text, and it maps every byte, so decoding never fails
		// on odd bytes.
		return "ISO-8859-1";
	}

	private static String read(InputStream in, String charset) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Each read asks for at most what is left below the cap. After 16000 bytes, the next
			// read asks for 384. A read of 0 or -1 ends the loop.
			while (out.size() < MAX_PAGE_BYTES && (n = input.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - out.size()))) > 0)
				out.write(buffer, 0, n);
			return out.toString(charset);
		}
	}
}
