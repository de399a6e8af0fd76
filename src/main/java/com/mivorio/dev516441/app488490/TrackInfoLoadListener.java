/*
 * Passes a StreamInfoTask result for one audio item to its Radio114408 owner, showing loaded info
 * or keeping selected error messages.
 */
package com.mivorio.dev516441.app488490;

final class TrackInfoLoadListener implements StreamInfoTask.Callback
{
	final Radio114408 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio114408 o, AudioItem i)
	{
		owner = o;
		item = i;
	}

	@Override
	public final void onInfoLoaded(StreamInfo metadata)
	{
		owner.showStreamInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int errorCode)
	{
		// Other error codes are dropped.
		if (errorCode == -3 || errorCode == -1)
			owner.trackInfoError = error;
	}
}
