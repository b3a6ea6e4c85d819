package com.melretec.ligaindonesia;

/**
 * Metadata callback for one item; metadata goes back to the activity with that item.
 */
final class Audio203229$16 implements MetadataTask.Listener
{
	final Audio203229 audio;
	final AudioItem audioItem;

	Audio203229$16(Audio203229 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info)
	{
		audio.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onResponse(String html, int responseCode)
	{
		// Only codes -1 and -3 keep the address of the bad station page (MetadataTask hands the
		// stream URL it asked about); other codes leave lastHtml unchanged.
		switch (responseCode)
		{
			case -1:
			{
				audio.lastHtml = html;
				break;
			}

			case -3:
			{
				audio.lastHtml = html;
				break;
			}
		}
	}
}
