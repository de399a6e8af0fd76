/*
 * Ends a track info request without metadata. It clears currentTask and pendingTrackItem first,
 * then opens dialog 2 for the captured item.
 */
package com.mivorio.dev516441.app488490;

/**
 * Used when metadata cannot be read. It shows the track info dialog with only the item's title and
 * description, and empties the other fields.
 */
final class Radio114319_TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {
    radio.removeDialog(3);
    radio.currentTask = null;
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
    // The error label lets analytics keep the fallback apart from the metadata path.
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio114319_TrackInfoErrorRunnable(Radio114319 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
	}

  private final Radio114319 radio;
  private final AudioItem item;
}
