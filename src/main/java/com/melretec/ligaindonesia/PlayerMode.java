package com.melretec.ligaindonesia;

/**
 * PlayerMode is how the audio screens play their tracks.
 */
public enum PlayerMode
{
	/** Tracks are played from where they are: an asset, or a remote address read as it plays. */
	STREAM
}
