/*
 * Handles a failed track-info lookup: it removes dialog 3 and stops the owner's track-info task,
 * clears the tag fields and keeps only the item's title and description, then rebuilds the text,
 * marks the info as loaded, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev516441.app488490;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio114408 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio114408 o, AudioItem i)
	{
		owner = o;
		item = i;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.refreshTrackInfoDialog();
		
		owner.infoName = item.title;

		owner.infoTitle = "";
		owner.infoArtist	= "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
        
        // Show the item description
        owner.infoDescription = item.description;
        
        
        owner.buildTrackInfoText();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
