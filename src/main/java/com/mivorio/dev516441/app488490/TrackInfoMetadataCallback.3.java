package com.mivorio.dev516441.app488490;

/**
 * Rebuilds the track info from scratch before showing it. Null metadata leaves artist, album and
 * year as empty strings, never null, and the Shoutcast field is always blanked.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio114404 owner;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio114404 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = this.item.title;
		
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
