/*
 * Applies the metadata result for one captured audio item to the radio. It clears currentTask and
 * pendingItem, fills the track info fields from the item and the metadata, and shows
 * DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO.
 */
package com.mivorio.dev516441.app488490;

final class Radio114326_MediaMetadataCallback implements MetadataCallback
{

            @Override
            public final void onMetadata(MediaMetadata mediametadata)
            {
                radio.removeDialog(Radio114326.DIALOG_GETTING_TRACK_INFO);
                // The task reference is dropped before any display field is written.
                radio.currentTask = null;
                radio.trackInfoTitle = item.title;
                // If the metadata is null, artist, album and year are blanked so nothing from an
                // earlier track stays.
                if (mediametadata != null)
                {
                    radio.trackInfoArtist = mediametadata.artist;
                    radio.trackInfoAlbum = mediametadata.album;
                    radio.trackInfoYear = mediametadata.year;
                } else
                {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                // The shoutcast field is always cleared on this path.
                radio.trackInfoShoutcast = "";
                // The description always comes from the item, never from the metadata.
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                // pendingItem is cleared only after the fields have been filled from the captured
                // item.
                radio.pendingItem = null;
                // All fields and showingTrackInfo are set before dialog 2 is shown. The analytics
                // label records the metadata source.
                radio.showDialog(Radio114326.DIALOG_TRACK_INFO);
                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
            }

            final Radio114326 radio;
            final AudioItem item;

        Radio114326_MediaMetadataCallback(Radio114326 radio114326, AudioItem audioitem)
        {
            radio = radio114326;
            item = audioitem;
        }

}
