/*
 * Runs when a track info lookup fails and shows the info dialog with only the item's title and
 * description. It removes the lookup dialog, clears the pending task and item, blanks artist,
 * album, year and Shoutcast text, and resets the scroll. It then shows the info dialog and logs an
 * error-path analytics event.
 */
package com.mivorio.dev516441.app488490;

final class Shoutcastradio_1580736751_04787d6533_TrackInfoErrorRunnable implements Runnable {
   final Shoutcastradio_1580736751_04787d6533 outer;
   final AudioItem item;

   Shoutcastradio_1580736751_04787d6533_TrackInfoErrorRunnable(Shoutcastradio_1580736751_04787d6533 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Shoutcastradio_1580736751_04787d6533.DIALOG_GET_TRACK_INFO);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // The flag is set before showDialog, so it is already true when the dialog is created.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(Shoutcastradio_1580736751_04787d6533.DIALOG_SHOW_TRACK_INFO);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
