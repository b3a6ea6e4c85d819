package com.melretec.ligaindonesia;

final class Audio203230$16 implements MetadataTask.Listener {
	final Audio203230 owner;
	final AudioItem item;
	
	Audio203230$16 (Audio203230 audio203230, AudioItem item) {
		owner = audio203230;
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
			owner.lastBadHtml = html;
			break;
		}
	}
}
