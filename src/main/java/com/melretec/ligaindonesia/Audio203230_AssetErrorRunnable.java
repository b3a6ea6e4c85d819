/*
 * Shows the item's own title and description as track info, with artist, album, year and shoutcast
 * left empty, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.melretec.ligaindonesia;

final class Audio203230_AssetErrorRunnable implements Runnable {
	final Audio203230 owner;
	final AudioItem item;
	
	Audio203230_AssetErrorRunnable (Audio203230 audio203230, AudioItem item) {
		owner = audio203230;
		this.item = item;
	}
	
	@Override
	public final void run () {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
