/*
 * Runs when an item's metadata cannot be read. It finishes the radio's pending request and opens
 * the track info dialog for the captured item.
 */
package com.mivorio.dev516441.app488490;

final class Radio114325_TrackInfoErrorRunnable implements Runnable {
   final Radio114325 radio;
   final AudioItem item;

   Radio114325_TrackInfoErrorRunnable(Radio114325 radio114325, AudioItem audioitem) {
      super();
      radio = radio114325;
      item = audioitem;
   }

   /**
    * This is the path without metadata. Title and description come from the item and every other
    * field is cleared before dialog 2 is shown.
    */
   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      // Both request references are cleared before any display field is written.
      radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      // The error label lets analytics count this path separately.
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
