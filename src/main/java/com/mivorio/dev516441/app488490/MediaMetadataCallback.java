/*
 * Handles a finished metadata lookup for one audio item. It closes dialog 3 and stops the owner's
 * track-info task, then copies the item's title and description into the owner's info fields. It
 * also copies the metadata's title, artist and album, or blank strings when the metadata is null.
 * Finally it rebuilds the text, marks the info as loaded, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev516441.app488490;

final class MediaMetadataCallback implements MetadataCallback
{
	final Radio114408 owner;
	final AudioItem item;
	
	MediaMetadataCallback(Radio114408 o, AudioItem i)
	{
		owner = o;
		item = i;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		
		owner.infoName = item.title;

        if (metadata != null)
        {
			owner.infoTitle = metadata.title;
			owner.infoArtist	= metadata.artist;
			owner.infoAlbum = metadata.album;
        }
        else
        {
			owner.infoTitle = "";
			owner.infoArtist	= "";
			owner.infoAlbum = "";
			
        }
		owner.infoDetails = "";
        
        // Show the item description
        owner.infoDescription = item.description;
        
        
        owner.buildTrackInfoText();
		owner.trackInfoLoaded = true;
		owner.refreshTrackInfoDialog();
		
		owner.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
