package com.mivorio.dev516441.app488490;

/**
 * Fallback track info showing only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable
{

	final Radio114389 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio114389 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideTrackInfoTask();
		// Unlike MetadataLoadCallback, the timer is updated before the fields are set.
		radio.updateTrackInfoTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoImageFromTrackOrArtist();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
