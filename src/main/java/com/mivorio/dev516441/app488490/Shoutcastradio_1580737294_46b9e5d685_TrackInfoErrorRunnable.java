/*
 * Fallback for a failed track info lookup on the outer screen. It dismisses dialog 3, clears
 * trackInfoTask and trackInfoItem, fills the title and description from the item with every other
 * field blank and the scroll at zero, then shows dialog 2.
 */
package com.mivorio.dev516441.app488490;

// Referenced classes of package com.mivorio.dev516441.app488490:
//            Shoutcastradio_1580737294_46b9e5d685, Analytics, AudioItem

final class Shoutcastradio_1580737294_46b9e5d685_TrackInfoErrorRunnable
    implements Runnable
{

    final Shoutcastradio_1580737294_46b9e5d685 outer;
    final AudioItem item;

    /**
     * Shows track info built only from the item's title and description. The analytics label
     * records that this came from the error path.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Cleared before the fields are filled; the metadata path clears it only at the end.
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    /**
     * Keeps the screen whose fields are written and the item the text comes from.
     */
    Shoutcastradio_1580737294_46b9e5d685_TrackInfoErrorRunnable(Shoutcastradio_1580737294_46b9e5d685 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
}
