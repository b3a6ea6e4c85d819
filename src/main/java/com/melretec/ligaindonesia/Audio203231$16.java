package com.melretec.ligaindonesia;

final class Audio203231$16 implements MetadataTask.Listener {
	final Audio203231 owner;
	final AudioItem item;
	
	Audio203231$16 (Audio203231 audio203231, AudioItem item) {
		owner = audio203231;
		this.item = item;
	}
	
	@Override
	public final void onMetadata (ShoutcastInfo icyInfo) {
		owner.showTrackInfo(item, icyInfo);
	}
	
	@Override
	public final void onResponse (String html, int failure) {
		// Only failure codes -1 and -3 keep the address of the bad station page (MetadataTask hands
		// the stream URL it asked about); any other failure is ignored.
		switch (failure) {
		case -1:
		case -3:
			owner.lastHtml = html;
			break;
		}
	}
}
