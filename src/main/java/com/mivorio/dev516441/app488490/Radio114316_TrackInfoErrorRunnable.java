/*
 * Runs when an item's metadata cannot be read. It ends the pending request on the radio and shows
 * the track info dialog using only the item's own text.
 */
package com.mivorio.dev516441.app488490;

final class Radio114316_TrackInfoErrorRunnable implements Runnable
{
    final /* synthetic */ Radio114316 radio;
    private final /* synthetic */ AudioItem item;
    
    Radio114316_TrackInfoErrorRunnable(final Radio114316 radio114316, final AudioItem item) {
        this.radio = radio114316;
        this.item = item;
    }
    
    /**
     * Fallback when metadata cannot be read: the same dialog as with metadata, but only title and
     * description are filled.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(Radio114316.DIALOG_GETTING_TRACK_INFO);
        this.radio.trackInfoTask = null;
        // Both the task and the pending item are cleared first, which leaves the same end state as
        // the metadata path.
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are emptied, so an earlier track's values never
        // appear.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Shown only after every field is set, so no stale values appear.
        this.radio.showDialog(Radio114316.DIALOG_TRACK_INFO);
        // The error label lets analytics count this path separately.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
