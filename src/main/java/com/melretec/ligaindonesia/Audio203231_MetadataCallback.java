package com.melretec.ligaindonesia;

/**
 * Passes station metadata for one item back to its Audio203231 screen, and records the URL of a
 * bad station page.
 */
final class Audio203231_MetadataCallback implements MetadataTask.Listener {
	final Audio203231 owner;
	final AudioItem item;
	
	Audio203231_MetadataCallback (Audio203231 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata (ShoutcastInfo icyInfo) {
		// Uses the item captured when this callback was made, not the item current when the answer
		// arrives.
		owner.showTrackInfo(item, icyInfo);
	}
	
	@Override
	public final void onResponse (String url, int failure) {
		// Only NOT_A_STATUS_PAGE and HTTP_ERROR keep the address of the bad station page
		// (MetadataTask hands the stream URL it asked about); any other failure is ignored.
		switch (failure) {
		case MetadataTask.NOT_A_STATUS_PAGE:
		case MetadataTask.HTTP_ERROR:
			owner.lastBadUrl = url;
			break;
		}
	}
}
