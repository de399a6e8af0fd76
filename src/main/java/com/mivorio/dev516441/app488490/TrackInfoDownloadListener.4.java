package com.mivorio.dev516441.app488490;

/**
 * Forwards stream info to the owner on success. Error statuses other than these two are dropped,
 * and lastBadHtml keeps its previous value.
 */
final class TrackInfoDownloadListener implements DownloadListener
{
	final Radio114404 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio114404 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(StreamInfo data)
	{
		owner.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String message, int status)
	{
		// Keep the response text for the statuses -3 and -1
		if (status == -3 || status == -1)
		{
			owner.lastBadHtml = message;
		}
	}
}
