/*
 * Fallback for one AudioItem whose metadata could not be read. Radio114376 opens dialog 2 with the
 * item's title and description and every other field blank.
 */
package com.mivorio.dev516441.app488490;

final class Radio114376_TrackInfoErrorRunnable implements Runnable {
   final Radio114376 radio;
   final AudioItem item;

   Radio114376_TrackInfoErrorRunnable(Radio114376 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
	public final void run() {
      // Same result as the metadata callback with no metadata: only title and description are
      // shown.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      // Cleared here before the fields are filled, unlike the metadata callback, which clears it
      // just before showDialog(2).
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Reset to 0, as on the metadata path.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      // The label tells this fallback apart from the MediaMetadata path.
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
