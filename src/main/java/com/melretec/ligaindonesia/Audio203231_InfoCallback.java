/*
 * Receives looked-up track info for an item and copies artist, album and year into the owner
 * beside the item's title and description, then refreshes the views, marks the info as showing and
 * swaps dialog 3 for dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203231_InfoCallback implements TrackInfoListener {
	final Audio203231 owner;
	final AudioItem item;
	
	Audio203231_InfoCallback (Audio203231 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with those three fields blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}
}
