package com.melretec.ligaindonesia;

/**
 * TrackInfoListener receives the result of an AssetInfoTask or a RemoteInfoTask on the main thread.
 */
public interface TrackInfoListener
{
	/**
	 * @param info The tags of the track, or null when the file could not be read.
	 */
	void onTrackInfo(TrackInfo info);
}
