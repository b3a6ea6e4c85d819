package com.melretec.ligaindonesia;

/**
 * Metadata callback for one item; metadata goes back to the activity with that item.
 */
final class Audio203229_MetadataCallback implements MetadataTask.Listener
{
	final Audio203229 audio;
	final AudioItem audioItem;

	Audio203229_MetadataCallback(Audio203229 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info)
	{
		// The metadata is shown against the item captured when this callback was made, not against
		// whatever item is current when the answer arrives.
		audio.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onResponse(String url, int responseCode)
	{
		// Only NOT_A_STATUS_PAGE and HTTP_ERROR keep the address of the bad station page
		// (MetadataTask hands the stream URL it asked about); other codes leave lastBadUrl unchanged.
		switch (responseCode)
		{
			case MetadataTask.NOT_A_STATUS_PAGE:
			case MetadataTask.HTTP_ERROR:
			{
				audio.lastBadUrl = url;
				break;
			}
		}
	}
}
