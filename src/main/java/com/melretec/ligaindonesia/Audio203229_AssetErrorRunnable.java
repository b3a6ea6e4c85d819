/*
 * Runnable that closes dialog 3 on Audio203229 and fills its track info with only the audio item's
 * title and description, leaving the other fields empty. It then refreshes the views, marks the
 * info as shown and opens dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203229_AssetErrorRunnable implements Runnable
{
	final Audio203229 audio;
	final AudioItem audioItem;

	Audio203229_AssetErrorRunnable(Audio203229 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoView();

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
