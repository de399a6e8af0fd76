/*
 * Handles the metadata lookup result for one item on the outer screen. It copies the item's title
 * and description and the metadata's artist, album and year into the shared track info fields. It
 * ends the lookup by clearing trackInfoTask and trackInfoItem, then shows dialog 2 and logs a
 * MediaMetadata analytics event.
 */
package com.mivorio.dev516441.app488490;

// Referenced classes of package com.mivorio.dev516441.app488490:
//            Shoutcastradio_1580737294_46b9e5d685, MetadataCallback, MediaMetadata, Analytics, 
//            AudioItem

final class Shoutcastradio_1580737294_46b9e5d685_MediaMetadataCallback
    implements MetadataCallback
{

    final Shoutcastradio_1580737294_46b9e5d685 outer;
    final AudioItem item;

    /**
     * This fills the track info from the item and the optional metadata, then shows dialog 2. A
     * null metadata blanks artist, album and year. The Shoutcast field is always cleared.
     */
    @Override
    public final void onMetadata(final MediaMetadata metadata)
    {
        // Dialog 3 is removed and the lookup ends before the new values are written. Every field
        // is written, so values from the previous track do not remain.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (metadata != null)
        {
            // Copied as given, so a null field inside non-null metadata stays null, unlike the
            // blanks set when metadata itself is null.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // trackInfoItem is cleared only here, after the fields are filled, so it is already null
        // when showDialog(2) runs.
        outer.trackInfoItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");        
    }	

    /**
     * Keeps the screen to update and the item whose title and description are shown.
     */
    Shoutcastradio_1580737294_46b9e5d685_MediaMetadataCallback(Shoutcastradio_1580737294_46b9e5d685 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
}
