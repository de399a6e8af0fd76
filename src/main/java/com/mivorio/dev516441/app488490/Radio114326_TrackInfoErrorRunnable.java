/*
 * Runs when an item's metadata cannot be read. It removes DIALOG_GETTING_TRACK_INFO, clears the
 * radio's request references and opens DIALOG_TRACK_INFO for the captured item.
 */
package com.mivorio.dev516441.app488490;

final class Radio114326_TrackInfoErrorRunnable
    implements Runnable
{

            @Override
            public final void run()
            {
                radio.removeDialog(Radio114326.DIALOG_GETTING_TRACK_INFO);
                radio.currentTask = null;
                // Both currentTask and pendingItem are cleared before any field is written, which
                // leaves the same end state as the metadata path.
                radio.pendingItem = null;
                // On this path only the item's title and description are known; the other fields
                // are blanked before dialog 2 opens.
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                // Shoutcast text is emptied too, as on the metadata path.
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                radio.showDialog(Radio114326.DIALOG_TRACK_INFO);
                // The label marks that this info came from the error path.
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
            }

            final Radio114326 radio;
            final AudioItem item;

        Radio114326_TrackInfoErrorRunnable(Radio114326 radio114326, AudioItem audioitem)
        {
            radio = radio114326;
            item = audioitem;
        }

}
