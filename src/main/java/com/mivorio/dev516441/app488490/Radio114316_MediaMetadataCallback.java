/*
 * Turns a metadata result for one captured audio item into the radio's track info. It drops the
 * task and pending item references, writes the title, artist, album, year, shoutcast and
 * description fields, and shows DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO.
 */
package com.mivorio.dev516441.app488490;

final class Radio114316_MediaMetadataCallback implements MetadataCallback
{
    final /* synthetic */ Radio114316 radio;
    private final /* synthetic */ AudioItem item;
    
    Radio114316_MediaMetadataCallback(final Radio114316 radio114316, final AudioItem item) {
        this.radio = radio114316;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before any fields change so dialog 2 shows the new values.
        this.radio.removeDialog(Radio114316.DIALOG_GETTING_TRACK_INFO);
        // The task reference is dropped once its result has arrived.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are blanked so values from a previously shown
        // track do not remain.
        if (mediaMetadata != null) {
            this.radio.trackInfoArtist = mediaMetadata.artist;
            this.radio.trackInfoAlbum = mediaMetadata.album;
            this.radio.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is always emptied on this path, even when metadata exists.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is treated as showing track info.
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(Radio114316.DIALOG_TRACK_INFO);
        // The "MediaMetadata" label keeps this path apart from the error fallback in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
