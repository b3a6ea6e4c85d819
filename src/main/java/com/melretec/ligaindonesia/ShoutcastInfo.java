package com.melretec.ligaindonesia;

import android.text.Html;

import java.util.Locale;

/**
 * ShoutcastInfo holds the station details of a live stream as a Shoutcast server's 7.html page
 * gives them:
 * "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>".
 * empty() is the one value that stands for "no station details".
 */
public final class ShoutcastInfo
{
	/**
	 * empty() is recognised by identity: a parsed page with these same values is a different
	 * object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** The stream status: 1 when the source is on line, 0 when not. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** The bitrate in kbit/s. */
	public final int bitrate;
	/** The song title. */
	private final String description;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/**
	 * @return The value standing for "no station details"; compare with == to recognise it.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * @return The song title now playing, an empty string when the server gives none.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Reads a 7.html page.
	 * 
	 * @param html The text of the page.
	 * @return The details, or null when the text is not such a page.
	 */
	static ShoutcastInfo parse(String html)
	{
		String lower = html.toLowerCase(Locale.ROOT);
		// Tags are looked up in a lower-cased copy so that <BODY> matches too.
		int start = lower.indexOf("<body>");
		int end = start >= 0 ? lower.indexOf("</body>", start) : -1;
		// end stays -1 when either tag is missing, so one check covers both cases.
		if (end < 0)
			return null;

		// The song title is the last field and may itself hold commas.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		// A page with fewer than seven fields is not read.
		if (fields.length != 7)
			return null;

		try
		{
			// The server escapes the song title as HTML.
			String title = Html.fromHtml(fields[6], Html.FROM_HTML_MODE_LEGACY).toString().trim();
			// Arguments go in page order, so fields[1], the stream status, becomes online. For
			// example "3,1,10,100,5,128,A - B" gives 3 listeners, online, peak 10, max 100, 5
			// unique, 128 kbit/s, title "A - B".
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), title);
		}
		catch (NumberFormatException e)
		{
			// Any non-number among the first six fields rejects the whole page; spaces around the
			// numbers are allowed.
			return null;
		}
	}
}
