/*
 * MetadataCallback that turns a MediaMetadata result, which may be null, into the shared trackInfo
 * fields of a Radio114334 activity and opens dialog 2 for the captured AudioItem. Title and
 * description always come from the item, and artist, album and year come from the metadata when it
 * is present. trackInfoTask and pendingTrackItem are cleared along the way, and an analytics event
 * records that the metadata path was taken.
 */
package com.mivorio.dev516441.app488490;

final class Radio114334_MediaMetadataCallback
    implements MetadataCallback
{
    final AudioItem item;

    Radio114334_MediaMetadataCallback(Radio114334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // Null metadata clears the fields to empty strings, so no values from an earlier track
        // remain.
        if(mediametadata != null)
        {
            activity.trackInfoArtist = mediametadata.artist;
            activity.trackInfoAlbum = mediametadata.album;
            activity.trackInfoYear = mediametadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each newly shown item starts with its scroll offset at 0.
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the view only
        // while it is true.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
        // The label separates this metadata path from the error path.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /**
     * Declared after the methods but assigned in the constructor, like item.
     */
    final Radio114334 activity;
}
