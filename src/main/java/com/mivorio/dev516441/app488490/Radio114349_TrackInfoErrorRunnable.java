/*
 * Runnable for Radio114349, used when no metadata can be read. It removes dialog 3, clears
 * trackInfoTask and gettingTrackInfoItem, fills the trackInfo fields from the AudioItem, opens
 * dialog 2 and logs an analytics event with the error label. The values it writes equal those of
 * the metadata callback's null case.
 */
package com.mivorio.dev516441.app488490;

final class Radio114349_TrackInfoErrorRunnable implements Runnable {
   final Radio114349 radio;
   final AudioItem item;

   Radio114349_TrackInfoErrorRunnable(Radio114349 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows only the item's title and description. The other fields are set to empty strings so
      // none keep values from an earlier track.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.gettingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
