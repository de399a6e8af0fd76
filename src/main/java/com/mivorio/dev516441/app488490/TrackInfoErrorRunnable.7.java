package com.mivorio.dev516441.app488490;

/**
 * Shows the track info with only title and description filled; artist, album, year and Shoutcast
 * stay empty. The analytics label marks this path.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio114404 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio114404 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
