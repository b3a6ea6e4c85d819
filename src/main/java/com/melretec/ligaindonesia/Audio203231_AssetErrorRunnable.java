/*
 * Shows the item's own title and description as track info, with artist, album, year and shoutcast
 * empty, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203231_AssetErrorRunnable implements Runnable {
	final Audio203231 owner;
	final AudioItem item;
	
	Audio203231_AssetErrorRunnable (Audio203231 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run () {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoView();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
