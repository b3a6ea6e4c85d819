/*
 * Receives looked-up track info for an item and copies artist, album and year into the owner
 * beside the item's title and description, then refreshes the views, marks the info as showing and
 * replaces dialog 3 with dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203230_InfoCallback implements TrackInfoListener {
	final Audio203230 owner;
	final AudioItem item;
	
	Audio203230_InfoCallback (Audio203230 audio203230, AudioItem item) {
		owner = audio203230;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}
}
