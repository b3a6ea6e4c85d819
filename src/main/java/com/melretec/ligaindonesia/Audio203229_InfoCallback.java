/*
 * Track info listener that closes dialog 3 and fills Audio203229's track fields. The title and
 * description come from the item, and artist, album and year come from the lookup. It then
 * refreshes the views, marks the info as shown and opens dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203229_InfoCallback implements TrackInfoListener
{
	final Audio203229 audio;
	final AudioItem audioItem;

	Audio203229_InfoCallback(Audio203229 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;

		audio.prepareTrackInfoView();

		audio.showDialog(2);
	}
}
