package com.mivorio.dev516441.app488490;

/**
 * Fills radio's track info fields from loaded metadata and shows dialog 2.
 */
final class MetadataLoadCallback implements MetadataCallback
{
	final Radio114389 radio;
	final AudioItem item;
	
	MetadataLoadCallback(Radio114389 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		radio.removeDialog(3);
		radio.hideTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// Null metadata falls back to empty strings, as in TrackInfoErrorRunnable.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Metadata carries no Shoutcast value, so it is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoImageFromTrackOrArtist();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoTimer();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
